/*
 * Robolectric tests for VHPager, run inside a real activity. setUp gives the pager an adapter of
 * three main pages and sets listeners that log selection and click events as strings in mEvents.
 * The tests move the pager in one of two ways: they dispatch MotionEvents through drag or by hand,
 * or they call the selection methods directly. They then check which page lies at the pager's
 * scroll origin (through shown()), the scroll offset, and the logged events. A main page's tag
 * carries mVersion, so a rebuilt page can be told apart from the old one.
 */
package com.galtero.ui;

import static com.galtero.TestSupport.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.galtero.ui.adapter.VHPagerAdapter;
import com.galtero.ui.layer.PDFViewLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VHPagerTest {
	private VHPager mPager;
	/**
	 * getView stamps this into each main page's tag. Changing it before notifyDataSetChanged shows
	 * whether the page was built again, as when "p2#1" becomes "p2#2".
	 */
	private int mVersion = 1;
	/**
	 * The listeners in setUp append to this in call order, and tests compare its toString, such as
	 * "[selected 1 p1#1]".
	 */
	private final List<String> mEvents = new ArrayList<>();

	// three main pages of two vertical pages each; a view's tag names it
	private final VHPagerAdapter mAdapter = new VHPagerAdapter() {
		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Main pages are PDFViewLayout while vertical pages are plain Views.
			// verticalDragReachesVerticalPage expects getCurrentChildLayout to give null once a
			// vertical page is shown.
			View page = new PDFViewLayout(parent.getContext());
			page.setTag("p" + position + "#" + mVersion);
			return page;
		}

		@Override
		public int getVerticalPageCount(int position) {
			return 2;
		}

		@Override
		public View getVerticalPageView(int position, int verticalPosition, View convertView, ViewGroup parent) {
			View page = new View(parent.getContext());
			page.setTag("p" + position + "v" + verticalPosition);
			return page;
		}
	};

	@Before
	public void setUp() {
		// The activity is taken through setup() so the pager gets laid out with a real size. Every
		// drag distance below is a fraction of getWidth or getHeight.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		mPager = new VHPager(activity);
		mPager.setAdapter(mAdapter);
		mPager.setOnItemSelectedListener(new VHPager.OnItemSelectedListener() {
			@Override
			public void onItemSelected(VHPager parent, View view, int position, long id) {
				mEvents.add("selected " + position + " " + view.getTag());
			}

			@Override
			public void onNothingSelected(VHPager parent) {
			}
		});
		mPager.setOnItemClickListener((parent, view, position, id) -> mEvents.add("clicked " + position + " " + view.getTag()));
		activity.setContentView(mPager);
		// Runs pending main-looper work, such as layout, before a test reads sizes.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// the tag of the page at the pager's origin
	private Object shown() {
		// Idles first so scrolls or relayouts posted by a drag or a data change finish before
		// positions are read.
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < mPager.getChildCount(); i++) {
			View page = mPager.getChildAt(i);
			if (page.getLeft() == mPager.getScrollX() && page.getTop() == mPager.getScrollY()) {
				return page.getTag();
			}
		}
		// Gives null when no child's top-left matches the scroll offset exactly, for example while
		// a scroll is still settling.
		return null;
	}

	@Test
	public void horizontalDragPastHalfSelectsNextPageAndShortOneSettlesBack() {
		// A leftward drag of 0.3 widths is under half a page, so the pager must settle back to
		// scrollX 0 with no selection event.
		drag(mPager, -mPager.getWidth() * 0.3f, 0);
		assertEquals("p0#1", shown());
		assertEquals(0, mPager.getScrollX());
		assertEquals(0, mEvents.size());

		// At 0.6 widths, past half, exactly one selection event is expected, for page 1.
		drag(mPager, -mPager.getWidth() * 0.6f, 0);
		assertEquals("p1#1", shown());
		assertEquals("[selected 1 p1#1]", mEvents.toString());
		assertEquals("p1#1", mPager.getCurrentChildLayout().getTag());
	}

	@Test
	public void verticalDragReachesVerticalPage() {
		drag(mPager, 0, -mPager.getHeight() * 0.3f);
		// Even though a short vertical drag settles back, the first vertical page must sit one
		// pager height down, directly below the main page.
		assertEquals(mPager.getHeight(), mPager.findViewWithTag("p0v0").getTop());
		drag(mPager, 0, -mPager.getHeight() * 0.6f);
		assertEquals("p0v0", shown());
		assertNull(mPager.getCurrentChildLayout());
	}

	@Test
	public void pagerRightOfAPanelKeepsThePageItDragsShort() {
		View content = (View) mPager.getParent();
		// Padding of three quarters of the content's width shifts the pager right of its parent's
		// left edge. A 0.3-width drag must still settle back there.
		content.setPadding(content.getWidth() * 3 / 4, 0, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		drag(mPager, -mPager.getWidth() * 0.3f, 0);
		assertEquals("p0#1", shown());
	}

	@Test
	public void selectionAsADragIsLiftedShowsTheSelectedPage() {
		long t = SystemClock.uptimeMillis();
		float w = mPager.getWidth();
		mPager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.8f, 10, 0));
		// Moving from 0.8 to 0.1 widths is a 0.7-width leftward drag. setSelection(2) is called
		// straight after the lift, so page 2 must win over the page the drag would settle to.
		mPager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, w * 0.1f, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		mPager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * 0.1f, 10, 0));
		mPager.setSelection(2);
		assertEquals("p2#1", shown());
	}

	@Test
	public void singleTapTellsClickListener() {
		long t = SystemClock.uptimeMillis();
		mPager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		mPager.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		// Down and up at one point 50 ms apart make a tap. Idling a full second lets any click
		// handling posted with a delay run before the check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("[clicked 0 p0#1]", mEvents.toString());
	}

	@Test
	public void selectionAndDataChangesRebuildTheShownPage() {
		// Selects the second vertical page of main page 0 without any drag.
		mPager.setVerticalPageSelection(1);
		assertEquals("p0v1", shown());

		mPager.setSelection(2);
		// The version is bumped after selecting page 2, so only a rebuilt page carries "#2". Page
		// 2 must stay selected across the data change.
		mVersion = 2;
		mAdapter.notifyDataSetChanged();
		assertEquals("p2#2", shown());
	}
}
