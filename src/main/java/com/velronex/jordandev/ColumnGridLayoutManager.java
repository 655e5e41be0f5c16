/*
 * A grid layout manager that, on large screens, recomputes its span count when attached to a
 * RecyclerView. It aims for a column width close to the screen width divided by the requested
 * count. spanCount holds the requested count, and computed counts go straight to the superclass.
 * If the view has no width yet, a one-shot layout listener repeats the computation after layout.
 */
package com.velronex.jordandev;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected int spanCount;
	/**
	 * A weak reference, so the manager does not keep a detached view alive. It is reset to empty
	 * on detach.
	 */
	protected WeakReference<RecyclerView> recyclerRef = new WeakReference<RecyclerView>(null);

	public ColumnGridLayoutManager(Context context, int columns)
	{
		super(context, columns);
	}
	
	/**
	 * Removes itself before recomputing, so it runs once per registration. The old removal method
	 * is needed before Jelly Bean.
	 */
	protected final class SpanUpdateListener implements
		ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
		public SpanUpdateListener(RecyclerView recycler)
		{
			this.recyclerView = recycler;
		}
		@Override
		public final void onGlobalLayout()
		{
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				recyclerView.getViewTreeObserver().
					removeGlobalOnLayoutListener(this);
			}
			else
			{
				recyclerView.getViewTreeObserver().
					removeOnGlobalLayoutListener(this);
			}
			int bestSpan = computeSpanCount(ColumnGridLayoutManager.this.spanCount);
			ColumnGridLayoutManager.super.setSpanCount(bestSpan);
		}
	}

	/**
	 * Tries span counts from the requested one up to eight more. It stops at the first rise in
	 * distance from the ideal width. Example: screen 1200 and request 3 give an ideal of 400. With
	 * a view width of 1600, span 3 gives 533 (off by 133), span 4 gives 400 (off by 0), and span 5
	 * gives 320 (off by 80), which is a rise, so 4 wins.
	 */
	protected final int computeSpanCount(int defaultSpanCount)
	{
		int bestSpan = defaultSpanCount;
		RecyclerView recycler = this.recyclerRef.get();
		if (recycler == null)
		{
			return bestSpan;
		}
		else if (recycler.getWidth() == 0)
		{
			// not laid out yet, retry once the width is known
			recycler.getViewTreeObserver().
				addOnGlobalLayoutListener(new SpanUpdateListener(recycler));
			return bestSpan;
		}
		else
		{
			Context context = recycler.getContext();
			if (ScreenUtils.isLargeScreen(context))
			{
				int width = recycler.getWidth();
				int idealWidth = ScreenUtils.getScreenWidth(context)/defaultSpanCount;
				int previousDelta = Integer.MAX_VALUE;
				int leastDelta = Integer.MAX_VALUE;
				// pick the span count whose column width is closest to the ideal width
				for (int span = defaultSpanCount; span < defaultSpanCount + 9; span++)
				{
					int delta =
						Math.abs((width/span) - idealWidth);
					if (delta < leastDelta)
					{
						leastDelta = delta;
						bestSpan = span;
					}
					else if (delta > previousDelta)
					{
						break;
					}
					previousDelta = delta;
				}
				return bestSpan;
			}
			else
			{
				return defaultSpanCount;
			}
		}
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView recyclerView)
	{
		super.onAttachedToWindow(recyclerView);
		this.recyclerRef = new WeakReference<RecyclerView>(recyclerView);
		// Recomputed on every attach, starting from the requested count.
		super.setSpanCount(computeSpanCount(this.spanCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(recyclerView, recycler);
		this.recyclerRef = new WeakReference<RecyclerView>(null);
	}

	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		// Kept in sync with the count a caller sets. Computed counts go to super, so each
		// recomputation starts from that count, not from the last computed one.
		this.spanCount = spanCount;
	}
}
