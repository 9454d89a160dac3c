/*
 * A RecyclerView that drops its adapter each time it leaves a window; its constructors just
 * forward to RecyclerView's, for creation in code or by layout inflation.
 */
package com.mivorio.dev230101.app214410;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	@SuppressWarnings({"unused", "RedundantSuppression"})
	public DetachingRecyclerView (Context context)
	{
		super (context);
	}

	@SuppressWarnings({"unused", "RedundantSuppression"})
	public DetachingRecyclerView (Context context, AttributeSet attrs)
	{
		super (context, attrs);
	}

	@SuppressWarnings({"unused", "RedundantSuppression"})
	public DetachingRecyclerView (@SuppressWarnings("SameParameterValue") Context context, AttributeSet attrs, int defStyle)
	{
		super (context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow ()
	{
		// Base detach handling runs before the adapter swap; passing true as the second argument
		// also removes and recycles the views currently shown.
		super.onDetachedFromWindow ();

		// Clear the recycler view's adapter, to free up resources.
		swapAdapter (null, true);
	}
}
