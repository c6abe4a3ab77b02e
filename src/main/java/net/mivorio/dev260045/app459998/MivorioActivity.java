/*
 * Supplies the shared lifecycle of the station screens. onCreate sets the layout, turns on the Up
 * arrow when a parent class can be found, and schedules a one-second delayed ad hook that
 * onDestroy cancels; onPostCreate then hands the theme colour to the station's toolbar hook. Up
 * builds an intent for the first parent class name that loads and brings that activity back to the
 * top. NavigationHelper does this class lookup both for the Up arrow and for outside callers.
 */
package net.mivorio.dev260045.app459998;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every station screen. onCreate sets the content first (setContentView()), so a
 * station finds its views right after super.onCreate; Up returns to the first parent class that
 * exists (the launcher), Back just finishes.
 */
public abstract class MivorioActivity extends AppCompatActivity
{
	/**
	 * Bound to the main looper, so onDelayedAdLoad runs on the UI thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Kept in a field so onDestroy can remove exactly this callback.
	 */
	private final Runnable delayedAdLoad = new Runnable()
	{
		@Override
		public final void run()
		{
			onDelayedAdLoad();
		}
	};

	/** The parents Up may return to, in order of preference (fully qualified class names). */
	public abstract String[] getParentClassNamesArray();

	/**
	 * Both onCreate and onOptionsItemSelected read this, so the Up arrow and its handling depend
	 * on the same answer.
	 */
	protected abstract boolean isParentReachable();

	/** Sets the screen's layout; called first thing in onCreate. */
	protected abstract void setContentView();

	/** Called once the toolbar colours are known: rgb its colour (-1 none), accent -1 for the theme's. */
	protected abstract void onToolbarSwatchReady(int rgb, int accent);

	// Hooks of the analytics and window services, which this build does not have; the base reads none.
	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isToolbarEnabled();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null && isParentReachable())
			actionBar.setDisplayHomeAsUpEnabled(true);
		// The ad service loads its banner a moment after the screen is up.
		handler.postDelayed(delayedAdLoad, 1000);
	}

	/** After the station's own onCreate, so the views it inflates there are in place. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The accent is always -1 here, so stations always get the theme's own accent.
		onToolbarSwatchReady(AppInfo.getThemeColor(this), -1);
	}

	@Override
	protected void onDestroy()
	{
		// Removing the pending hook keeps it from running on a destroyed activity when the screen
		// closes within the first second.
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	/**
	 * Empty by default. A station overrides it to load its banner, and it runs about one second
	 * after onCreate unless the activity is destroyed first.
	 */
	public void onDelayedAdLoad()
	{
	}

	/** The stations' menu comes from their own inflater; the base adds no items, whatever the flag. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		// An overload with its own parameters, not the framework callback. It always returns true
		// and touches neither the menu nor the inflater.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home && isParentReachable())
		{
			// CLEAR_TOP with SINGLE_TOP reuses a parent already on the back stack, removing the
			// screens above it instead of stacking a new copy; finish then drops this screen too.
			Intent intent = new Intent(this, NavigationHelper.findParentClass(getParentClassNamesArray()));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		// Every other item, and Up when no parent is reachable, falls to the default handling.
		return super.onOptionsItemSelected(item);
	}

	protected void setToolbarTitle(int titleRes)
	{
		// Does nothing when the theme provides no action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.setTitle(titleRes);
	}

	public static class NavigationHelper
	{
		public NavigationHelper()
		{
		}

		/** The flavour ("material" from every station) names a look; it does not change the answer. */
		public boolean isReachable(Context activity, String flavour)
		{
			// True only for a MivorioActivity whose parent list names a class that loads; any
			// other context gives false.
			return activity instanceof MivorioActivity
				&& findParentClass(((MivorioActivity) activity).getParentClassNamesArray()) != null;
		}

		/** The first of the named classes that exists, or null. */
		static Class<?> findParentClass(String[] classNames)
		{
			// Names are tried in array order and the first one that loads wins. An empty array, or
			// one where no name loads, gives null.
			for (String className : classNames)
			{
				try
				{
					return Class.forName(className);
				}
				catch (ClassNotFoundException e)
				{
					// not in this build: try the next
				}
			}
			return null;
		}
	}
}
