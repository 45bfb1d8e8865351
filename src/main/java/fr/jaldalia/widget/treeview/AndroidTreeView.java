package fr.jaldalia.widget.treeview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the children of a root {@link TreeNode} as a scrolling column of rows. A tap on a row
 * that the holder's view leaves to it expands or collapses the node; the child rows are built at
 * each expansion, in a container styled by the default container style (e.g. its left padding
 * indents them).
 */
public class AndroidTreeView {

    private static final long ANIMATION_DURATION = 200;

    private final Context mContext;
    private final TreeNode mRoot;
    private boolean mUseDefaultAnimation;
    private int mContainerStyle;
    private Class<? extends TreeNode.BaseNodeViewHolder> mDefaultViewHolderClass;
    private boolean mSelectionModeEnabled;
    private ViewGroup mRootItemsView;

    /**
     * The root itself never gets a row; only its descendants are shown.
     */
    public AndroidTreeView(Context context, TreeNode root) {
        mContext = context;
        mRoot = root;
    }

    /** Whether child rows fade in when a node is expanded. */
    public void setDefaultAnimation(boolean defaultAnimation) {
        mUseDefaultAnimation = defaultAnimation;
    }

    /** The style of every container of rows, the top one included. */
    public void setDefaultContainerStyle(int style) {
        mContainerStyle = style;
    }

    /** The holder class for every node; it needs a public (Context) constructor. */
    public void setDefaultViewHolder(Class<? extends TreeNode.BaseNodeViewHolder> viewHolder) {
        mDefaultViewHolderClass = viewHolder;
    }

    /** Tells every built row; {@link #getSelected()} returns nothing while it is off. */
    public void setSelectionModeEnabled(boolean selectionModeEnabled) {
        mSelectionModeEnabled = selectionModeEnabled;
        // Walks the whole tree, but only nodes whose rows are built are updated.
        updateSelectionMode(mRoot);
    }

    public View getView() {
        ScrollView scrollView = new ScrollView(mContext);
        // Each call builds a new view and replaces mRootItemsView, so removeNode only acts on the
        // latest one.
        mRootItemsView = newItemsView();
        scrollView.addView(mRootItemsView);
        for (TreeNode child : mRoot.getChildren()) {
            addNode(mRootItemsView, child);
        }
        return scrollView;
    }

    /** Every selected node of the tree, parents before their children. */
    public List<TreeNode> getSelected() {
        List<TreeNode> selected = new ArrayList<>();
        // Gives an empty list while the mode is off, even if nodes are marked selected.
        if (mSelectionModeEnabled) {
            collectSelected(mRoot, selected);
        }
        return selected;
    }

    /**
     * Sets the node's selection and refreshes its row if built. mode 1 marks a node that is not
     * selected while some of its descendants are; 0 is plain.
     */
    public void selectNode(TreeNode node, boolean selected, int mode) {
        // The node's state is set even when it has no row; the row shows it once built.
        node.setSelected(selected);
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        if (mSelectionModeEnabled && holder != null && holder.mView != null) {
            holder.toggleSelectionMode(true, mode == 1);
        }
    }

    /** Takes the node out of its parent, and its row out of the parent's rows. */
    public void removeNode(TreeNode node) {
        TreeNode parent = node.getParent();
        if (parent == null) {
            return;
        }
        int index = parent.deleteChild(node);
        ViewGroup itemsView = itemsViewOf(parent);
        // Row order in the container matches the parent's child order. If the rows were never
        // built, the container is empty and nothing is removed.
        if (index >= 0 && itemsView != null && index < itemsView.getChildCount()) {
            itemsView.removeViewAt(index);
        }
    }

    private ViewGroup itemsViewOf(TreeNode node) {
        if (node == mRoot) {
            return mRootItemsView;
        }
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        return holder != null ? holder.mNodeItemsView : null;
    }

    private LinearLayout newItemsView() {
        LinearLayout itemsView = new LinearLayout(mContext, null, 0, mContainerStyle);
        itemsView.setOrientation(LinearLayout.VERTICAL);
        return itemsView;
    }

