/*
 * Tracks one touch gesture at a time on a ListView. A down on a row that the callbacks allow
 * records the row and its x position. A move beyond the touch slop turns into a horizontal drag of
 * that row, and lifting far enough reports its position. The listener from makeScrollListener must
 * also be set on the list, since it alone sets mPaused. Every up or cancel resets the row, the
 * position and the swipe flag.
 */
package com.talnovik.panobike.ui;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a list row be swiped sideways. A row swiped past half its width is reported to
 * DismissCallbacks.onDismiss, then comes back to its place: the callback decides what happens to
 * it. Swiping is off while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);
		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private ListView mListView;
	private DismissCallbacks mCallbacks;
	private int mSlop;
	private float mDownX;
	private int mDownPosition = ListView.INVALID_POSITION;
	private View mDownView;
	private boolean mSwiping;
	private boolean mPaused;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		mListView = listView;
		mCallbacks = callbacks;
		// Horizontal movement up to this distance is treated as a tap or scroll, not a swipe.
		mSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Only a finger-driven scroll pauses swiping; a fling or the idle state clears the
				// pause.
				mPaused = (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!mPaused) {
				int position = mListView.pointToPosition((int) event.getX(), (int) event.getY());
				if (position != ListView.INVALID_POSITION && mCallbacks.canDismiss(position)) {
					mDownPosition = position;
					// getChildAt takes an index among the visible children, so the adapter
					// position is shifted by the first visible position: position 12 with first
					// visible 10 is child 2.
					mDownView = mListView.getChildAt(position - mListView.getFirstVisiblePosition());
					mDownX = event.getRawX();
				}
			}
			// Returning false lets the list handle the down as a normal tap or the start of a
			// scroll.
			return false;

		case MotionEvent.ACTION_MOVE:
			if (mDownView == null) {
				break;
			}
			float deltaX = event.getRawX() - mDownX;
			if (!mSwiping && Math.abs(deltaX) > mSlop) {
				mSwiping = true;
				// Keeps the list from taking the gesture over as a vertical scroll once the swipe
				// has begun.
				mListView.requestDisallowInterceptTouchEvent(true);
			}
			if (mSwiping) {
				mDownView.setTranslationX(deltaX);
				return true;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			boolean swiped = mSwiping;
			// The distance is compared with half the row width using integer division. On a 600 px
			// row, a release 301 px from the down point dismisses and 300 px does not. A cancel
			// never dismisses.
			if (mSwiping && event.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(event.getRawX() - mDownX) > mDownView.getWidth() / 2) {
				mCallbacks.onDismiss(mListView, new int[] { mDownPosition });
			}
			if (mDownView != null) {
				mDownView.setTranslationX(0);
			}
			mDownView = null;
			mDownPosition = ListView.INVALID_POSITION;
			mSwiping = false;
			// The up is consumed only if a swipe happened, so a plain tap still reaches the list
			// as a click.
			return swiped;
		}
		return false;
	}
}
