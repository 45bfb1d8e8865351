/*
 * Wraps a GridView in the pull-to-refresh base so that a vertical pull is offered only when the
 * grid sits at its top or bottom edge. The grid is built in createRefreshableView from the
 * layout's attributes and is then reached as mRefreshableView, which the adapter and click setters
 * forward to. The two readiness checks compare the grid's visible positions and child edges
 * against its padding to decide whether each end is reached.
 */
package fr.elnobex.naturapass.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import fr.elnobex.naturapass.R;

/**
 * Pull-to-refresh around a GridView. The XML attributes (columns, spacing...) go to the grid.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

    public PullToRefreshGridView(Context context) {
        super(context);
    }

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Final, so no subclass can turn the grid's pull horizontal.
     */
    @Override
    public final Orientation getPullToRefreshScrollDirection() {
        return Orientation.VERTICAL;
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        // Handing attrs to the grid is what lets the XML attributes configure it.
        GridView gridView = new GridView(context, attrs);
        // The grid must not share this layout's id from the XML.
        gridView.setId(R.id.refreshable_gridview);
        return gridView;
    }

    public void setAdapter(ListAdapter adapter) {
        mRefreshableView.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mRefreshableView.setOnItemClickListener(listener);
    }

    @Override
    protected boolean isReadyForPullStart() {
        // An empty grid is at both ends at once.
        if (mRefreshableView.getCount() == 0) {
            return true;
        }
        // The first child is null before layout, which makes the check false until the grid has
        // children.
        View first = mRefreshableView.getChildAt(0);
        // Ready only when position 0 is the first visible item and its top is not above the top
        // padding: with paddingTop 8, a top of 8 passes, while a top of 3 means row 0 is partly
        // scrolled away.
        return mRefreshableView.getFirstVisiblePosition() == 0 && first != null
                && first.getTop() >= mRefreshableView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        int count = mRefreshableView.getCount();
        if (count == 0) {
            return true;
        }
        // If the grid has items but no children yet, the index is -1 and getChildAt gives null, so
        // the check is false.
        View last = mRefreshableView.getChildAt(mRefreshableView.getChildCount() - 1);
        // With 10 items, a height of 500 and a paddingBottom of 10, the last child must be item 9
        // and end at 490 or above.
        return mRefreshableView.getLastVisiblePosition() == count - 1 && last != null
                && last.getBottom() <= mRefreshableView.getHeight() - mRefreshableView.getPaddingBottom();
    }
}
