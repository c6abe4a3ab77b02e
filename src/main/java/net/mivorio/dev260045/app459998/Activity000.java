/*
 * Lists the build's stations as plain rows and starts the tapped one's activity by class name. Two
 * resource arrays drive it: the titles fill the rows, and the row's position picks the class.
 */
package net.mivorio.dev260045.app459998;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: lists the stations in the build (res/values/stations.xml) and opens the one
 * tapped. The stations' Up returns here.
 */
public class Activity000 extends AppCompatActivity implements AdapterView.OnItemClickListener
{
	private String[] stationClasses;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// This array must run parallel to the titles array. The row at position 2 starts the class
		// at index 2, so both need the same length and order.
		stationClasses = getResources().getStringArray(R.array.activity_000_station_classes);
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
			getResources().getStringArray(R.array.activity_000_station_titles)));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		startActivity(new Intent().setClassName(this, stationClasses[position]));
	}
}
