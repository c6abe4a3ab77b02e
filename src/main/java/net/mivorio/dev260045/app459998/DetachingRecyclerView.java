/*
 * A RecyclerView that, once detached from its window, swaps its adapter for null.
 */
package net.mivorio.dev260045.app459998;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}


	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}


	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}


	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// This runs after the superclass detach; the true flag has RecyclerView remove and recycle
		// its current item views.
		swapAdapter(null, true);
	}
}
