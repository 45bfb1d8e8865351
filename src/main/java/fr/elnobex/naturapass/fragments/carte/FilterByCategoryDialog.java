/*
 * Shows a dialog where the user turns a category filter on or off for one of several map screens
 * and picks categories from a tree built from the bundled JSON file "tree". onCreate reads the
 * enabled flag from the preference key for the calling screen and shows only that screen's switch.
 * When the flag is on, it also loads the saved category ids, and then loadData builds the tree
 * through the recursive addTree. Validating joins the selected ids into a comma-separated string,
 * saves the flag and passes the string to the listener; cancel and close pass false with null.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.Logger;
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

public class FilterByCategoryDialog extends BaseDialog implements View.OnClickListener {

	/**
	 * Receives the result on every path that closes the dialog through onClick.
	 */
	private MapFilterCategoryListener listener;
	private AndroidTreeView tView;
	private LinearLayout content_tree;
	/**
	 * Saved ids split from the "filter_category_value" preference, or null when the filter is off
	 * or nothing was saved. isSelected reads it while addTree runs, so it must be filled before
	 * loadData.
	 */
	private String[] categories;
	private RelativeLayout valider_layout, annuler_layout;
	private TextView valider_bottom_tv, annuler_bottom_tv, title_dialog;
	private RelativeLayout rlClose;
	private SwitchButton mFilter, mLiveFilter, mGroupFilter, mChassesFilter;
	/**
	 * Kept in step with the visible switch by onCheckedChangeListener, and written to preferences
	 * only on validate.
	 */
	private boolean isFilter = false;
	/**
	 * Chooses the preference key, the title colour and which switch is shown; it is also stored in
	 * every IconTreeItem.
	 */
	private int from = NPConstants.FROM_MAP;
	private RelativeLayout llTitle,llRoot;
	/**
	 * One listener is shared by all four switches; only one switch is visible, so only that one
	 * changes this state.
	 */
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			isFilter = isChecked;
			content_tree.setVisibility(isChecked ? View.VISIBLE : View.GONE);
		}
	};
	private Context context;
	private ArrayList<String> categorieIds = new ArrayList<>();
	public FilterByCategoryDialog(Context mContext, MapFilterCategoryListener listener, int from) {
		super(mContext);
		this.listener = listener;
		this.context= mContext;
		this.from = from;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filter_category_dialog);
		llRoot = (RelativeLayout) findViewById(R.id.root);
		valider_layout = (RelativeLayout) findViewById(R.id.valider_layout);
		annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
		valider_bottom_tv = (TextView) findViewById(R.id.valider_bottom_tv);
		annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);
		title_dialog = (TextView) findViewById(R.id.title_dialog);
		rlClose = (RelativeLayout) findViewById(R.id.close);
		content_tree = (LinearLayout) findViewById(R.id.content_tree);
		mFilter = (SwitchButton) findViewById(R.id.filter_switch);
		mLiveFilter = (SwitchButton) findViewById(R.id.live_filter_switch);
		mGroupFilter = (SwitchButton) findViewById(R.id.group_filter_switch);
		mChassesFilter = (SwitchButton) findViewById(R.id.chasses_filter_switch);
		llTitle = (RelativeLayout) findViewById(R.id.top);

		// The default branch comes first but still runs only for values no case matches.
		// FROM_MAP_LIVE and FROM_CHASSE_MAP read the same hunt key, so they share one flag.
		switch (from) {
			default:
				isFilter = PreferenceUtils.getBoolean("filter_category_enabled", false, mContext);
				llTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_actionbar));
				mFilter.setChecked(isFilter);
				mLiveFilter.setVisibility(View.GONE);
				mFilter.setVisibility(View.VISIBLE);
				mGroupFilter.setVisibility(View.GONE);
				mChassesFilter.setVisibility(View.GONE);
				break;
			case NPConstants.FROM_GROUP_MAP:
				isFilter = PreferenceUtils.getBoolean("filter_category_group_enabled", false, mContext);
				llTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
				mGroupFilter.setChecked(isFilter);
				mLiveFilter.setVisibility(View.GONE);
				mFilter.setVisibility(View.GONE);
				mGroupFilter.setVisibility(View.VISIBLE);
				mChassesFilter.setVisibility(View.GONE);
				break;
			case NPConstants.FROM_MAP_LIVE:
				isFilter = PreferenceUtils.getBoolean("filter_category_hunt_enabled", false, mContext);
				llTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.map_live_actionbar));
				mLiveFilter.setChecked(isFilter);
				mLiveFilter.setVisibility(View.VISIBLE);
				mFilter.setVisibility(View.GONE);
				mGroupFilter.setVisibility(View.GONE);
				mChassesFilter.setVisibility(View.GONE);
				break;
			case NPConstants.FROM_CHASSE_MAP:
				isFilter = PreferenceUtils.getBoolean("filter_category_hunt_enabled", false, mContext);
				llTitle.setBackgroundColor(ContextCompat.getColor(mContext, R.color.chasse_actionbar));
				mChassesFilter.setChecked(isFilter);
				mLiveFilter.setVisibility(View.GONE);
				mFilter.setVisibility(View.GONE);
				mGroupFilter.setVisibility(View.GONE);
				mChassesFilter.setVisibility(View.VISIBLE);
				break;
		}

		content_tree.setVisibility(isFilter ? View.VISIBLE : View.GONE);
		// le treeview
		if (isFilter) {
			String saveFilters = PreferenceUtils.getString("filter_category_value", "", mContext);
			if (!TextUtils.isEmpty(saveFilters)) {
				categories = saveFilters.split(",");
			}
		}
		rlClose.setOnClickListener(this);
		annuler_layout.setOnClickListener(this);
		valider_layout.setOnClickListener(this);
		mFilter.setOnCheckedChangeListener(onCheckedChangeListener);
		mLiveFilter.setOnCheckedChangeListener(onCheckedChangeListener);
		mGroupFilter.setOnCheckedChangeListener(onCheckedChangeListener);
		mChassesFilter.setOnCheckedChangeListener(onCheckedChangeListener);
		overrideFonts(llRoot);

		annuler_bottom_tv.setTypeface(helevita_bold);
		valider_bottom_tv.setTypeface(helevita_bold);
		title_dialog.setTypeface(helevita_bold);

		// Must run after categories is set, because addTree uses it to preselect nodes.
		loadData();
		setSizeforDialog(95, 80);

	}

	/**
	 * Builds the tree only when the JSON has a non-empty "default" array. On any parse failure the
	 * error is logged, tView stays null and the container stays empty.
	 */
	private void loadData() {
		String json = Utils.loadCommonJsonFile(context, "tree");
		try {
			JSONObject jsonObject = new JSONObject(json);
			if (jsonObject.has("default")) {
				JSONArray array = jsonObject.getJSONArray("default");
				if (array.length() > 0) {
					final TreeNode root = TreeNode.root();
					for (int i = 0, length = array.length(); i < length; i++) {
						JSONObject item = array.getJSONObject(i);
						addTree(root, item);
					}
					tView = new AndroidTreeView(mContext, root);
					tView.setDefaultAnimation(true);
					tView.setDefaultContainerStyle(R.style.TreeNodeStyleCustom);
					tView.setDefaultViewHolder(IconTreeItemHolder.class);
					// Selection mode is what lets onClick collect the checked nodes later through
					// getSelected.
					tView.setSelectionModeEnabled(true);
					content_tree.addView(tView.getView());
				}
			}
		} catch (Exception e) {
			Logger.e(getClass().getName(), "", e);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.annuler_layout:
			case R.id.close:
				dismiss();
				// Cancel leaves the preferences as they were, so switch changes made in the dialog
				// are dropped.
				listener.isFilterData(false, null);
				break;
			case R.id.valider_layout:
				// tView is only set when the "tree" file has a non-empty "default" array;
				// otherwise no nodes are read.
				List<TreeNode> nodes = tView != null ? tView.getSelected() : null;
				StringBuilder stringBuilder = new StringBuilder();

				// Selected node ids are joined with commas; for example, nodes with ids 5 and 9
				// give "5,9".
				if (nodes != null && nodes.size() > 0) {
					int size = nodes.size();
					for (int i = 0; i < size; i++) {
						try {
							TreeNode treeNode = nodes.get(i);
							int id = ((IconTreeItemHolder.IconTreeItem) treeNode.getValue()).id;
							stringBuilder.append(id);
							if (i < size - 1)
								stringBuilder.append(",");
						} catch (Exception e) {
							e.printStackTrace();
							break;
						}
					}
				}

				if (categorieIds.size() > 0) {
					int categorySize = categorieIds.size();
					for (int index = 0; index < categorySize; index++) {
						stringBuilder.append(categorieIds.get(index));
						if (index < categorySize - 1)
							stringBuilder.append(",");
					}
				}

				// Writes to the same key that onCreate read for this screen, so the next opening
				// shows this state.
				switch (from) {
					case NPConstants.FROM_GROUP_MAP:
						PreferenceUtils.saveBoolean("filter_category_group_enabled", isFilter,
								mContext);
						break;
					case NPConstants.FROM_MAP_LIVE:
					case NPConstants.FROM_CHASSE_MAP:
						PreferenceUtils.saveBoolean("filter_category_hunt_enabled", isFilter,
								mContext);
						break;
					default:
						PreferenceUtils.saveBoolean("filter_category_enabled", isFilter, mContext);
						break;
				}
				// True means the user validated, not that the switch is on; the switch state
				// reaches callers only through the preference saved above.
				listener.isFilterData(true, stringBuilder.toString());

				dismiss();
				break;
		}
	}

	/**
	 * Walks up the tree while each parent is selected and returns the id of the topmost node in
	 * that unbroken selected chain. For example, child 7 under selected node 3, whose own parent
	 * is unselected, gives "3".
	 */
	public String getCategories(TreeNode treeNode) {
		String categories = "";
		TreeNode node = treeNode.getParent();
		if (node.isSelected()) {
			categories = getCategories(node);
		} else {
			categories = String.valueOf(((IconTreeItemHolder.IconTreeItem) treeNode.getValue()).id);
		}
		return categories;
	}

	/**
	 * Creates the node first and selects it if its parent is selected or its id was saved, so a
	 * selected parent selects its whole subtree. The node is added before "children" is read, so
	 * an item without "children" still appears as a leaf; the resulting exception is swallowed. An
	 * item without "id" or "name" is skipped entirely.
	 */
	public void addTree(TreeNode root, JSONObject item) {
		try {
			int id = item.getInt("id");
			TreeNode tNode = new TreeNode(new IconTreeItemHolder.IconTreeItem(id, item.getString("name"), from));
			if (root.isSelected()) {
				tNode.setSelected(true);
			} else {
				tNode.setSelected(isSelected(String.valueOf(id)));
			}
			root.addChild(tNode);
			JSONArray children = item.getJSONArray("children");
			if (children.length() > 0) {
				for (int j = 0, childrenLength = children.length(); j < childrenLength; j++) {
					addTree(tNode, children.getJSONObject(j));
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Uses exact string matching, so "12" does not match a saved "1". Returns false when nothing
	 * was saved.
	 */
	private boolean isSelected(String categorySearch) {
		if (categories != null) {
			List<String> list = new ArrayList<String>(Arrays.asList(categories));
			return list.contains(categorySearch);
		}
		return false;
	}

	/**
	 * categoryIds is a comma-separated id string on validate and null on cancel or close.
	 */
	public interface MapFilterCategoryListener {
		public void isFilterData(boolean isFilter, String categoryIds);
	}
}
