/*
 * Builds one row of a selectable tree from the TreeNode widget library, showing an expand arrow, a
 * text label and a checkbox image. Tapping the checkbox flips the node's selection, pushes the
 * same state down to every descendant, and then recomputes each ancestor's state from its
 * children. A leaf row also toggles when the whole row is tapped, but without the cascade to
 * descendants. The icon sets for the arrows and checkboxes are chosen by the item's from constant,
 * one set per calling screen.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.NPConstants;
import fr.jaldalia.widget.treeview.TreeNode;

public class IconTreeItemHolder extends TreeNode.BaseNodeViewHolder<IconTreeItemHolder.IconTreeItem> {
    private TextView tvValue;
    private ImageView arrowView;
    private ImageView nodeSelector;
    /**
     * Copied from the item in createNodeView(). toggle() and toggleSelectionMode() read it and the
     * view fields, so they rely on createNodeView() having run first.
     */
    private int from=0;

    public IconTreeItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(final TreeNode node, IconTreeItem value) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.layout_icon_node, null, false);
        arrowView = (ImageView) view.findViewById(R.id.arrow_icon);
        tvValue = (TextView) view.findViewById(R.id.node_value);
        nodeSelector = (ImageView) view.findViewById(R.id.node_selector);
        from=value.from;
        // The new state comes from node.isSelected() before the flip. It is then applied to the
        // node, to every descendant through selectNode(), and finally to the ancestors through
        // selectParentNode().
        nodeSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean nodeStatus=!node.isSelected();
                node.setSelected(nodeStatus);
                getTreeView().selectNode(node,nodeStatus,0);
                for(TreeNode childNode:node.getChildren()){
                    selectNode(childNode, nodeStatus);
                }
                selectParentNode(node.getParent(), nodeStatus);
            }
        });

        arrowView.setVisibility(View.VISIBLE);

        // A node with no children hides its arrow but keeps its space (INVISIBLE), and the whole
        // row becomes a selection toggle.
        if(node.getChildren() == null || node.getChildren().size() == 0) {
            arrowView.setVisibility(View.INVISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean nodeStatus=!node.isSelected();
                    node.setSelected(nodeStatus);
                    getTreeView().selectNode(node,nodeStatus,0);
                    selectParentNode(node.getParent(), nodeStatus);
                }

            });
        }

        // An unselected node shows check_inactive when any node in its subtree is selected, and
        // plain check otherwise. Because the node itself is unselected, hasChildSelected() can
        // only return a descendant here.
        if (!node.isSelected()) {
            TreeNode checkActiveNode=hasChildSelected(node);
            int filterIcon=R.drawable.check;
            if(checkActiveNode!=null){
                filterIcon=R.drawable.check_inactive;
            }
            nodeSelector.setImageResource(filterIcon);
        }
        else
        {
            int filterIcon;
            switch (from) {
                case NPConstants.FROM_GROUP_MAP:filterIcon=R.drawable.group_ic_checkbox_check;break;
                case NPConstants.FROM_CHASSE_MAP:filterIcon=R.drawable.chasses_ic_checkbox_check;break;
                case NPConstants.FROM_MAP_LIVE:filterIcon=R.drawable.live_ic_checkbox_check;break;
                case NPConstants.FROM_MUR:filterIcon=R.drawable.check_active;break;
                default:filterIcon=R.drawable.ic_amis_checkbox_check; break;
            }
            nodeSelector.setImageResource(filterIcon);
        }
        // The collapsed arrow (arrow_1) is shown at creation, and toggle() switches between
        // arrow_1 and arrow_2 later.
        int imageSetWhenExpand;
        switch (from) {
            case NPConstants.FROM_GROUP_MAP:imageSetWhenExpand=R.drawable.group_carte_arrow_1;break;
            case NPConstants.FROM_CHASSE_MAP:imageSetWhenExpand=R.drawable.chasses_carte_arrow_1;break;
            case NPConstants.FROM_MAP_LIVE:imageSetWhenExpand=R.drawable.live_carte_arrow_1;break;
            case NPConstants.FROM_MUR:imageSetWhenExpand=R.drawable.mur_arrow_1;break;
            default:imageSetWhenExpand=R.drawable.carte_arrow_1;break;
        }
        arrowView.setImageResource(imageSetWhenExpand);
        tvValue.setText(value.text);
        return view;
    }

    /**
     * Searches depth first in child order and returns the node itself if it is selected, otherwise
     * the first selected descendant, or null. For example, with unselected A whose children are B
     * (whose child D is selected) and a selected C, it returns D, because B's subtree is searched
     * before C.
     */
    public TreeNode hasChildSelected(TreeNode treeNode){
        TreeNode activeNode=null;
        if(treeNode.isSelected()){return treeNode;}
        for(TreeNode childNode:treeNode.getChildren()){
            activeNode=hasChildSelected(childNode);
            if(activeNode!=null){
                return activeNode;
            }
        }
        return activeNode;
    }
    /**
     * Counts the parent's children by isSelected() and recurses up to the root, stopping when the
     * parent is null. When status is true, the parent is selected with 0 only if every child is
     * selected; otherwise it gets false with 1. When status is false, it gets false with 0 if no
     * child is selected, and false with 1 otherwise. For example, 2 of 3 children selected gives
     * selectNode(parent, false, 1) in either case.
     */
    public void selectParentNode(TreeNode parentNode,boolean status){
        if(parentNode!=null) {
            int countSelected = 0;
            int countUnSelected = 0;
            int totalChild = parentNode.getChildren().size();

            for (int i = 0; i < totalChild; i++) {
                TreeNode childNode = parentNode.getChildren().get(i);
                if (childNode.isSelected()) {
                    countSelected+=1;
                } else {
                    countUnSelected+=1;
                }
            }
            if(status){
                if(countSelected==totalChild){
                    getTreeView().selectNode(parentNode, true,0);
                }else{
                    getTreeView().selectNode(parentNode, false,1);
                }
                selectParentNode(parentNode.getParent(), status);
            }else{
                if(countUnSelected==totalChild){
                    getTreeView().selectNode(parentNode, false,0);
                    selectParentNode(parentNode.getParent(), status);
                }else{
                    getTreeView().selectNode(parentNode, false,1);
                    selectParentNode(parentNode.getParent(), status);
                }
            }
        }
    }
    /**
     * Applies the status with 0 to the node and then to every descendant in pre-order, through the
     * tree view only, without calling setSelected() here.
     */
    public void selectNode(TreeNode treeNode,boolean status){
        getTreeView().selectNode(treeNode, status,0);
        for(TreeNode childNode:treeNode.getChildren()){
            selectNode(childNode, status);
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
            case NPConstants.FROM_GROUP_MAP:imageSetWhenExpand=active ? R.drawable.group_carte_arrow_2 : R.drawable.group_carte_arrow_1;break;
            case NPConstants.FROM_CHASSE_MAP:imageSetWhenExpand=active ? R.drawable.chasses_carte_arrow_2 : R.drawable.chasses_carte_arrow_1;break;
            case NPConstants.FROM_MAP_LIVE:imageSetWhenExpand=active ? R.drawable.live_carte_arrow_2 : R.drawable.live_carte_arrow_1;break;
            case NPConstants.FROM_MUR:imageSetWhenExpand=active ? R.drawable.mur_arrow_2 : R.drawable.mur_arrow_1;break;
            default:imageSetWhenExpand=active ? R.drawable.carte_arrow_2 : R.drawable.carte_arrow_1;break;
        }
        arrowView.setImageResource(imageSetWhenExpand);
    }
    @Override
    public void toggleSelectionMode(boolean editModeEnabled,boolean isNodeSelectable) {
        // The checkbox is removed from the layout (GONE) outside edit mode.
        nodeSelector.setVisibility(editModeEnabled ? View.VISIBLE : View.GONE);
        // A selectable node that is not selected shows check_inactive. Otherwise a selected node
        // gets its screen's check icon and an unselected one gets plain check.
        if(isNodeSelectable && !mNode.isSelected()){
            nodeSelector.setImageResource(R.drawable.check_inactive);
        }else{
            int filterIcon;
            switch (from) {
                case NPConstants.FROM_GROUP_MAP:filterIcon=mNode.isSelected()?R.drawable.group_ic_checkbox_check:R.drawable.check;break;
                case NPConstants.FROM_CHASSE_MAP:filterIcon=mNode.isSelected()?R.drawable.chasses_ic_checkbox_check:R.drawable.check;break;
                case NPConstants.FROM_MAP_LIVE:filterIcon=mNode.isSelected()?R.drawable.live_ic_checkbox_check:R.drawable.check;break;
                case NPConstants.FROM_MUR:filterIcon=mNode.isSelected()?R.drawable.check_active:R.drawable.check;break;
                default:filterIcon=mNode.isSelected()?R.drawable.ic_amis_checkbox_check:R.drawable.check;break;
            }
            nodeSelector.setImageResource(filterIcon);
        }
    }

    /**
     * Row data: an id, the label text, and the screen constant that picks the icon set.
     */
    public static class IconTreeItem {
        public int id;
        public String text;
        public int from;

        public IconTreeItem(int id, String text,int from) {
            this.id = id;
            this.text = text;
            this.from=from;
        }
    }

}
