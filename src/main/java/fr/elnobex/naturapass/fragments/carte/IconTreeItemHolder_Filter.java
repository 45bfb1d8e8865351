/*
 * Builds one row of a tree used as a filter list, with a label, an expand arrow and a delete area.
 * Tapping delete on a selected node removes its whole subtree from the tree view, deepest nodes
 * first, and then collapses the ancestors left with no children. This row has no selection
 * checkbox, and the arrow icon set is chosen by the item's from constant.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.jaldalia.widget.treeview.TreeNode;

public class IconTreeItemHolder_Filter extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder_Filter.IconTreeItem> {
    private TextView tvValue;
    private ImageView arrow_icon;
    private RelativeLayout nodeRemove;
    /**
     * Copied from the item in createNodeView() and read again by toggle(), which therefore relies
     * on createNodeView() having run.
     */
    private int from = 0;

    public IconTreeItemHolder_Filter(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(final TreeNode node, IconTreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.layout_icon_node_filter, null, false);
        tvValue = (TextView) view.findViewById(R.id.node_value);
        arrow_icon = (ImageView) view.findViewById(R.id.arrow_icon);
        nodeRemove = (RelativeLayout) view.findViewById(R.id.rl_delete);
        from = value.from;
        arrow_icon.setVisibility(View.VISIBLE);

        nodeRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    boolean nodeStatus = node.isSelected();
                    // Delete works only on a selected node; a tap on an unselected one does
                    // nothing.
                    if (nodeStatus) {
                        if (node.getChildren().size() > 0) {
                            // Children are visited from the last index down so that removing one
                            // does not shift the indices still to be visited. For example,
                            // children [a, b, c] are handled in the order c, b, a.
                            int totalChild = node.getChildren().size() - 1;
                            for (int i = totalChild; i >= 0; i--) {
                                TreeNode childNode = node.getChildren().get(i);
                                if (childNode.getChildren().size() > 0) {
                                    removeNode(childNode);
                                } else {
                                    getTreeView().removeNode(childNode);
                                }
                            }
                            // The node is removed only once its child list is empty after the
                            // loop.
                            if (node.getChildren().size() == 0) {
                                getTreeView().removeNode(node);
                            }
                        } else {
                            getTreeView().removeNode(node);
                        }
                        // After removal, the ancestors that now have no children are collapsed,
                        // not removed.
                        removeParentNode(node.getParent());
                    }

                } catch (Exception e) {
                    // Any failure while removing is printed and swallowed, so a partly removed
                    // subtree can remain.
                    e.printStackTrace();
                }
            }
        });

        // A leaf hides its arrow but keeps its space, and clears any click listener on the row.
        if (node.getChildren() == null || node.getChildren().size() == 0) {
            arrow_icon.setVisibility(View.INVISIBLE);
            view.setOnClickListener(null);
        }

        int imageSetWhenExpand;
        switch (from) {
            case NPConstants.FROM_GROUP_MAP:
                imageSetWhenExpand = R.drawable.group_carte_arrow_1;
                break;
            case NPConstants.FROM_CHASSE_MAP:
                imageSetWhenExpand = R.drawable.chasses_carte_arrow_1;
                break;
            case NPConstants.FROM_MAP_LIVE:
                imageSetWhenExpand = R.drawable.live_carte_arrow_1;
                break;
            case NPConstants.FROM_MUR:
                imageSetWhenExpand = R.drawable.mur_arrow_1;
                break;
            default:
                imageSetWhenExpand = R.drawable.carte_arrow_1;
                break;
        }
        arrow_icon.setImageResource(imageSetWhenExpand);
        tvValue.setText(value.text);
        return view;
    }

    /**
     * Walks up while each ancestor has zero children, collapsing it, and stops at the first
     * ancestor that still has children or at the root. For example, in G > P > L with L removed, P
     * is collapsed and then G is checked.
     */
    public void removeParentNode(TreeNode parentNode) {
        if (parentNode != null) {
            if (parentNode.getChildren().size() == 0) {
                parentNode.setExpanded(false);
                removeParentNode(parentNode.getParent());
            }
        }
    }

    /**
     * Removes the subtree in post-order, children from the last index down, following the same
     * steps as the delete handler but without checking whether the node is selected.
     */
    public void removeNode(TreeNode treeNode) {
        int totalChild = treeNode.getChildren().size() - 1;
        for (int i = totalChild; i >= 0; i--) {
            TreeNode childNode = treeNode.getChildren().get(i);
            if (childNode.getChildren().size() > 0) {
                removeNode(childNode);
            } else {
                getTreeView().removeNode(childNode);
            }
        }
        if (treeNode.getChildren().size() == 0) {
            getTreeView().removeNode(treeNode);
        }
    }

    /**
     * Shows arrow_2 while the node is expanded and arrow_1 when it is collapsed, using the
     * screen's icon set.
     */
    @Override
    public void toggle(boolean active) {
        int imageSetWhenExpand;
        switch (from) {
            case NPConstants.FROM_GROUP_MAP:
                imageSetWhenExpand = active ? R.drawable.group_carte_arrow_2 : R.drawable.group_carte_arrow_1;
                break;
            case NPConstants.FROM_CHASSE_MAP:
                imageSetWhenExpand = active ? R.drawable.chasses_carte_arrow_2 : R.drawable.chasses_carte_arrow_1;
                break;
            case NPConstants.FROM_MAP_LIVE:
                imageSetWhenExpand = active ? R.drawable.live_carte_arrow_2 : R.drawable.live_carte_arrow_1;
                break;
            case NPConstants.FROM_MUR:
                imageSetWhenExpand = active ? R.drawable.mur_arrow_2 : R.drawable.mur_arrow_1;
                break;
            default:
                imageSetWhenExpand = active ? R.drawable.carte_arrow_2 : R.drawable.carte_arrow_1;
                break;
        }
        arrow_icon.setImageResource(imageSetWhenExpand);
    }

    /**
     * Intentionally empty, because the filter row has no checkbox for edit mode to show or hide.
     */
    @Override
    public void toggleSelectionMode(boolean editModeEnabled, boolean isNodeSelectable) {
    }

    /**
     * Row data: an id, the label text, and the screen constant that picks the arrow set.
     */
    public static class IconTreeItem {
        public int id;
        public String text;
        public int from;

        public IconTreeItem(int id, String text, int from) {
            this.id = id;
            this.text = text;
            this.from = from;
        }
    }

}
