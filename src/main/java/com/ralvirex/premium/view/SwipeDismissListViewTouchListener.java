package com.ralvirex.premium.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * Lets a ListView row be swiped sideways to dismiss it. A row dragged more than half its width, or
 * flung fast enough the same way, slides out and the callbacks get its position; any other drag
 * slides back. Set it as the list's touch listener and makeScrollListener() as its scroll
 * listener, so no swipe starts while the list scrolls.
 */
public class SwipeDismissListViewTouchListener implements View.OnTouchListener {

	public interface DismissCallbacks {
		boolean canDismiss(int position);

		void onDismiss(ListView listView, int[] reverseSortedPositions);
	}

	private final ListView listView;
	private final DismissCallbacks callbacks;
	private final int slop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private final long animationTime;
	private boolean paused = false;
	private boolean swiping = false;
	private float downX;
	private int downPosition;
	private View downView;
	private VelocityTracker velocityTracker;

	public SwipeDismissListViewTouchListener(ListView listView, DismissCallbacks callbacks) {
		ViewConfiguration vc = ViewConfiguration.get(listView.getContext());
		this.slop = vc.getScaledTouchSlop();
		this.minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
		this.maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		this.animationTime = listView.getResources().getInteger(android.R.integer.config_shortAnimTime);
		this.listView = listView;
		this.callbacks = callbacks;
	}

	public AbsListView.OnScrollListener makeScrollListener() {
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				paused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Only the scroll state matters.
			}
		};
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			int position = listView.pointToPosition((int) event.getX(), (int) event.getY());
			if (!paused && position != ListView.INVALID_POSITION && callbacks.canDismiss(position)) {
				downPosition = position;
				downView = listView.getChildAt(position - listView.getFirstVisiblePosition());
				downX = event.getRawX();
				velocityTracker = VelocityTracker.obtain();
				velocityTracker.addMovement(event);
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (velocityTracker != null && !paused) {
				velocityTracker.addMovement(event);
				float deltaX = event.getRawX() - downX;
				if (!swiping && Math.abs(deltaX) > slop) {
					swiping = true;
					listView.requestDisallowInterceptTouchEvent(true);
					// The list drops the gesture, so the row is not also clicked or pressed.
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					listView.onTouchEvent(cancel);
					cancel.recycle();
				}
				if (swiping) {
					downView.setTranslationX(deltaX);
					downView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / downView.getWidth()));
					return true;
				}
			}
			return false;
		case MotionEvent.ACTION_UP:
			if (velocityTracker != null) {
				float deltaX = event.getRawX() - downX;
				velocityTracker.addMovement(event);
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity();
				boolean fling = Math.abs(velocityX) >= minFlingVelocity && Math.abs(velocityX) <= maxFlingVelocity
						&& (velocityX > 0) == (deltaX > 0);
				if (swiping && (Math.abs(deltaX) > downView.getWidth() / 2 || fling)) {
					dismiss(downView, downPosition, deltaX > 0);
				} else if (swiping) {
					downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
				}
				reset();
			}
			return false;
		case MotionEvent.ACTION_CANCEL:
			if (velocityTracker != null) {
				if (swiping) {
					downView.animate().translationX(0).alpha(1).setDuration(animationTime).setListener(null);
				}
				reset();
			}
			return false;
		default:
			return false;
		}
	}

	private void reset() {
		velocityTracker.recycle();
		velocityTracker = null;
		downView = null;
		swiping = false;
	}

	/**
	 * Slides the row out, then puts it back in place before telling the callbacks, since the list
	 * may reuse the view.
	 */
	private void dismiss(final View row, final int position, boolean toRight) {
		row.animate().translationX(toRight ? row.getWidth() : -row.getWidth()).alpha(0).setDuration(animationTime)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						row.animate().setListener(null);
						row.setTranslationX(0);
						row.setAlpha(1);
						callbacks.onDismiss(listView, new int[] { position });
					}
				});
	}
}
