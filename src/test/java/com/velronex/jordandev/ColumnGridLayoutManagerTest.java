/*
 * Checks that a ColumnGridLayoutManager built with 2 columns ends up with 3 on a large landscape
 * configuration and keeps 2 on the default one. The helper attaches the RecyclerView one or more
 * times before reading the count, so the tests also check whether repeated attaching changes the
 * result.
 */
package com.velronex.jordandev;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest
{
	/**
	 * Attaches the grid the given number of times, detaching it in between, and lays it out.
	 */
	private static int spanCountAfterLayout(int attaches)
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView recycler = new RecyclerView(activity);
		ColumnGridLayoutManager layout = new ColumnGridLayoutManager(activity, 2);
		recycler.setLayoutManager(layout);
		for (int i = 0; i < attaches; i++)
		{
			// Swapping in an empty FrameLayout detaches the recycler, so the next setContentView
			// attaches it again.
			activity.setContentView(new FrameLayout(activity));
			activity.setContentView(recycler);
			// Idling the main looper runs the pending layout pass before the span count is read.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return layout.getSpanCount();
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land-mdpi")
	public void largeLandscapeScreenGainsColumnsOfThePortraitWidth()
	{
		assertEquals(3, spanCountAfterLayout(1));
		// Three attach cycles still give 3, so the extra columns are not added again on each
		// attach.
		assertEquals(3, spanCountAfterLayout(3));
	}

	@Test
	public void normalScreenKeepsItsColumns()
	{
		assertEquals(2, spanCountAfterLayout(1));
	}
}
