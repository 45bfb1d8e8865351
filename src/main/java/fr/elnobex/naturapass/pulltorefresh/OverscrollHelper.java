package fr.elnobex.naturapass.pulltorefresh;

import android.view.View;

/**
 * Turns the over-scroll of a fling into a glimpse of the header or footer of a
 * {@link PullToRefreshBase}. Touch pulls are not handled here: the base class follows them itself.
 */
final class OverscrollHelper {

    private OverscrollHelper() {
    }

    /**
     * To be called from the wrapped view's {@code overScrollBy}, with its arguments. Only the
     * vertical values count. Past either end, and where the mode allows a pull there, the header
     * (footer) is shown by half the over-scroll; back within range it is hidden again.
     */
    static void overScrollBy(PullToRefreshBase<? extends View> view, int deltaX, int scrollX, int deltaY, int scrollY,
            int scrollRange, boolean isTouchEvent) {
        // Touch pulls are left to the base class's own drag handling, and a running refresh keeps
        // the header where startRefresh put it.
        if (isTouchEvent || view.isRefreshing()) {
            return;
        }
        int newScrollY = scrollY + deltaY;
        if (newScrollY < 0 && view.getMode().permitsPullFromStart()) {
            // newScrollY is negative here, so half of it reveals the header: an over-scroll of -40
            // shows 20 pixels of it.
            view.setHeaderScroll(newScrollY / 2);
        } else if (newScrollY > scrollRange && view.getMode().permitsPullFromEnd()) {
            // An over-scroll 30 past scrollRange shows 15 pixels of the footer.
            view.setHeaderScroll((newScrollY - scrollRange) / 2);
        } else {
            view.setHeaderScroll(0);
        }
    }
}
