package fr.jaldalia.widget.treeview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the tree shown by {@link AndroidTreeView}: a value, its children, and whether it is
 * selected and expanded. The root, made by {@link #root()}, holds no value and is never shown.
 */
public class TreeNode {

    /**
     * Null for the root made by root(); the constructor also accepts null from other callers.
     */
    private final Object mValue;
    private final List<TreeNode> mChildren = new ArrayList<>();
    private TreeNode mParent;
    private boolean mSelected;
    private boolean mExpanded;
    /**
     * Null until AndroidTreeView sets it through the package-private setter.
     */
    private BaseNodeViewHolder mViewHolder;

    public static TreeNode root() {
        return new TreeNode(null);
    }

    public TreeNode(Object value) {
        mValue = value;
    }

    public TreeNode addChild(TreeNode child) {
        // Only the parent link moves: a child still listed under another node stays in that node's
        // list as well.
        child.mParent = this;
        mChildren.add(child);
        // Returns the parent, not the child, so root.addChild(a).addChild(b) puts both a and b
        // under root.
        return this;
    }

    /** Removes the child; returns the index it had, or -1 if it was not a child. */
    public int deleteChild(TreeNode child) {
        // TreeNode does not override equals, so this finds the same instance, not an equal value.
        int index = mChildren.indexOf(child);
        if (index >= 0) {
            mChildren.remove(index);
            // The parent is cleared only when the node was found here, so a node under another
            // parent keeps its link.
            child.mParent = null;
        }
        return index;
    }

    public List<TreeNode> getChildren() {
        // The live list: nodes added through it get no parent link.
        return mChildren;
    }

    /** The parent, or null for the root and for a node that was removed. */
    public TreeNode getParent() {
        return mParent;
    }

    public Object getValue() {
        return mValue;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    /** Only records the state; {@link AndroidTreeView} shows it when the node's row is built. */
    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
    }

    BaseNodeViewHolder getViewHolder() {
        return mViewHolder;
    }

    void setViewHolder(BaseNodeViewHolder viewHolder) {
        mViewHolder = viewHolder;
    }

    /**
     * Makes the row of one node. {@link AndroidTreeView} makes one holder a node, through the
     * holder class's (Context) constructor, and sets {@link #mNode} before the first
     * {@link #createNodeView} call.
     *
     * @param <E> the type of the node values
     */
    public abstract static class BaseNodeViewHolder<E> {
        protected Context context;
        protected TreeNode mNode;
        /**
         * Package-private; set by AndroidTreeView, null before that.
         */
        AndroidTreeView tView;
        /** The row and the container of the child rows, once built. */
        View mView;
        ViewGroup mNodeItemsView;

        public BaseNodeViewHolder(Context context) {
            this.context = context;
        }

        /** Builds the row of the node; called again each time the row is rebuilt. */
        public abstract View createNodeView(TreeNode node, E value);

        public AndroidTreeView getTreeView() {
            return tView;
        }

        /** Called when the node is expanded (true) or collapsed. */
        public void toggle(boolean active) {
        }

        /**
         * Called when the tree's selection mode changes and when the node's selection is set
         * through the tree. partlySelected tells a node that is not selected while some of its
         * descendants are.
         */
        public void toggleSelectionMode(boolean editModeEnabled, boolean partlySelected) {
        }
    }
}