    @SuppressWarnings("unchecked")
    private void addNode(ViewGroup container, final TreeNode node) {
        // A node keeps its holder, but each build replaces the holder's mView and mNodeItemsView.
        TreeNode.BaseNodeViewHolder holder = getViewHolder(node);

        // The row is wrapped so that a tap that the holder's view does not handle toggles the node.
        FrameLayout row = new FrameLayout(mContext);
        row.addView(holder.createNodeView(node, node.getValue()),
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (node.isExpanded()) {
                    collapseNode(node);
                } else {
                    expandNode(node, mUseDefaultAnimation);
                }
            }
        });
        LinearLayout itemsView = newItemsView();
        // The child container stays empty and hidden until the node is expanded.
        itemsView.setVisibility(View.GONE);

        LinearLayout nodeView = new LinearLayout(mContext);
        nodeView.setOrientation(LinearLayout.VERTICAL);
        nodeView.addView(row);
        nodeView.addView(itemsView);
        holder.mView = nodeView;
        holder.mNodeItemsView = itemsView;
        container.addView(nodeView);

        if (mSelectionModeEnabled) {
            holder.toggleSelectionMode(true, isPartlySelected(node));
        }
        if (node.isExpanded()) {
            // A node already marked expanded builds its children at once, without animation, which
            // recurses down through expanded descendants.
            expandNode(node, false);
        }
    }

    private TreeNode.BaseNodeViewHolder getViewHolder(TreeNode node) {
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        if (holder == null) {
            try {
                // The class needs a public (Context) constructor. Any failure, including a holder
                // class that was never set, is rethrown as RuntimeException.
                holder = mDefaultViewHolderClass.getConstructor(Context.class).newInstance(mContext);
            } catch (Exception e) {
                throw new RuntimeException("Could not instantiate " + mDefaultViewHolderClass, e);
            }
            holder.mNode = node;
            holder.tView = this;
            node.setViewHolder(holder);
        }
        return holder;
    }

    private void expandNode(TreeNode node, boolean animate) {
        // A leaf has nothing to show.
        if (node.getChildren().isEmpty()) {
            return;
        }
        node.setExpanded(true);
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        ViewGroup itemsView = holder.mNodeItemsView;
        // Rebuilt, so that selections made while collapsed show.
        itemsView.removeAllViews();
        for (TreeNode child : node.getChildren()) {
            addNode(itemsView, child);
        }
        itemsView.setVisibility(View.VISIBLE);
        if (animate) {
            itemsView.setAlpha(0f);
            itemsView.animate().alpha(1f).setDuration(ANIMATION_DURATION);
        }
        holder.toggle(true);
    }

    private void collapseNode(TreeNode node) {
        node.setExpanded(false);
        TreeNode.BaseNodeViewHolder holder = node.getViewHolder();
        // Child rows are only hidden; the next expansion rebuilds them.
        holder.mNodeItemsView.setVisibility(View.GONE);
        holder.toggle(false);
    }

    private void updateSelectionMode(TreeNode node) {
        for (TreeNode child : node.getChildren()) {
            TreeNode.BaseNodeViewHolder holder = child.getViewHolder();
            if (holder != null && holder.mView != null) {
                holder.toggleSelectionMode(mSelectionModeEnabled, isPartlySelected(child));
            }
            updateSelectionMode(child);
        }
    }

    private static boolean isPartlySelected(TreeNode node) {
        // Partly selected means not selected itself while some descendant is.
        return !node.isSelected() && hasSelectedDescendant(node);
    }

    private static boolean hasSelectedDescendant(TreeNode node) {
        for (TreeNode child : node.getChildren()) {
            if (child.isSelected() || hasSelectedDescendant(child)) {
                return true;
            }
        }
        return false;
    }

    private static void collectSelected(TreeNode node, List<TreeNode> selected) {
        for (TreeNode child : node.getChildren()) {
            if (child.isSelected()) {
                selected.add(child);
            }
            // Recurses under unselected nodes too, so selected descendants of an unselected parent
            // are still collected.
            collectSelected(child, selected);
        }
    }
}
