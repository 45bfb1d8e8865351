/*
 * Builds a selectable category tree from the JSON that Utils.loadCommonJsonFile returns for
 * "tree", preselecting ids listed in tmp_filter_category_value. The tree is then pruned, and
 * save() stores the selected ids under lasting keys. loadTreeData must run before save, because
 * save only reads selections from the tree it built.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.text.TextUtils;
import android.widget.LinearLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.jaldalia.widget.treeview.AndroidTreeView;
import fr.jaldalia.widget.treeview.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuoiFilterView extends LinearLayout {

    private AndroidTreeView tView;
    /**
     * Parents of leaves left out of the tree; after building, removeParent prunes any of them that
     * ended up with no children.
     */
    private ArrayList<TreeNode> listEndChild;
    /**
     * Ids split from the tmp preference; isSelected matches each node id against them as strings.
     */
    private String[] categories = null;

    private Context mContext;
    /**
     * Passed into every tree item created by addTree.
     */
    private int from;


    public QuoiFilterView(Context context, int from) {
        super(context);
        mContext = context;
        this.from = from;
    }


    /**
     * Nothing is built when the tmp preference is empty or the "default" array is missing or
     * empty. tView then stays null, and save() removes the stored value.
     */
    public void loadTreeData() {
        String tmpCategories = PreferenceUtils.getString("tmp_filter_category_value", "", mContext);
        listEndChild = new ArrayList<>();

        if (!TextUtils.isEmpty(tmpCategories)) {
            categories = tmpCategories.split(",");
            String display = Utils.loadCommonJsonFile(mContext, "tree");
            System.out.println("Tree display:" + display);
            try {
                JSONObject responseObj = new JSONObject(display);
                if (responseObj.has("default")) {
                    JSONArray jArray = responseObj.getJSONArray("default");
                    if (jArray.length() > 0) {

                        TreeNode root = TreeNode.root();

                        for (int i = 0, length = jArray.length(); i < length; i++) {
                            addTree(root, jArray.getJSONObject(i));
                        }

                        // Pruning runs only after the whole tree is built, so every recorded
                        // parent already has all the children it will receive.
                        for (int i = listEndChild.size() - 1; i >= 0; i--) {
                            removeParent(listEndChild.get(i));
                        }

                        tView = new AndroidTreeView(mContext, root);
                        tView.setDefaultAnimation(true);
                        tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                        tView.setDefaultViewHolder(IconTreeItemHolder_Filter.class);
                        tView.setSelectionModeEnabled(true);
                        addView(tView.getView());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A node is selected when its parent is, or when its own id is listed. With categories "5",
     * node 5 and every node under it start selected. A node missing "children" makes get throw,
     * and the catch leaves that node out of the tree.
     */
    public void addTree(TreeNode parent1, JSONObject currentChild) {
        try {
            int category_id = currentChild.getInt("id");
            TreeNode subLevel = new TreeNode(new IconTreeItemHolder_Filter.IconTreeItem(category_id, currentChild.getString("name"), from));

            //DEFAULT SELECTED ITEM
            if (parent1.isSelected()) {
                subLevel.setSelected(true);

            } else {
                subLevel.setSelected(isSelected(String.valueOf(category_id)));
            }


            if (currentChild.get("children") instanceof JSONArray) {
                JSONArray resultData = currentChild.getJSONArray("children");
                // Both branches add the node, so a node with an empty children array is kept
                // whether or not it is selected.
                if (resultData.length() == 0 && subLevel.isSelected()) {
                    parent1.addChild(subLevel);
                } else {
                    parent1.addChild(subLevel);
                    for (int i = 0, length = resultData.length(); i < length; i++) {
                        JSONObject tempChild = resultData.getJSONObject(i);
                        addTree(subLevel, tempChild);
                    }
                }
            } else {
                if (subLevel.isSelected()) {
                    parent1.addChild(subLevel);
                } else {
                    // The parent, not the leaf, is recorded, so removeParent can climb from it.
                    listEndChild.add(parent1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes a childless node that has a parent, then repeats on that parent. With root→A→B and B
     * childless, B is deleted, then A if it has no children left. The root has no parent, so it is
     * never deleted.
     */
    private void removeParent(TreeNode child) {
        try {
            if (child.getChildren().size() == 0 && child.getParent() != null) {
                TreeNode parent = child.getParent();
                parent.deleteChild(child);
                child = parent;
                removeParent(child);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private boolean isSelected(String id) {
        if (categories != null) {
            List<String> list = new ArrayList<String>(Arrays.asList(categories));
            return list.contains(id);
        } else {
            return false;
        }
    }


    /**
     * The enabled flag is always copied. Ids are written as a comma-joined string only when the
     * flag is on, a tree exists and at least one node is selected; otherwise the stored value is
     * removed.
     */
    public void save() {
        boolean activation = PreferenceUtils.getBoolean("tmp_filter_category_enabled", false, mContext);
        PreferenceUtils.saveBoolean("filter_category_enabled", activation, mContext);
        if (tView != null && activation) {
            List<TreeNode> listSelected = tView.getSelected();
            StringBuilder categories = new StringBuilder();

            if (listSelected != null && listSelected.size() > 0) {
                int sizeListSelected = listSelected.size();
                try {
                    for (int i = 0; i < sizeListSelected; i++) {
                        IconTreeItemHolder_Filter.IconTreeItem item = (IconTreeItemHolder_Filter.IconTreeItem) listSelected.get(i).getValue();
                        categories.append(item.id);
                        if (i < sizeListSelected - 1) {
                            categories.append(",");
                        }
                    }
                    PreferenceUtils.saveString("filter_category_value", categories.toString(), mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                PreferenceUtils.remove("filter_category_value", mContext);
            }


        } else {
            PreferenceUtils.remove("filter_category_value", mContext);
        }
    }

}
