/*
 * Drops its adapter whenever the view is detached from a window; otherwise it behaves like the
 * base RecyclerView.
 */
package fr.allarel.prophetes1;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Custom RecyclerView to free resources properly when detached.
 */
public class DetachingRecyclerView extends android.support.v7.widget.RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true also removes and recycles the current item views along with the adapter.
		swapAdapter(null, true);
	}

}
