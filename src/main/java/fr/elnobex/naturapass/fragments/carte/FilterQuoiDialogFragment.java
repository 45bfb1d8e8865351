/*
 * Builds a checkable category tree from the bundled "tree" JSON and saves the checked category ids
 * as a comma-separated preference. onCreate loads the user's group ids first, because addTree,
 * through checkExisted, uses them to keep only categories that have no "groups" restriction or
 * that match one of the user's groups. Categories whose ids are in the saved preference start
 * checked, and a checked parent checks its whole subtree. Validating calls save, which reads the
 * tree's current selection back and rewrites the preference, while cancelling leaves the stored
 * filter as it was. The title and validate colours depend on the from value.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.jaldalia.widget.treeview.AndroidTreeView;
import fr.jaldalia.widget.treeview.TreeNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FilterQuoiDialogFragment extends BaseDialog implements View.OnClickListener {

    private LinearLayout content,llRoot;
    private RelativeLayout rlAnnuler,rlValider;
    private boolean isFilterQuoi = false;
    private TextView title;
    private int from;
    private ArrayList<Integer> listMesGroup;
    /**
     * categories stays null when no value is saved, and isSelected then reports every id as
     * unselected.
     */
    private String[] categories;
    private AndroidTreeView tView;

    public FilterQuoiDialogFragment(Context context, boolean  isFilterQuoi, int dialogTheme, int from) {
        super(context, dialogTheme);
        this.isFilterQuoi = isFilterQuoi;
        this.from = from;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_quoi_dialog_fragment);

        // This has to come before loadTreeData, because checkExisted looks up each category's
        // group ids in this list.
        listMesGroup = DataParseUtils.getIdofMyGroup();
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }

        llRoot = (LinearLayout) findViewById(R.id.root);
        content = (LinearLayout) findViewById(R.id.content);
        title = (TextView) findViewById(R.id.title);
        rlAnnuler = (RelativeLayout) findViewById(R.id.btn_annuler);
        rlValider = (RelativeLayout) findViewById(R.id.btn_valider);
        rlValider.setOnClickListener(this);
        rlAnnuler.setOnClickListener(this);

        // For example, a stored "3,12" splits to ["3", "12"]. An empty value leaves categories
        // null.
        String cateString = PreferenceUtils.getString("tmp_filter_category_value", "", mContext);
        if (!TextUtils.isEmpty(cateString)) {
            categories = cateString.split(",");
        }

        loadTreeData();
        // The cancel button always gets the live-map colour. The validate colour is changed only
        // for the chasse and group screens, and every other screen keeps the layout's default.
        rlAnnuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));

        // Title and button colours depend on the screen the dialog was opened from
        switch (from) {
            case NPConstants.FROM_CHASSE_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                rlValider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
                break;
            case NPConstants.FROM_GROUP_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                rlValider.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;
            case NPConstants.FROM_MAP:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
                break;
            case NPConstants.FROM_MUR:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.mur_actionbar_background));
                break;
            case NPConstants.FROM_MAP_LIVE:
                title.setTextColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
                break;
        }

        overrideFonts(llRoot);
        title.setTypeface(helevita_bold);
    }

    /**
     * Any parse failure, a missing "default" key or an empty array leaves tView null. Without a
     * tree, save removes the stored category value.
     */
    public void loadTreeData() {
        String jsonloader = Utils.loadCommonJsonFile(mContext, "tree");
        try {
            JSONObject object = new JSONObject(jsonloader);
            if (object.has("default")) {
                JSONArray categoresArray = object.getJSONArray("default");
                if (categoresArray.length() > 0) {
                    // Each top-level category is attached under this root, and addTree then
                    // recurses into the children.
                    TreeNode root = TreeNode.root();
                    int length = categoresArray.length();
                    for (int i = 0; i < length; i++) {
                        addTree(root, categoresArray.getJSONObject(i));
                    }

                    tView = new AndroidTreeView(mContext, root);
                    tView.setDefaultAnimation(true);
                    tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
                    tView.setDefaultViewHolder(IconTreeItemHolder.class);

                    // Selection mode is what lets save read the checked nodes back with
                    // getSelected.
                    tView.setSelectionModeEnabled(true);
                    content.addView(tView.getView());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * A category is dropped together with its whole subtree unless its "groups" value is not a
     * non-empty array, or checkExisted finds a match. For example, "groups": [] is kept, and
     * [{"id":5}] is kept only if 5 is in listMesGroup.
     */
    public void addTree(TreeNode root, JSONObject jsonObject) {
        try {
            int id = jsonObject.getInt("id");
            JSONArray myGroupArray = null;
            // get throws when "groups" is missing, and the catch below drops the category
            // silently. A non-array value counts as unrestricted.
            boolean hasMyGroup = jsonObject.get("groups") instanceof JSONArray;
            if (hasMyGroup) {
                myGroupArray = jsonObject.getJSONArray("groups");
                hasMyGroup = myGroupArray != null && myGroupArray.length() > 0;
            }

            boolean checkMyGroup = false;

            if (!hasMyGroup) {
                checkMyGroup = true;
            } else {
                if (checkExisted(myGroupArray)) {
                    checkMyGroup = true;
                }
            }

            if (checkMyGroup) {
                String name = jsonObject.getString("name");
                IconTreeItemHolder.IconTreeItem item = new IconTreeItemHolder.IconTreeItem(id, name, from);
                TreeNode child = new TreeNode(item);
                // When the parent is selected, the child is forced to selected as well. So storing
                // a parent id re-checks its whole subtree, even if the child ids were never
                // stored.
                if (root.isSelected()) {
                    child.setSelected(true);
                } else {
                    child.setSelected(isSelected(String.valueOf(id)));
                }
                root.addChild(child);
                // The child is already attached at this point. A missing "children" key therefore
                // throws into the catch, and the node stays in the tree as a leaf.
                JSONArray childrenArray = jsonObject.getJSONArray("children");
                if (childrenArray.length() > 0) {
                    int length = childrenArray.length();
                    for (int i = 0; i < length; i++) {
                        addTree(child, childrenArray.getJSONObject(i));
                    }
                }
            }
        } catch (Exception igl) {
        }
    }

    /**
     * Returns true on the first group id the user belongs to. Entries that are not objects or that
     * lack an "id" are logged and skipped.
     */
    public boolean checkExisted(JSONArray myGroupArray) {
        if (myGroupArray != null) {
            int length = myGroupArray.length();
            for (int i = 0; i < length; i++) {
                try {
                    JSONObject object = myGroupArray.getJSONObject(i);
                    int id = object.getInt("id");
                    if (listMesGroup.contains(id)) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Compares whole strings, so "12" does not match "1" or "123".
     */
    private boolean isSelected(String categoryId) {
        if (categories != null) {
            List<String> alist = new ArrayList<String>(Arrays.asList(categories));
            return alist.contains(categoryId);
        }
        return false;
    }

    /**
     * The enabled flag is cleared first and set back to true only after the ids are built. For
     * example, selected ids 3 and 12 store "3,12". If nothing is selected, the value is removed
     * and the flag stays false. If building fails, the flag stays false but the old value is kept.
     */
    public void save() {
        PreferenceUtils.saveBoolean("tmp_filter_category_enabled", false, mContext);
        if (tView != null) {
            List<TreeNode> selectedNodes = tView.getSelected();
            StringBuilder stringBuilder = new StringBuilder();
            if (selectedNodes != null && selectedNodes.size() > 0) {
                int size = selectedNodes.size();
                try {
                    for (int i = 0; i < size; i++) {
                        // A selected node holding any value other than an IconTreeItem throws
                        // ClassCastException, and the catch below handles it, so nothing is
                        // stored.
                        stringBuilder.append(((IconTreeItemHolder.IconTreeItem) selectedNodes.get(i).getValue()).id);
                        if (i < size - 1) {
                            stringBuilder.append(",");
                        }
                    }

                    PreferenceUtils.saveBoolean("tmp_filter_category_enabled", true, mContext);
                    PreferenceUtils.saveString("tmp_filter_category_value", stringBuilder.toString(), mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                PreferenceUtils.remove("tmp_filter_category_value",mContext);
            }
        } else {
            PreferenceUtils.remove("tmp_filter_category_value",mContext);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_annuler:
                dismiss();
                break;
            // Validation saves before it closes the dialog. Cancel closes it without touching the
            // stored preferences.
            case R.id.btn_valider:
                save();
                dismiss();
                break;
        }
    }
}
