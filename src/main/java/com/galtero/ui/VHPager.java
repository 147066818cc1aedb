/*
 * Shows one adapter page at a time and lets the user drag sideways between main pages, or up and
 * down between a main page (vertical index -1) and its vertical pages. A GestureDetector fixes the
 * drag axis on the first onScroll, adds the neighbour in that direction from the adapter, and
 * scrolls the content. Children pushed out of view are dropped as the drag goes on. On release
 * startSettling animates a Scroller toward the neighbour or back, and the final settle step calls
 * setSelection, which rebuilds the single child around the new selection. Each child's page pair
 * lives in mViewToPos, which onLayout reads to place it relative to the selected pair, so every
 * added child needs an entry there.
 */
package com.galtero.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.galtero.ui.adapter.VHPagerAdapter;
import com.galtero.ui.layer.PDFViewLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class VHPager extends ViewGroup implements
		GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

	private static final boolean DEBUG = true;
	private static final String TAG = "VHPager";
	
	/**
	 * mScrollState holds one of these; it is SETTLING while the Scroller animation runs and IDLE
	 * once it ends.
	 */
	private static final int SCROLLSTATE_IDLE = 0;
	private static final int SCROLLSTATE_DRAGGING = 1;
	private static final int SCROLLSTATE_SETTLING = 2;

	/**
	 * Quintic ease-out, f(t) = (t-1)^5 + 1: f(0)=0, f(1)=1 and f(0.5)=0.96875, so a settle covers
	 * most of its distance early and slows into place.
	 */
	private static final Interpolator sInterpolator = new Interpolator() {
		@Override
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};

	private Scroller mScroller;

	private GestureDetector mGestureDetector;
	private VelocityTracker mVelocityTracker;
	/**
	 * Cached by onMeasure as EXACTLY the padded content size, so every child is measured to fill
	 * the pager.
	 */
	private int mChildHeightMeasureSpec;
	private int mChildWidthMeasureSpec;
	/**
	 * True only while onMeasure runs generateChildren, which then uses the InLayout add and remove
	 * calls that do not request another layout.
	 */
	private boolean mInLayout;

	/**
	 * Maps each child to its (main, vertical) page pair; an entry is added with every addView,
	 * dropped with removeOffscreenChildren and cleared when generateChildren rebuilds.
	 */
	private HashMap<View, IntPair> mViewToPos = new HashMap<View, IntPair>();
	private boolean mIsBeingDragged = false;
	private boolean mIsHorizontalScroll = false;
	private boolean mIsVerticalScroll = false;
	/**
	 * Set when a drag adds a neighbour, so that the layout pass addView triggers does not let
	 * onMeasure rebuild the children and discard that neighbour; onLayout clears it.
	 */
	private boolean mDeferChildrenGeneration = false;

	private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
	private int mScrollState = SCROLLSTATE_IDLE;
	private int mSelectedPosition = 0;
	/**
	 * -1 selects the main page itself; 0 and up select its vertical pages.
	 */
	private int mSelectedVerticalPagePosition = -1;

	private OnItemSelectedListener mOnItemSelListener;
	private OnItemClickListener mOnItemClickListener;
	private VHPagerAdapter mAdapter;
	private VHPagerObserver mObserver;

	private ArrayList<View> mViewsToRemove = new ArrayList<View>();

	// The page a settle ends on, relative to the selection: -1, 0 or 1.
	private int mSettleIncrementX;
	private int mSettleIncrementY;

	/**
	 * Runs once per animation frame, following the Scroller until computeScrollOffset reports the
	 * animation finished.
	 */
	private final Runnable mSettleStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				postOnAnimation(this);
			} else {
				// The layout is relative to the selection, so the scroll goes back to zero as the
				// neighbour becomes the selection.
				mScrollState = SCROLLSTATE_IDLE;
				scrollTo(0, 0);
				if ((mSettleIncrementX != 0) || (mSettleIncrementY != 0)) {
					setSelection(mSelectedPosition + mSettleIncrementX,
							mSelectedVerticalPagePosition + mSettleIncrementY);
				}
			}
		}
	};

	public VHPager(Context context) {
		super(context);

		init(context);
	}

	public VHPager(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public VHPager(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	private void init(Context context) {
		mGestureDetector = new GestureDetector(context, this);
		mGestureDetector.setOnDoubleTapListener(this);
		mScroller = new Scroller(context, sInterpolator);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize with 0 takes the size from an AT_MOST or EXACTLY spec and gives 0 for
		// UNSPECIFIED; with width 1080 and padding 20 on each side, children get 1040.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));

		final int childWidthSize = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		final int childHeightSize = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
		mChildWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childWidthSize, MeasureSpec.EXACTLY);
		mChildHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childHeightSize, MeasureSpec.EXACTLY);

		mInLayout = true;
		// Children are rebuilt before the loop so the fresh views are the ones measured.
		generateChildren();
		mInLayout = false;

		final int size = getChildCount();
		for (int i = 0; i < size; ++i) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				if (DEBUG) 
					Log.v(TAG, "Measuring #" + i + " " + child
							+ ": " + mChildWidthMeasureSpec);

				child.measure(mChildWidthMeasureSpec, mChildHeightMeasureSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		final int w = r - l;
		final int h = b - t;
		final int pl = getPaddingLeft();
		final int pt = getPaddingTop();
			
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				final IntPair pos = mViewToPos.get(child);
				// With w=1080, a child at main position 4 and selection 3 gets offset 1080, one
				// page to the right.
				final int childLeftOffset = w * (pos.mMainPagePosition - mSelectedPosition);
				// Vertical pages sit one full height apart, the main page (-1) above the first.
				// For example, with h=800, vertical page 2 and selected vertical page 1, the top
				// offset is 800.
				final int childTopOffset = h * (pos.mVerticalPagePosition
						- mSelectedVerticalPagePosition);

				child.layout(pl + childLeftOffset, pt + childTopOffset,
						pl + childLeftOffset + child.getMeasuredWidth(),
						pt + childTopOffset + child.getMeasuredHeight());
			}
		}

		mDeferChildrenGeneration = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		boolean rt = false;

		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}

		// Intercepting at DOWN sends the rest of the gesture to onTouchEvent instead of the
		// children. The tracker onTouchEvent feeds is obtained here.
		if (action == MotionEvent.ACTION_DOWN) {
			rt = true;
		}

		return rt;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = ev.getActionMasked();
		
		// Every event goes to the detector, which calls back onScroll and the tap methods below.
		mVelocityTracker.addMovement(ev);
		mGestureDetector.onTouchEvent(ev);

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mActivePointerId = ev.getPointerId(0);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mActivePointerId = MotionEvent.INVALID_POINTER_ID;			
			// Only a drag settles; the axis flags are then reset so the next gesture picks its
			// axis afresh.
			if (mIsBeingDragged) {
				startSettling();
			}
			resetScrollVars();
			
			mVelocityTracker.computeCurrentVelocity(1000);
			if (mVelocityTracker != null) {
				// Recycled and nulled after each gesture, so the next intercepted DOWN obtains a
				// new tracker.
				mVelocityTracker.recycle();
				mVelocityTracker = null;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN: {
			// The newly pressed pointer becomes the active one.
			final int pointerIndex = ev.getActionIndex();
			mActivePointerId = ev.getPointerId(pointerIndex);
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(ev);
			break;
		}
		
		return true;
	}

	/**
	 * A drag released past half a page settles on the neighbour there, if it was added; released
	 * short of half, it settles back.
	 */
	private void startSettling() {
		final int scrollX = getScrollX();
		final int scrollY = getScrollY();
		mSettleIncrementX = 0;
		mSettleIncrementY = 0;

		if (mIsHorizontalScroll && (Math.abs(scrollX) > getWidth() / 2)
				&& isChildViewExists(mSelectedPosition + Integer.signum(scrollX), -1)) {
			mSettleIncrementX = Integer.signum(scrollX);
		} else if (mIsVerticalScroll && (Math.abs(scrollY) > getHeight() / 2)
				&& isChildViewExists(mSelectedPosition,
						mSelectedVerticalPagePosition + Integer.signum(scrollY))) {
			mSettleIncrementY = Integer.signum(scrollY);
		}

		mScrollState = SCROLLSTATE_SETTLING;
		// With width 1080 and scrollX 600 (over 540) toward an added neighbour, the increment is 1
		// and the scroll runs from 600 by 480. With scrollX 400 the increment is 0 and it runs by
		// -400 back to 0.
		mScroller.startScroll(scrollX, scrollY, mSettleIncrementX * getWidth() - scrollX,
				mSettleIncrementY * getHeight() - scrollY);
		postOnAnimation(mSettleStep);
	}

	private void resetScrollVars() {
		mIsBeingDragged = false;
		mIsHorizontalScroll = false;
		mIsVerticalScroll = false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2,
			float distanceX, float distanceY) {
		// Only the first onScroll of a drag picks the axis, by the larger distance component.
		// Later calls keep that axis even if the finger turns.
		if (!mIsBeingDragged) {
			// this on-scroll is just started
			mIsBeingDragged = true;
			int posIncrementX = 0;
			int posIncrementY = 0;

			if (Math.abs(distanceX) > Math.abs(distanceY)) {
				mIsHorizontalScroll = true;
				mIsVerticalScroll = false;

				// a positive distanceX moves to the next (right) page
				if (distanceX > 0.0f)
					posIncrementX = 1;
				else if (distanceX < 0.0f)
					posIncrementX = -1;
			} else {
				mIsHorizontalScroll = false;
				mIsVerticalScroll = true;

				if (distanceY > 0.0f)
					posIncrementY = 1;
				else if (distanceY < 0.0f)
					posIncrementY = -1;
			}

			// The neighbour is added before the first scroll step, so it is already in place as it
			// slides into view.
			checkThatChildPopulationRequired(posIncrementX, posIncrementY);
		}
		
		if (mIsHorizontalScroll && canScrollHorizontally(distanceX)) {
			// The cast drops the fraction of each step, so 2.7 scrolls by 2.
			scrollBy((int)distanceX, 0);
		} else if (mIsVerticalScroll && canScrollVertically(distanceY)) {
			scrollBy(0, (int)distanceY);
		}

		// Run after each step, so a neighbour the drag moves back away from is removed once it is
		// fully out of view.
		removeOffscreenChildren();

		return true;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		resetScrollVars();
		
		final View child = getSelectedChild();
		if ((mOnItemClickListener != null) && (child != null)) {
			// The reported position is the main page position, even when a vertical page is
			// selected.
			mOnItemClickListener.onItemClick(this, child, mSelectedPosition, child.getId());
		}
		
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		resetScrollVars();

		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		resetScrollVars();

		return true;
	}

	/**
	 * The lifted pointer is replaced by whichever of index 0 or 1 stays down. The tracker is
	 * cleared so that velocity does not mix the two pointers' paths.
	 */
	private void onSecondaryPointerUp(MotionEvent ev) {
		final int pointerIndex = ev.getActionIndex();
		final int pointerId = ev.getPointerId(pointerIndex);
		
		if (pointerId == mActivePointerId) {
			// This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            // TODO: Make this decision more intelligent.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mActivePointerId = ev.getPointerId(newPointerIndex);
            if (mVelocityTracker != null) {
                mVelocityTracker.clear();
            }
		}
	}
	
	/**
	 * Returns the index of the pointer with this id in the event, or -1 if no pointer has it.
	 */
	private int getPointerIndexById(MotionEvent e, int pointerId) {
		int ret = -1;
		
		final int pc = e.getPointerCount();
		for (int i=0; i<pc; i++) {
			if (e.getPointerId(i) == pointerId) {
				ret = i;
				break;
			}
		}
		
		return ret;
	}
	
	/**
	 * Adds at most one neighbour. Horizontally it adds only from the main page (vertical < 0) and
	 * within [0, count). With count 5 and selection 4, a drag to 5 adds nothing, and startSettling
	 * then finds no neighbour and settles back. Vertically it stays on the selected main page and
	 * allows indexes -1 up to verticalCount-1, but only if that count is nonzero.
	 */
	private void checkThatChildPopulationRequired(
		int positionIncrementX, int positionIncrementY) {
		final int itemCount = (mAdapter != null) ? 
			mAdapter.getCount() : 0;
		final int verticalItemCount = (mAdapter != null) ?
			mAdapter.getVerticalPageCount(mSelectedPosition) : 0;
			
		if (positionIncrementX != 0) {
			final int newMainPagePosition = mSelectedPosition + positionIncrementX;
			
			if ((newMainPagePosition >= 0) && (newMainPagePosition < itemCount)) {
				if ((mSelectedVerticalPagePosition < 0)
					&& !isChildViewExists(newMainPagePosition, -1)) {
					final View newView = mAdapter.getView(newMainPagePosition, null, this);
					mViewToPos.put(newView, new IntPair(newMainPagePosition, -1));
					// Set before addView, since addView requests the layout whose measure pass
					// would otherwise rebuild.
					mDeferChildrenGeneration = true;
					addView(newView);
				}
			}
		} else if (positionIncrementY != 0) {
			final int newVerticalPagePosition = mSelectedVerticalPagePosition + positionIncrementY;
			
			if ((verticalItemCount != 0) &&
				(newVerticalPagePosition >= -1)
				&& (newVerticalPagePosition < verticalItemCount)) {
				if (!isChildViewExists(mSelectedPosition, newVerticalPagePosition)) {
					View newView;
					// Going up to -1 returns to the main page, which comes from getView and not
					// from the vertical page call.
					if (newVerticalPagePosition == -1) {
						newView = mAdapter.getView(mSelectedPosition, null, this);
						mViewToPos.put(newView, new IntPair(mSelectedPosition, -1));
					} else {
						newView = mAdapter.getVerticalPageView(
							mSelectedPosition, newVerticalPagePosition, null, this);
						mViewToPos.put(newView, new IntPair(mSelectedPosition, newVerticalPagePosition));
					}

					mDeferChildrenGeneration = true;
					addView(newView);
				}
			}
		}
	}
	
	/**
	 * A linear scan of the map's values, because the map is keyed by view and not by page pair.
	 */
	private boolean isChildViewExists(int mainPos, int vertPos) {
		boolean ret = false;
		
		final Collection<IntPair> vs = mViewToPos.values();
		final Iterator<IntPair> vsit = vs.iterator();
		
		while (vsit.hasNext()) {
			final IntPair p = vsit.next();
			if ((mainPos == p.mMainPagePosition) && (vertPos == p.mVerticalPagePosition)) {
				ret = true;
				break;
			}
		}
		
		return ret;
	}

	private void removeOffscreenChildren() {
		final int count = getChildCount();
		final int scrollX = getScrollX();
		final int scrollY = getScrollY();
		final int w = getWidth();
		final int h = getHeight();
		
		mViewsToRemove.clear();
		
		for (int i=0; i<count; i++) {
			final View child = getChildAt(i);
			int cl = child.getLeft();
			int ct = child.getTop();
			final int cw = child.getWidth();
			final int ch = child.getHeight();

			// A child that has not been laid out yet, such as a just-added neighbour, has zero
			// size and is kept.
			if ((cw != 0) || (ch != 0)) {
				// Subtracting the scroll puts the child in the pager's visible frame. With w=1080
				// and scrollX -10, a child at left 1080 moves to 1090 and is removed.
				cl -= scrollX;
				ct -= scrollY;
				// The bounds are the pager's own, from 0 to its size. The comparisons are strict,
				// so a child whose edge exactly touches the bounds is kept.
				if ((((cl + cw) < 0) || (cl > w))
					|| (((ct + ch) < 0) || (ct > h))) {
					mViewsToRemove.add(child);
				}
			}
		}
		
		// Removal happens after the scan so the index loop over getChildAt is not shifted by the
		// removals.
		for (int i=0; i<mViewsToRemove.size(); i++) {
			final View child = mViewsToRemove.get(i);
			removeView(child);
			mViewToPos.remove(child);
		}
	}

	private boolean canScrollHorizontally(float dx) {
		// TODO: This function should be modified
		// to prevent over range scrolling.
		// The current implementation always returns true.
		return true;
	}

	private boolean canScrollVertically(float dy) {
		// TODO: This function should be modified
		// to prevent over range scrolling.
		// The current implementation always returns true.
		return true;
	}

	/**
	 * Replaces all children with the one view for the current selection. It does nothing with no
	 * adapter, an empty adapter, or while a drag's neighbour is pending.
	 */
	private void generateChildren() {
		final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		if ((mAdapter == null) || (mAdapter.getCount() == 0))
			return;

		if (mDeferChildrenGeneration)
			return;

		mViewToPos.clear();
		if (!mInLayout) {
			removeAllViews();
		} else {
			removeAllViewsInLayout();
		}

		View curView;
		if (mSelectedVerticalPagePosition == -1) {
			curView = mAdapter.getView(mSelectedPosition, null,	this);
		} else {
			curView = mAdapter.getVerticalPageView(mSelectedPosition,
					mSelectedVerticalPagePosition, null, this);
		}

		// The selected child is recorded at the current selection, so onLayout places it at offset
		// 0 on both axes.
		mViewToPos.put(curView, new IntPair(mSelectedPosition,
				mSelectedVerticalPagePosition));

		if (!mInLayout) {
			curView.setLayoutParams(lp);
			addView(curView);
		} else {
			addViewInLayout(curView, 0, lp);
		}
	}

	/**
	 * requestLayout leads to onMeasure, which rebuilds once more unless a drag's neighbour is
	 * pending.
	 */
	void dataSetChanged() {
		generateChildren();
		requestLayout();
	}

	public void setSelection(int position) {
		// Selects the main page at this position, not one of its vertical pages.
		setSelection(position, -1);
	}

	public void setVerticalPageSelection(int vpPosition) {
		// Keeps the current main position and changes only the vertical page.
		setSelection(mSelectedPosition, vpPosition);
	}

	public void setSelection(int mainPosition, int verticalPagePosition) {
		final int oldPosition = mSelectedPosition;
		final int oldVerticalPosition = mSelectedVerticalPagePosition;

		mSelectedPosition = mainPosition;
		mSelectedVerticalPagePosition = verticalPagePosition;

		// Children are rebuilt only when the position actually changes, but the listener is
		// notified either way. The rebuilt page sits at the origin, so a drag's scroll and a
		// settle under way end here.
		if ((oldPosition != mSelectedPosition)
				|| (oldVerticalPosition != mSelectedVerticalPagePosition)) {
			removeCallbacks(mSettleStep);
			scrollTo(0, 0);
			generateChildren();
		}

		if (mOnItemSelListener != null) {
			// Posted, so the listener runs after this call returns and reads the selection as it
			// stands then.
			post(new OnItemSelectionEvent());
		}
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelListener = listener;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		mOnItemClickListener = listener;
	}

	public VHPagerAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(VHPagerAdapter adapter) {
		// Detaching from the old adapter resets the selection to the first main page and clears
		// the scroll before the new adapter builds its child.
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
			removeAllViews();
			mSelectedPosition = 0;
			mSelectedVerticalPagePosition = -1;
			scrollTo(0, 0);
		}

		mAdapter = adapter;
		if (mAdapter != null) {
			mObserver = new VHPagerObserver();
			mAdapter.registerDataSetObserver(mObserver);
			removeAllViews();
			generateChildren();
		}
	}
	
	public void setChildClickResult(boolean isEmpty) {
	}

	/**
	 * Only the selected page counts as visible, so the first and last positions are both the
	 * selected main position.
	 */
	public int getFirstVisiblePosition() {
		return mSelectedPosition;
	}

	public int getLastVisiblePosition() {
		return mSelectedPosition;
	}
	
	/**
	 * Returns null when no child matches the selection or the matching child is not a
	 * PDFViewLayout.
	 */
	public PDFViewLayout getCurrentChildLayout() {
		final View child = getSelectedChild();
		return (child instanceof PDFViewLayout) ? (PDFViewLayout) child : null;
	}

	private View getSelectedChild() {
		final IntPair selected = new IntPair(mSelectedPosition, mSelectedVerticalPagePosition);
		for (int i = 0; i < getChildCount(); i++) {
			// equals returns false for a child with no map entry, so such a child never matches.
			if (selected.equals(mViewToPos.get(getChildAt(i)))) {
				return getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * A change and an invalidation both rebuild the children around the current selection.
	 */
	private class VHPagerObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			dataSetChanged();
		}

		@Override
		public void onInvalidated() {
			dataSetChanged();
		}
	}

	/**
	 * Stored as map values and compared with equals, which is true only when both positions match.
	 */
	private class IntPair {
		public int mMainPagePosition;
		public int mVerticalPagePosition;

		public IntPair(int mainPagePosition,
			int verticalPagePosition) {
			mMainPagePosition = mainPagePosition;
			mVerticalPagePosition = verticalPagePosition;
		}
		
		@Override
		public boolean equals(Object o) {
			boolean result = false;

			if ((o != null) && (o instanceof IntPair)) {
				final IntPair other = (IntPair) o;

				if ((mMainPagePosition == other.mMainPagePosition)
						&& (mVerticalPagePosition == other.mVerticalPagePosition)) {
					result = true;
				}
			}

			return result;
		}
	}
	
	private class OnItemSelectionEvent implements Runnable {
		@Override
		public void run() {
			if (mOnItemSelListener != null) {
				// After a rebuild the selected page is the only child, at index 0.
				final View child = getChildAt(0);
				
				if (child != null) {
					mOnItemSelListener.onItemSelected(VHPager.this,
						child, mSelectedPosition, child.getId());					
				}
			}
		}
	}

	/**
	 * onItemSelected reports the selected main position together with the view at index 0.
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(VHPager parent, View view, int position, long id);

		void onNothingSelected(VHPager parent);
	}
	
	public interface OnItemClickListener {
		void onItemClick(VHPager parent, View view, int position, long id);
	}
}
