package fr.elnobex.naturapass.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

/**
 * A vertical LinearLayout holding a header, the refreshable view and a footer. Pulling the
 * refreshable view down while it shows its first row (or up while it shows its last one, for
 * {@link Mode#PULL_FROM_END}) reveals the header (footer); releasing it once fully revealed
 * starts a refresh and calls the listener. {@link #onRefreshComplete()} hides it again.
 *
 * @param <T> the wrapped view
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** The pull distance is the finger distance divided by this, so the header follows slowly. */
    private static final float FRICTION = 2.0f;

    public enum Mode {
        /** Pull down from the first row only. */
        PULL_FROM_START,
        /** Pull up from the last row only. */
        PULL_FROM_END,
        /** Either way. */
        BOTH;

        boolean permitsPullFromStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean permitsPullFromEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /** The direction the refreshable view scrolls in. */
    public enum Orientation {
        VERTICAL
    }

    /** How the header shows a refresh in progress. */
    public enum AnimationStyle {
        /** A spinning progress indicator beside the label. */
        ROTATE
    }

    /** The header part that callers may change. */
    public interface ILoadingLayout {
        /** Shown under the label, e.g. the time of the last refresh. */
        void setLastUpdatedLabel(CharSequence label);
    }

    /** Called with a refresh started by a pull in either direction. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Called with a refresh started by a pull, told apart by its direction. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    protected T mRefreshableView;

    private final LoadingLayout mHeaderLayout;
    private final LoadingLayout mFooterLayout;
    private final int mTouchSlop;

    private Mode mMode;
    private boolean mShowIndicator = true;
    private boolean mRefreshing;

    private OnRefreshListener<T> mOnRefreshListener;
    private OnRefreshListener2<T> mOnRefreshListener2;

    private boolean mIsBeingDragged;
    /** The direction of the pull being dragged or refreshing: true from the start (top). */
    private boolean mPullFromStart;
    private float mInitialMotionY;

    public PullToRefreshBase(Context context) {
        this(context, null, Mode.PULL_FROM_START);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        this(context, attrs, Mode.PULL_FROM_START);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        this(context, null, mode);
    }

    public PullToRefreshBase(Context context, Mode mode, AnimationStyle style) {
        // ROTATE is the only style, the one the header always has.
        this(context, null, mode);
    }

    private PullToRefreshBase(Context context, AttributeSet attrs, Mode mode) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
        mMode = mode;
        // Moves shorter than the touch slop are not taken as a pull, so taps and small scrolls
        // still reach the wrapped view.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // The header and footer exist before createRefreshableView runs, and the wrapped view sits
        // between them in the child order.
        mHeaderLayout = new LoadingLayout(context);
        mFooterLayout = new LoadingLayout(context);
        mRefreshableView = createRefreshableView(context, attrs);
        // The XML attributes are handed to the wrapped view too; its visibility must follow this
        // layout's, not the XML's.
        mRefreshableView.setVisibility(View.VISIBLE);

        // The header comes first and the footer last: setHeaderScroll's negative values reveal the
        // header above, positive ones the footer below.
        addView(mHeaderLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1: the wrapped view gets all the height the header and footer
        // leave, which the negative padding makes the full height.
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
        addView(mFooterLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public abstract Orientation getPullToRefreshScrollDirection();

    /** Builds the wrapped view, given the attributes this layout was inflated with. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** Whether the wrapped view shows its very beginning, so a pull down may start. */
    protected abstract boolean isReadyForPullStart();

    /** Whether the wrapped view shows its very end, so a pull up may start. */
    protected abstract boolean isReadyForPullEnd();

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        // Only one listener is kept; setting either kind clears the other, so startRefresh never
        // calls both.
        mOnRefreshListener = listener;
        mOnRefreshListener2 = null;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        mOnRefreshListener2 = listener;
        mOnRefreshListener = null;
    }

    /** Whether the header and footer show a progress indicator while refreshing. */
    public void setShowIndicator(boolean showIndicator) {
        mShowIndicator = showIndicator;
    }

    /** Sets the label on both the header and the footer. */
    public ILoadingLayout getLoadingLayoutProxy() {
        // A new proxy on each call, holding no state: every label goes straight to both the header
        // and the footer.
        return new ILoadingLayout() {
            @Override
            public void setLastUpdatedLabel(CharSequence label) {
                mHeaderLayout.setLastUpdatedLabel(label);
                mFooterLayout.setLastUpdatedLabel(label);
            }
        };
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /** Ends the refresh: hides the header (footer) and allows a new pull. */
    public void onRefreshComplete() {
        mRefreshing = false;
        // Clears any drag still running, so the next gesture has to pass the touch slop again.
        mIsBeingDragged = false;
        mHeaderLayout.reset();
        mFooterLayout.reset();
        setHeaderScroll(0);
    }

    /** Same as {@link #onRefreshComplete()}, under the name the gallery screens use. */
    public void finishRefresh() {
        onRefreshComplete();
    }

    /**
     * Shifts the content: a negative value reveals that much of the header, a positive one that
     * much of the footer.
     */
    void setHeaderScroll(int value) {
        scrollTo(0, value);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The header and footer sit outside the visible area, above and below the wrapped view,
        // which keeps the full height.
        int widthSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        // UNSPECIFIED height gives the header and footer their natural height, used for the
        // padding and as the refresh threshold.
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        mHeaderLayout.measure(widthSpec, heightSpec);
        mFooterLayout.measure(widthSpec, heightSpec);
        // Negative top and bottom padding push the header above the visible area and the footer
        // below it.
        setPadding(0, -mHeaderLayout.getMeasuredHeight(), 0, -mFooterLayout.getMeasuredHeight());
        // Posted so that a fresh layout runs after the current pass and applies the new padding.
        post(new Runnable() {
            @Override
            public void run() {
                requestLayout();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While refreshing, no pull can start and every touch goes to the wrapped view.
        if (mRefreshing) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mInitialMotionY = event.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Positive when the finger has moved down since ACTION_DOWN.
                float diff = event.getY() - mInitialMotionY;
                // The pull from the start is checked first; when both ends are ready, as with an
                // empty list under BOTH, a move down pulls the header and a move up pulls the
                // footer.
                if (diff > mTouchSlop && mMode.permitsPullFromStart() && isReadyForPullStart()) {
                    startDrag(true, event.getY());
                } else if (diff < -mTouchSlop && mMode.permitsPullFromEnd() && isReadyForPullEnd()) {
                    startDrag(false, event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                break;
        }
        // Returning true takes the rest of the gesture from the wrapped view and sends it to
        // onTouchEvent.
        return mIsBeingDragged;
    }

    private void startDrag(boolean fromStart, float y) {
        mIsBeingDragged = true;
        mPullFromStart = fromStart;
        // The pull is measured from where the slop was passed, not from ACTION_DOWN, so the header
        // does not jump by the slop.
        mInitialMotionY = y;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event to other handlers while this layout is refreshing or no
        // pull has started.
        if (mRefreshing || !mIsBeingDragged) {
            return false;
        }
        LoadingLayout layout = mPullFromStart ? mHeaderLayout : mFooterLayout;
        // The pull must reach the full height of the header (footer) to count.
        int threshold = layout.getHeight();
        // The finger distance is halved by FRICTION: a 150-pixel move gives 75.
        int distance = Math.round((event.getY() - mInitialMotionY) / FRICTION);
        // Only the direction the pull started in counts; moving back past the start hides it.
        distance = mPullFromStart ? Math.max(0, distance) : Math.max(0, -distance);
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // The pull stops at twice the height: with an 80-pixel header, at 160.
                distance = Math.min(distance, threshold * 2);
                setHeaderScroll(mPullFromStart ? -distance : distance);
                // The label asks for release once the header is fully revealed.
                layout.showPulled(distance >= threshold);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                // Only ACTION_UP can start a refresh; a cancel always springs back. threshold > 0
                // keeps an unmeasured header of height 0 from letting any pull pass.
                if (event.getAction() == MotionEvent.ACTION_UP && distance >= threshold && threshold > 0) {
                    startRefresh(layout, threshold);
                } else {
                    layout.reset();
                    setHeaderScroll(0);
                }
                return true;
        }
        // Other actions of a drag in progress are consumed as well.
        return true;
    }

    private void startRefresh(LoadingLayout layout, int threshold) {
        // Set first, so touches are ignored from here on and only onRefreshComplete clears it.
        mRefreshing = true;
        // Holds the header (footer) exactly fully visible, whatever the pull distance was.
        setHeaderScroll(mPullFromStart ? -threshold : threshold);
        layout.showRefreshing(mShowIndicator);
        // With no listener set, the refresh still starts and lasts until onRefreshComplete.
        if (mOnRefreshListener != null) {
            mOnRefreshListener.onRefresh(this);
        } else if (mOnRefreshListener2 != null) {
            if (mPullFromStart) {
                mOnRefreshListener2.onPullDownToRefresh(this);
            } else {
                mOnRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    /**
     * Header or footer: a progress indicator, the state label and the last-updated label. Hidden
     * parts keep their space, so its height never changes once measured.
     */
    private static class LoadingLayout extends LinearLayout {
        private final ProgressBar mProgress;
        private final TextView mLabel;
        private final TextView mSubLabel;

        LoadingLayout(Context context) {
            super(context);
            setOrientation(LinearLayout.HORIZONTAL);
            setGravity(Gravity.CENTER);
            int padding = getResources().getDimensionPixelSize(R.dimen.pull_to_refresh_padding);
            setPadding(padding, padding, padding, padding);

            mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
            mProgress.setIndeterminate(true);
            addView(mProgress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setGravity(Gravity.CENTER_HORIZONTAL);
            texts.setPadding(padding, 0, padding, 0);
            mLabel = new TextView(context);
            texts.addView(mLabel);
            mSubLabel = new TextView(context);
            // The size is in sp, smaller than the main label.
            mSubLabel.setTextSize(12);
            texts.addView(mSubLabel);
            addView(texts, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            // Starts idle: the pull label with the indicator hidden.
            reset();
        }

        void setLastUpdatedLabel(CharSequence label) {
            mSubLabel.setText(label);
        }

        void showPulled(boolean pastThreshold) {
            // The pull label until the threshold is reached, then the release label.
            mLabel.setText(pastThreshold ? R.string.pull_to_refresh_release_label : R.string.pull_to_refresh_pull_label);
        }

        void showRefreshing(boolean showIndicator) {
            mLabel.setText(R.string.pull_to_refresh_refreshing_label);
            // INVISIBLE rather than GONE, so the height stays the same with the indicator off.
            mProgress.setVisibility(showIndicator ? View.VISIBLE : View.INVISIBLE);
        }

        void reset() {
            mLabel.setText(R.string.pull_to_refresh_pull_label);
            // INVISIBLE keeps the indicator's space, so the height of this layout does not change.
            mProgress.setVisibility(View.INVISIBLE);
        }
    }
}
