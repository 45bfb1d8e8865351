/*
 * Shows a dialog that lets the user pick one person, hunt or group to add to a map filter,
 * depending on the type given at construction (1, 2 or 3). On open it loads a base list. Hunts and
 * groups come from the local databases. For people opened from a group or hunt, it loads that
 * group's or hunt's subscribers from the web service; a free user search instead waits for a typed
 * keyword of at least two characters. Except in the free user search, typing narrows that base
 * list locally through the adapter's accent-insensitive filter, while the search key or button
 * queries again. Tapping a row appends "id_title" to a comma-separated preference for that type
 * and closes the dialog.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FilterSearchDialogFragment extends BaseDialog {

	private String TAG = this.getClass().getName();

	private View root;
	private EditText etSearch;
	private TextView no_data, title;
	/**
	 * Rows currently shown; the adapter reads it directly and the item-click handler indexes it by
	 * position, so it must stay in step with the adapter's count.
	 */
	private ArrayList<SearchResult> results;
	/**
	 * Last full list loaded from a database or the web service; local filtering always starts from
	 * it, so clearing the text restores it.
	 */
	private ArrayList<SearchResult> oldResults;
	private ExpandableHeightListView listview;
	private SearchAdapter adapter;
	private RelativeLayout rl_search_button;
	private RelativeLayout btn_annuler;

	/**
	 * Selects the kind of item: 1 people, 2 hunts from HuntDB, 3 groups from GroupDB; any other
	 * value leaves the title unset and loads nothing.
	 */
	private int type;
	/**
	 * Where the dialog was opened from; NPConstants.FROM_GROUP and FROM_CHASSE turn the people
	 * search into the subscriber list of the group or hunt given by id.
	 */
	private int from;
	private int id;

    private HuntDB huntDB;
    private GroupDB groupDB;

	public FilterSearchDialogFragment(Context context, int type, int theme, int from, int id) {
		super(context, theme);
		this.type = type;
		this.from = from;
		this.id = id;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.filter_search_dialog_fragment);

		// A transparent window background leaves only the layout's own drawn area visible.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().setStatusBarColor(Color.TRANSPARENT);
		}

		groupDB = GroupDB.getInstance();
		huntDB = HuntDB.getInstance();

		oldResults = new ArrayList<>();

		root = findViewById(R.id.root);
		btn_annuler = (RelativeLayout) findViewById(R.id.btn_annuler);
		no_data = (TextView) findViewById(R.id.no_data);
		listview = (ExpandableHeightListView) findViewById(R.id.lst_result);

		title = (TextView) findViewById(R.id.title);
		etSearch = (EditText) findViewById(R.id.search_text);
		rl_search_button = (RelativeLayout) findViewById(R.id.search_button);

		listview.setVisibility(View.VISIBLE);
		no_data.setVisibility(View.GONE);

		btn_annuler.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is handled; a keyword shorter than two
				// characters, e.g. "a", shows a toast and returns false, so the event is not
				// consumed.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String keyword = etSearch.getText().toString().trim();
					if (keyword.length() < 2) {
						Toast.makeText(mContext, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
						return false;
					}

					// People go to the server only in a free search; subscriber lists were fully
					// loaded in onCreate and are narrowed by typing instead.
					switch (type) {
						case 1:
							if (from != NPConstants.FROM_GROUP && from != NPConstants.FROM_CHASSE) {
								callUserSearch(keyword);
							}
							break;
						case 2:
							callAgendaSearch(keyword);
							break;
						case 3:
							callGroupSearch(keyword);
							break;
					}
					return true;
				}
				return false;
			}
		});

		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every change with no length check; the filter works on oldResults, so
				// deleting all text brings back the full base list.
				String keyword = etSearch.getText().toString().trim();

				switch (type) {
					case 1:
						if (from == NPConstants.FROM_CHASSE || from == NPConstants.FROM_GROUP) {
							adapter.getFilter().filter(keyword);
						}
						break;

					case 2:
					case 3:
						adapter.getFilter().filter(keyword);
						break;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		rl_search_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyword = etSearch.getText().toString().trim();
				if (keyword.length() < 2) {
					Toast.makeText(mContext, R.string.search_input_min_letter, Toast.LENGTH_SHORT).show();
				} else {
					switch (type) {
						case 1:
							if (from != NPConstants.FROM_GROUP && from != NPConstants.FROM_CHASSE) {
								callUserSearch(keyword);
							}
							break;
						case 2:
							callAgendaSearch(keyword);
							break;
						case 3:
							callGroupSearch(keyword);
							break;
					}
				}
			}
		});

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SearchResult result = results.get(position);
				if (result == null) {
					return;
				}

				// Entries are stored as "id_title"; e.g. a group with id 12 named Battue gives
				// "12_Battue".
				String result_format = result.id + "_" + result.title;

				switch (type) {
					case 1:
						// The preference holds a comma-joined list; an entry already present,
						// compared exactly after splitting, is not added again, otherwise it is
						// appended, e.g. "12_Battue" plus "7_Nord" becomes "12_Battue,7_Nord".
						String tmp_person = PreferenceUtils.getString("tmp_person_filter_value", null, mContext);
						if (!TextUtils.isEmpty(tmp_person)) {
							String[] filterValues = tmp_person.split(",");
							if (!isItemInList(filterValues, result_format)) {

								PreferenceUtils.saveString("tmp_person_filter_value", tmp_person + "," + result_format, mContext);
							}
						} else {
							PreferenceUtils.saveString("tmp_person_filter_value", result_format, mContext);
						}
						dismiss();
						break;
					case 2:
						String tmp_hunt = PreferenceUtils.getString("tmp_hunt_filter_value", null, mContext);
						if (!TextUtils.isEmpty(tmp_hunt)) {
							String[] huntFilterValues = tmp_hunt.split(",");

							if (!isItemInList(huntFilterValues, result_format)) {
								PreferenceUtils.saveString("tmp_hunt_filter_value", tmp_hunt + "," + result_format, mContext);
							}
						} else {
							PreferenceUtils.saveString("tmp_hunt_filter_value", result_format, mContext);
						}
						dismiss();
						break;
					case 3:
						String tmp_group = PreferenceUtils.getString("tmp_group_filter_value", null, mContext);
						if (!TextUtils.isEmpty(tmp_group)) {
							String[] groupFilterValues = tmp_group.split(",");

							if (!isItemInList(groupFilterValues, result_format)) {
								PreferenceUtils.saveString("tmp_group_filter_value", tmp_group + "," + result_format, mContext);
							}
						} else {
							PreferenceUtils.saveString("tmp_group_filter_value", result_format, mContext);
						}

						dismiss();
						break;
				}
			}
		});

		// The list and adapter are created after the listeners but before the initial load below,
		// since every load method writes into results and notifies the adapter.
		results = new ArrayList<>();
		adapter = new SearchAdapter();
		listview.setAdapter(adapter);
		overrideFonts(root);
		title.setTypeface(roboto_bold_condensed);

		btn_annuler.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
		rl_search_button.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));

		// Initial load with an empty keyword: the database lookups receive "", and callUserSearch
		// ignores "" unless the dialog was opened from a group or hunt.
		switch (type) {
			case 1:
				title.setText(R.string.txt_map_filter_search_title);
				if (from == NPConstants.FROM_GROUP || from == NPConstants.FROM_CHASSE) {
					callUserSearch("");
				}
				break;
			case 2:
				title.setText(R.string.tous_search_hint);
				callAgendaSearch("");
				break;
			case 3:
				title.setText(R.string.tous_groupe_search_hint);
				callGroupSearch("");
				break;
		}
	}

	/**
	 * Exact string match against the split entries; a null array counts as not found.
	 */
	private boolean isItemInList(String[] filterValues, String result_format) {
		if (filterValues != null) {
			List<String> list = Arrays.asList(filterValues);
			return list.contains(result_format);
		}
		return false;
	}

	/**
	 * An empty keyword proceeds only for subscriber lists, whose URL does not use it; without a
	 * connection a toast is shown and nothing loads.
	 */
	public void callUserSearch(String mKeyword) {
		Logger.i(TAG, "callUserSearch: " + mKeyword);
		if ((!TextUtils.isEmpty(mKeyword)) || from == NPConstants.FROM_CHASSE || from == NPConstants.FROM_GROUP) {
			if (InternetConnection.isConnected(mContext)) {
				new SearchData(mKeyword).execute();
			} else {
				showToastNoNetwork();
			}
		}
	}

	public void callGroupSearch(String mKeyword) {
		Logger.i(TAG, "callGroupSearch: " + mKeyword);
		// Synchronous local lookup; a non-empty result replaces both the shown rows and the base
		// list used by the typing filter.
		ArrayList<MesGroupItem> groups = groupDB.get(mKeyword);

		ArrayList<SearchResult> tempSearchUserList = new ArrayList<>();
		if (groups != null && groups.size() > 0) {

			for (int i = 0; i < groups.size(); i++) {
				MesGroupItem group = groups.get(i);
				SearchResult result = new SearchResult(group.getGroupID() + "", group.getGroupName());
				tempSearchUserList.add(result);
			}

			results.clear();
			results.addAll(tempSearchUserList);
			adapter.notifyDataSetChanged();

			listview.setVisibility(View.VISIBLE);
			no_data.setVisibility(View.GONE);
			oldResults.clear();
			oldResults.addAll(results);
		} else {
			listview.setVisibility(View.GONE);
			no_data.setVisibility(View.VISIBLE);
		}
	}

	public void callAgendaSearch(String mKeyword) {
		Logger.i(TAG, "callAgendaSearch: " + mKeyword);
		// Same flow as callGroupSearch, reading hunts from HuntDB and using the lounge id and
		// name.
		ArrayList<MesLounges> mesLounges = huntDB.get(mKeyword);

		ArrayList<SearchResult> tempSearchUserList = new ArrayList<>();
		if (mesLounges != null && mesLounges.size() > 0) {
			for (int i = 0; i < mesLounges.size(); i++) {
				MesLounges lounge = mesLounges.get(i);
				SearchResult result = new SearchResult(lounge.getLoungeId() + "", lounge.getLoungeName());
				tempSearchUserList.add(result);
			}

			results.clear();
			results.addAll(tempSearchUserList);
			adapter.notifyDataSetChanged();

			listview.setVisibility(View.VISIBLE);
			no_data.setVisibility(View.GONE);
			oldResults.clear();
			oldResults.addAll(results);
		} else {
			listview.setVisibility(View.GONE);
			no_data.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * One row: the id as a string and the display title, joined with an underscore when stored as
	 * a filter entry.
	 */
	class SearchResult {
		public String id;
		public String title;

		public SearchResult(String id, String title) {
			this.id = id;
			this.title = title;
		}
	}

	/**
	 * Holds no data of its own: it reads the outer results list for display and filters against
	 * oldResults.
	 */
	public class SearchAdapter extends BaseAdapter implements Filterable {

		private LayoutInflater inflater;

		public SearchAdapter() {
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int location) {
			// Returns the position itself rather than the row; code needing the row reads results
			// directly.
			return location;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds the search key from the lowercased constraint: accents and other non-ASCII
		 * characters go first, then the rest is cleaned and trimmed; input made only of non-ASCII
		 * characters, such as Cyrillic text, leaves an empty key, which every title contains.
		 */
		private String getStandardKey(String key) {
			String _key = getNormalizerString(key);
			// The typed key loses every character that is not printable ASCII or whitespace.
			// Punctuation is kept, as in titles, so "jean-p" matches "Jean-Paul".
			String new_key = _key.replaceAll("[^\\p{Print}\\s]", "");
			if (StringUtils.isEmpty(new_key))
				return "";
			return new_key.trim();

		}

		// Strips accents and any other non-ASCII characters
		private String getNormalizerString(String source) {
			return Normalizer.normalize(source, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
		}

		@Override
		public Filter getFilter() {
			// A new Filter is built on each call, and the text watcher calls this on every change;
			// the framework's Filter runs performFiltering off the UI thread and publishResults on
			// it.
			Filter filter = new Filter() {
				@Override
				protected void publishResults(final CharSequence constraint, final FilterResults results) {

					if (FilterSearchDialogFragment.this.results == null) {
						FilterSearchDialogFragment.this.results = new ArrayList<SearchResult>();
					}

					// results is cleared before copying, so it never shares identity with
					// oldResults even when the values are that list.
					FilterSearchDialogFragment.this.results.clear();

					final List<Object> result = (List<Object>) results.values;

					if (result != null) {
						for (Object object : result) {
							FilterSearchDialogFragment.this.results.add((SearchResult) object);
						}
						notifyDataSetChanged();

					}
				}

				@Override
				protected FilterResults performFiltering(final CharSequence constraint) {
					final FilterResults results = new FilterResults();
					// Empty text returns the base list itself as the values, which publishResults
					// then copies into results.
					if (constraint.length() == 0) {
						results.values = FilterSearchDialogFragment.this.oldResults;
						results.count = FilterSearchDialogFragment.this.oldResults.size();
						return results;
					}

					final List<SearchResult> temp = new ArrayList<SearchResult>();
					// Both sides are lowercased with the default locale and stripped of accents,
					// so "Élo" becomes "elo" and matches the title "Chez Éloïse", normalized to
					// "chez eloise".
					String key = getStandardKey(constraint.toString().toLowerCase(Locale.getDefault()));
					for (int i = 0; i < FilterSearchDialogFragment.this.oldResults.size(); i++) {
						SearchResult det = FilterSearchDialogFragment.this.oldResults.get(i);
						String value = getNormalizerString(det.title.toLowerCase(Locale.getDefault()));
						if (value.contains(key))
							temp.add(det);
					}
					results.values = temp;
					results.count = temp.size();
					return results;
				}
			};
			return filter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only a fresh view is inflated and has its children looked up, once; recycled views
			// get their holder back from the tag.
			SearchResult itemSearch = results.get(position);
			if (itemSearch != null) {
				ItemViewHolder iHolder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.map_search_list_item, parent, false);

					iHolder = new ItemViewHolder();
					iHolder.title = (TextView) convertView.findViewById(R.id.text);
					iHolder.line1 = convertView.findViewById(R.id.line1);
					convertView.setTag(iHolder);

				} else {
					iHolder = (ItemViewHolder) convertView.getTag();
				}
				iHolder.title.setTypeface(helevita_regular);
				iHolder.title.setText(itemSearch.title);
				// The separator under a row is hidden only for the last row.
				iHolder.line1.setVisibility(position == results.size() - 1 ? View.GONE : View.VISIBLE);
			}
			return convertView;
		}

		class ItemViewHolder {
			TextView title;
			private View line1;
		}
	}

	/**
	 * Loads people from the web service. A new task is created per search; it shows a progress
	 * dialog while running and replaces the shown rows and the base list when done.
	 */
	private class SearchData extends AsyncTask<Void, Void, ArrayList<SearchResult>> {

		private ArrayList<SearchResult> tempSearchUserList;
		private JSONObject jsonObj;
		private String mKeyword;

		public SearchData(String mKeyword) {
			this.mKeyword = mKeyword;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			tempSearchUserList = new ArrayList<>();
			showProgressDialog(true);

		}

		@Override
		protected ArrayList<SearchResult> doInBackground(Void... params) {

			// Subscribers of the group (101) or hunt (102), otherwise a user search
			String mURL = from == NPConstants.FROM_GROUP ? "groups/" + id + "/subscribers" : from == NPConstants.FROM_CHASSE ? "lounges/" + id + "/subscribers"
					: mContext.getString(R.string.users_url) + "/"
					+ mContext.getString(R.string.search_user_url) + "q=" + Uri.encode(mKeyword);
			try {
				// Only HTTP 200 is parsed. The body is read either as a "users" array of objects
				// with id and fullname, or as a "subscribers" array whose entries wrap such an
				// object under "user"; entries without "user" are skipped.
				WebResponse response = BaseWebService.getInstance().get(mURL);
				if (response.code == 200) {
					jsonObj = new JSONObject(response.content);
					if (jsonObj != null) {
						if (jsonObj.has("users")) {
							JSONArray array = new JSONArray(jsonObj.getString("users"));
							for (int i = 0; i < array.length(); i++) {
								String user_id = array.getJSONObject(i).getString("id");
								String user_fullname = array.getJSONObject(i).getString("fullname");
								tempSearchUserList.add(new SearchResult(user_id, user_fullname));
							}

						} else if (jsonObj.has("subscribers")) {
							JSONArray array = new JSONArray(jsonObj.getString("subscribers"));
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.getJSONObject(i);

								if (object.has("user")) {
									JSONObject user = object.getJSONObject("user");
									String user_id = user.getString("id");
									String user_fullname = user.getString("fullname");
									tempSearchUserList.add(new SearchResult(user_id, user_fullname));
								}
							}
						}
					}
				}

			} catch (Exception e) {
				// Any failure, network or JSON, is only logged; rows parsed before it are still
				// returned, so a partial list can be shown.
				Logger.e(TAG, "Exception", e);
			}
			return tempSearchUserList;

		}

		@Override
		protected void onPostExecute(ArrayList<SearchResult> number) {
			super.onPostExecute(number);
			showProgressDialog(false);
			// The base list is cleared first, so after an empty or failed load typing in
			// subscriber mode has nothing to filter; earlier rows stay in results but the list is
			// hidden.
			oldResults.clear();
			if (number != null && number.size() > 0) {
				FilterSearchDialogFragment.this.results.clear();
				FilterSearchDialogFragment.this.results.addAll(number);
				adapter.notifyDataSetChanged();
				listview.setVisibility(View.VISIBLE);
				no_data.setVisibility(View.GONE);

				oldResults.addAll(number);
			} else {
				listview.setVisibility(View.GONE);
				no_data.setVisibility(View.VISIBLE);
			}
		}

	}

}
