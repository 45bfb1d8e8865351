/*
 * Wraps a vertically scrolling ScrollView in the pull-to-refresh base. createRefreshableView
 * builds the inner view. On API 9 and above that view is a subclass that forwards each over-scroll
 * to OverscrollHelper together with its own computed scroll range. The two readiness checks tell
 * the base when the content sits at its top or bottom edge, so a pull can begin there.
 */
package fr.elnobex.naturapass.pulltorefresh;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import fr.elnobex.naturapass.R;

/**
 * Modified ScrollView which makes use of {@link OverscrollHelper}
 * {@link OverscrollHelper#overScrollBy(PullToRefreshBase, int, int, int, int, int, boolean)}
 * to over-scroll for us. This package item will overscroll for Gingerbread and
 * above devices.
 * 
 */
public class PullToRefreshScrollView extends PullToRefreshBase<ScrollView> {

	public PullToRefreshScrollView(Context context) {
		super(context);
	}

	public PullToRefreshScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullToRefreshScrollView(Context context, Mode mode) {
		super(context, mode);
	}

	public PullToRefreshScrollView(Context context, Mode mode, AnimationStyle style) {
		super(context, mode, style);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected ScrollView createRefreshableView(Context context, AttributeSet attrs) {
		ScrollView scrollView;
		// API 9 (Gingerbread) is the level where ScrollView's overScrollBy hook exists. Older
		// devices get a plain ScrollView with no over-scroll forwarding.
		if (Build.VERSION.SDK_INT >= 9) {
			scrollView = new InternalScrollViewSDK9(context, attrs);
		} else {
			scrollView = new ScrollView(context, attrs);
		}

		// A fixed id lets Android save and restore the inner view's state under a stable key.
		scrollView.setId(R.id.scrollview);
		return scrollView;
	}

	@Override
	protected boolean isReadyForPullStart() {
		// A pull from the start is allowed only at the very top, when scrollY is exactly 0.
		return mRefreshableView.getScrollY() == 0;
	}

	@Override
	protected boolean isReadyForPullEnd() {
		View scrollViewChild = mRefreshableView.getChildAt(0);
		if (null != scrollViewChild) {
			// Example: a child 1500 tall inside this 1000-tall container is ready when scrollY is
			// at least 500. The height used is the outer container's, not the inner ScrollView's.
			return mRefreshableView.getScrollY() >= (scrollViewChild.getHeight() - getHeight());
		}
		// With no child there is nothing to scroll, so a pull from the end is never reported
		// ready.
		return false;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    final class InternalScrollViewSDK9 extends ScrollView {

		public InternalScrollViewSDK9(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY,
				int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {

			// The superclass result is returned unchanged, so ScrollView's own over-scroll
			// handling stays in effect alongside the helper call.
			final boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);

			// Does all of the hard work...
			OverscrollHelper.overScrollBy(PullToRefreshScrollView.this, deltaX, scrollX, deltaY, scrollY, getScrollRange(), isTouchEvent);

			return returnValue;
		}

		/**
		 * Example: a child 1200 tall in an 800-tall view with 20 top and 20 bottom padding gives
		 * 1200 − 760 = 440. A child shorter than the padded area is clamped to 0.
		 */
		private int getScrollRange() {
			int scrollRange = 0;
			if (getChildCount() > 0) {
				View child = getChildAt(0);
				scrollRange = Math.max(0, child.getHeight() - (getHeight() - getPaddingBottom() - getPaddingTop()));
			}
			return scrollRange;
		}
	}
}
