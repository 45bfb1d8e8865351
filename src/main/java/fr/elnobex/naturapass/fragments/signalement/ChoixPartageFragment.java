/*
 * A screen for choosing who a publication is shared with. The user sets a share level of 0, 1 or 3
 * with two toggle rows, ticks groups, hunts and federation receivers in a sectioned list, and adds
 * individual users found by a web search. onCreate restores the publication, the favorite and the
 * origin code, and onCreateView seeds every selection from the publication, else the favorite,
 * else saved preferences. It then starts a background task that fills listData. When the user
 * confirms, saveData writes the picks back into preferences and into whichever object exists.
 * onClick then queues a new post, flags a changed favorite, or runs an update task. User search
 * chains PlacesTask (HTTP fetch) into ParserTask (JSON parse), which feeds the autocomplete. Each
 * picked user is kept in listPerson as an "id_name" string.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Item;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.bean.ShareUser;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.UpdatePublicationDoInBackground;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;
import fr.jaldalia.widget.PlaceAutoCompleteTextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All clicks on its own rows and buttons go through the single onClick switch, which tells them
 * apart by view id.
 */
public class ChoixPartageFragment extends BaseFragment implements
		View.OnClickListener {

	private final String TAG = getClass().getName();
	private RelativeLayout btnBack, btnCancel;
	private Publications publication;
	private PublicationFavorite publicationFavorite;
	private RelativeLayout amisView, membresView;
	private ImageView checkbox1, checkbox2, checkbox3;
	private RelativeLayout btnSuivant;
	private GroupListAdapater adapater;
	private ExpandableHeightListView listview;
	/**
	 * Holds SectionItem headers (item type 0) mixed with GroupHunt rows (item type 1), in display
	 * order. The group adapter reads it, runPostExecute replaces its contents, and saveData reads
	 * the isSelected flags from it.
	 */
	private ArrayList<Item> listData = new ArrayList<Item>();
	/**
	 * These ids mark which group and hunt rows start out ticked, and they are compared as strings.
	 * When null, no row of that kind is preselected.
	 */
	private String[] groupIds, huntIds;
	/**
	 * Origin code passed to showAlertPublication when the user cancels. It defaults to FROM_MUR
	 * when neither the arguments nor the saved state supply it.
	 */
	private int from = NPConstants.FROM_MUR;
	private HuntDB huntDB;
	private GroupDB groupDB;
	private RelativeLayout group_layout;

	/**
	 * These codes go into GroupHunt.type. saveData sends each code to a different output list:
	 * groups, hunts or federation receivers.
	 */
	private final int TYPE_GROUP = 0;
	private final int TYPE_CHASSES = 1;
	private final int TYPE_FEDERATION = 2;
	private TextView txt_btn_suivant;

	// --------------- Other People----------------------------
	private RelativeLayout people_content, other_people_layout;
	private PlaceAutoCompleteTextView search_editext;
	private RelativeLayout cancel, next;
	private ImageView imgsearch;
	/**
	 * Mirrors checkbox3 and the visibility of people_content. The people row toggle and the remove
	 * button in SearchAdapter keep the three in step.
	 */
	private boolean peopleSelected = false;
	private SearchAdapter personAdapter;
	private ExpandableHeightListView lst_person;
	/**
	 * Each entry is "id_name", for example "42_Ann Smith". Readers split at the first underscore,
	 * so the name part may itself contain underscores.
	 */
	private ArrayList<String> listPerson;
	private TextView tv_next, tv_cancel, pub_un_msg;

	/**
	 * The keys "post", "from" and "favorite" must match those read in onCreate. Either parcelable
	 * may be null, and that choice selects the mode: edit a publication, edit a favorite, or a new
	 * post when both are null.
	 */
	public static ChoixPartageFragment getInstance(Publications published,
			PublicationFavorite favorite, int from) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("post", published);
		bundle.putInt("from", from);
		bundle.putParcelable("favorite", favorite);
		ChoixPartageFragment fragment = new ChoixPartageFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state wins over the arguments. onSaveInstanceState stores the current objects,
		// which onClick may have changed (for example their share level), so those changes survive
		// recreation.
		if (savedInstanceState != null) {
			publication = savedInstanceState.getParcelable("post");
			from = savedInstanceState.getInt("from", NPConstants.FROM_MUR);
			publicationFavorite = savedInstanceState.getParcelable("favorite");
		} else {
			publication = getArguments() != null ? (Publications) getArguments()
					.getParcelable("post") : null;
			from = getArguments() != null ? getArguments().getInt("from", NPConstants.FROM_MUR)
					: NPConstants.FROM_MUR;

			publicationFavorite = getArguments() != null ? (PublicationFavorite) getArguments()
					.getParcelable("favorite") : null;
		}

		// The database singletons are kept for the background task, which reads the group and hunt
		// tables.
		groupDB = GroupDB.getInstance();
		huntDB = HuntDB.getInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("post", publication);
		outState.putInt("from", from);
		outState.putParcelable("favorite", publicationFavorite);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.choix_partage, container, false);

		btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
		btnCancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
		pub_un_msg = (TextView) view.findViewById(R.id.pub_un_msg);
		checkbox1 = (ImageView) view.findViewById(R.id.checkbox1);
		checkbox2 = (ImageView) view.findViewById(R.id.checkbox2);
		checkbox3 = (ImageView) view.findViewById(R.id.checkbox3);

		group_layout = (RelativeLayout) view.findViewById(R.id.group_layout);
		group_layout.setVisibility(View.GONE);

		amisView = (RelativeLayout) view.findViewById(R.id.amis_layout);
		membresView = (RelativeLayout) view.findViewById(R.id.natura_layout);
		btnSuivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);
		listview = (ExpandableHeightListView) view
				.findViewById(R.id.listGroup);
		txt_btn_suivant = (TextView) view.findViewById(R.id.txt_btn_suivant);

		other_people_layout = (RelativeLayout) view
				.findViewById(R.id.other_people_layout);
		people_content = (RelativeLayout) view
				.findViewById(R.id.people_content);

		search_editext = (PlaceAutoCompleteTextView) view
				.findViewById(R.id.search_editext);
		imgsearch = (ImageView) view.findViewById(R.id.imgsearch);
		cancel = (RelativeLayout) view.findViewById(R.id.cancel);
		next = (RelativeLayout) view.findViewById(R.id.next);
		tv_next = (TextView) view.findViewById(R.id.tv_next);
		tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);

		lst_person = (ExpandableHeightListView) view
				.findViewById(R.id.listPeople);
		lst_person.setExpanded(true);
		// Created before the adapter because SearchAdapter.getCount reads this field. The branches
		// below may later swap in another list, and the adapter picks it up since it always reads
		// the field, not a copy.
		listPerson = new ArrayList<String>();
		personAdapter = new SearchAdapter();
		lst_person.setAdapter(personAdapter);

		// A threshold of 1 lets the autocomplete show suggestions after the first typed character.
		search_editext.setThreshold(1);
		search_editext
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// The keyboard's search action starts the same lookup as the search icon.
						// Returning true consumes the action so the keyboard does nothing else
						// with it.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							// Do your search here
							new PlacesTask().executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									search_editext.getText().toString());

							return true;
						}
						return false;
					}
				});

		search_editext
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The dropdown's items are the HashMaps built by ParserTask, with keys
						// "_id" and "description". This cast depends on ParserTask having set a
						// SimpleAdapter over that list.
						HashMap<String, String> hm = (HashMap<String, String>) search_editext
								.getAdapter().getItem(position);
						String _id = hm.get("_id");
						String description = hm.get("description");
						// Builds the same "id_name" form that SearchAdapter and saveData split: id
						// "42" and description "Ann Smith" give "42_Ann Smith". The contains check
						// stops the same person from being added twice.
						String data = _id + "_" + description;
						if (!listPerson.contains(data)) {
							listPerson.add(_id + "_" + description);
							personAdapter.notifyDataSetChanged();
						}
					}
				});

		imgsearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new PlacesTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						search_editext.getText().toString());

			}
		});

		listview.setExpanded(true);
		adapater = new GroupListAdapater();
		listview.setAdapter(adapater);

		// The share level stays 0 when no source supplies one. That matches the default branch of
		// the switch below.
		int share = 0;
		if (publication != null) {
			if (!TextUtils.isEmpty(publication.getShare())) {
				// parseInt expects the share string to be a decimal integer and throws otherwise.
				// An empty string is skipped by the check above.
				share = Integer.parseInt(publication.getShare());
			}
			// Edit-publication mode: the group, hunt and user selections all come from the
			// publication itself.
			groupIds = publication.getGroupIDs();
			huntIds = publication.getHuntIDs();
			txt_btn_suivant.setText(mActivity.getString(R.string.valider)
					.toUpperCase(Locale.getDefault()));

			// Other People
			listPerson = publication.getUserIDs();

		} else if (publicationFavorite != null) {
			share = publicationFavorite.share;

			String tmp = publicationFavorite.groups;
			if (!TextUtils.isEmpty(tmp)) {
				// Favorites store ids as a bracketed list. For example "[12,34]" becomes "12,34",
				// which splits into {"12","34"}. The same stripping also accepts the unbracketed
				// form that saveData writes back.
				tmp = tmp.replaceAll("\\[|\\]", "");
				String[] tmpIDs = tmp.split(",");
				groupIds = tmpIDs;
			}

			String tmp2 = publicationFavorite.hunts;
			if (!TextUtils.isEmpty(tmp2)) {
				tmp2 = tmp2.replaceAll("\\[|\\]", "");
				String[] tmpIDs = tmp2.split(",");
				huntIds = tmpIDs;
			}
			// Other people
			String tmp3 = publicationFavorite.shareUsers;
			if (!TextUtils.isEmpty(tmp3)) {
				tmp3 = tmp3.replaceAll("\\[|\\]", "");
				String[] tmpIDs = tmp3.split(",");
				// Copied into an ArrayList because Arrays.asList returns a fixed-size list, and
				// the people section later calls add, remove and clear on listPerson.
				listPerson = new ArrayList<String>(Arrays.asList(tmpIDs));
			}

			txt_btn_suivant.setText(mActivity.getString(R.string.valider)
					.toUpperCase(Locale.getDefault()));
		} else {

			// New-post mode restores the last used ids from preferences, which saveData stores as
			// plain comma-joined lists. listPerson stays empty in this branch, so the people
			// section starts unticked.
			String tmp = PreferenceUtils.getString(
					"publication_group_ids", null, mActivity);
			if (!TextUtils.isEmpty(tmp)) {
				String[] tmpIDs = tmp.split(",");
				groupIds = tmpIDs;
			}

			String tmp2 = PreferenceUtils.getString(
					"publication_hunt_ids", null, mActivity);
			if (!TextUtils.isEmpty(tmp2)) {
				String[] tmpIDs = tmp2.split(",");
				huntIds = tmpIDs;
			}
		}

		// Other People

		if (listPerson != null && listPerson.size() > 0) {
			// The people checkbox starts ticked, and its list visible, only when at least one user
			// is already attached.
			peopleSelected = true;
			checkbox3.setImageResource(R.drawable.check_active);
			people_content.setVisibility(View.VISIBLE);
			personAdapter.notifyDataSetChanged();
		} else {
			peopleSelected = false;
			checkbox3.setImageResource(R.drawable.check);
		}


		// The preference serves as the working copy of the share level. The amis and natura
		// toggles read and rewrite it, and the new-post path copies it into the publication.
		PreferenceManager
				.setPublicationSettingShareOption(String.valueOf(share),
						mActivity);
		// Maps the level to the two checkboxes. 1 ticks the first only; 3 ticks the second and
		// greys out the first; any other value, 0 included, shows both unticked.
		switch (share) {
		default:
			checkbox1.setImageResource(R.drawable.check);
			checkbox2.setImageResource(R.drawable.check);
			break;
		case 1:
			checkbox1.setImageResource(R.drawable.check_active);
			checkbox2.setImageResource(R.drawable.check);
			break;
		case 3:
			checkbox1.setImageResource(R.drawable.check_inactive);
			checkbox2.setImageResource(R.drawable.check_active);
			break;
		}

		btnBack.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		amisView.setOnClickListener(this);
		membresView.setOnClickListener(this);
		// Other People
		other_people_layout.setOnClickListener(this);
		btnSuivant.setOnClickListener(this);
		cancel.setOnClickListener(this);
		next.setOnClickListener(this);

		setupViews(view, true);

		// The condensed typeface is loaded from assets only once, then reused while the shared
		// field is non-null.
		if (roboto_condensed == null)
			roboto_condensed = Typeface.createFromAsset(mActivity.getAssets(),
					"Roboto-Condensed.ttf");

		tv_next.setTypeface(roboto_condensed);
		tv_cancel.setTypeface(roboto_condensed);
		pub_un_msg.setTypeface(helevita_bold);

		// The list is built off the main thread, and the result is applied in onPostExecute once
		// the task finishes.
		new GetGroupesDoInBackroundOffline().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

		return view;
	}

	/**
	 * Save data request to preference
	 */
	public void saveData() {
		// Save all users to preference
		if (listPerson.size() > 0) {
			// Joins the entries with commas: ["42_Ann","7_Bob"] gives "42_Ann,7_Bob".
			String shareAll = "";
			for (String item : listPerson) {
				if (!TextUtils.isEmpty(shareAll)) {
					shareAll = shareAll + "," + item;
				} else {
					shareAll = item;
				}
			}
			ArrayList<ShareUser> shareUsers = new ArrayList<ShareUser>();
			String tmp = "";
			if (!TextUtils.isEmpty(shareAll)) {
				// Splits the joined string again and cuts each piece at its first underscore.
				// "42_Ann,7_Bob" yields users (42, Ann) and (7, Bob) and the id list "42,7".
				String[] tmpIDs = shareAll.split(",");
				if (tmpIDs.length > 0) {
					tmp = "";
					for (int i = 0; i < tmpIDs.length; i++) {
						ShareUser shareUser = new ShareUser();
						String splitId = tmpIDs[i];
						int currentIndex = splitId.indexOf("_");
						String _id = splitId.substring(0, currentIndex);
						String fullName = splitId.substring(currentIndex + 1,
								splitId.length());
						shareUser.id = _id;
						shareUser.name = fullName;
						if (TextUtils.isEmpty(tmp)) {
							tmp = tmp + _id;
						} else {
							tmp = tmp + "," + _id;
						}
						shareUsers.add(shareUser);
					}
				}
			}
			// Two keys are written. The favorite key keeps the full "id_name" pairs; the other
			// keeps only the comma-joined ids.
			PreferenceUtils.saveString(
					"publication_person_favorite_ids", shareAll,
					mActivity);
			PreferenceUtils.saveString("publication_person_ids",
					tmp, mActivity);
			if (publicationFavorite != null) {
				publicationFavorite.shareUsers = shareAll;
			}
			if (publication != null) {
				publication.setUsers(shareUsers);
			}

		} else {
			// With no users picked, only the id key is emptied. The "id_name" key keeps whatever
			// it held before.
			PreferenceUtils.saveString("publication_person_ids",
					"", mActivity);
		}

		ArrayList<MesGroupItem> listGroupSelected = new ArrayList<MesGroupItem>();
		ArrayList<MesLounges> listHuntSelected = new ArrayList<MesLounges>();
		ArrayList<Receiver> listFederationSelected = new ArrayList<Receiver>();

		// Only GroupHunt rows (item type 1) with isSelected set are collected. Section headers are
		// skipped.
		for (Item item : listData) {
			if (item.getItemType() == 1) {
				GroupHunt groupHunt = (GroupHunt) item;
				if (groupHunt.isSelected) {
					// group
					if (groupHunt.type == TYPE_GROUP) {
						MesGroupItem mesGroup = new MesGroupItem();
						// Row ids were built with String.valueOf from integers, or read from
						// stored JSON, and are parsed back here. A non-numeric id would throw.
						mesGroup.setGroupID(Integer.parseInt(groupHunt.id));
						mesGroup.setGroupName(groupHunt.name);
						listGroupSelected.add(mesGroup);

					} else if (groupHunt.type == TYPE_CHASSES) { // hunt
						MesLounges mesLounges = new MesLounges();
						mesLounges
								.setLoungeId(Integer.parseInt(groupHunt.id));
						mesLounges.setLoungeName(groupHunt.name);
						listHuntSelected.add(mesLounges);
						// federation
					} else if (groupHunt.type == TYPE_FEDERATION) {
						// Federation receivers are collected only when no publication is being
						// edited. In edit mode they are not written back.
						if (publication == null) {
							Receiver mesGroup = new Receiver();
							mesGroup.id = Integer.parseInt(groupHunt.id);
							mesGroup.name = groupHunt.name;
							listFederationSelected.add(mesGroup);
						}
					}
				}
			}
		}

		// group
		if (listGroupSelected.size() > 0) {
			// set list selected
			if (publication != null) {
				// The publication's groups are replaced only when at least one group is ticked.
				// With none ticked, it keeps the groups it had.
				publication.setGroupes(listGroupSelected);
			}
			String value = "";
			for (MesGroupItem item : listGroupSelected) {
				if (!TextUtils.isEmpty(value)) {
					value = value + "," + item.getGroupID();
				} else {
					value = "" + item.getGroupID();
				}
			}

			if (publicationFavorite != null) {
				// The favorite gets the ids without brackets, for example "12,34". onCreateView's
				// bracket strip reads that form too.
				publicationFavorite.groups = value;
			}
			Logger.d(TAG, "List Group:" + value);
			PreferenceUtils.saveString("publication_group_ids",
					value, mActivity);
		} else {
			PreferenceUtils.saveString("publication_group_ids", "",
					mActivity);
		}
		// hunt
		if (listHuntSelected.size() > 0) {
			if (publication != null) {
				publication.setHunts(listHuntSelected);
			}
			String value = "";
			for (MesLounges item : listHuntSelected) {
				if (!TextUtils.isEmpty(value)) {
					value = value + "," + item.getLoungeId();
				} else {
					value = "" + item.getLoungeId();
				}
			}
			if (publicationFavorite != null) {
				publicationFavorite.hunts = value;
			}
			Logger.d(TAG, "List Hunt:" + value);
			PreferenceUtils.saveString("publication_hunt_ids",
					value, mActivity);
		} else {
			PreferenceUtils.saveString("publication_hunt_ids", "",
					mActivity);
		}
		// federation
		if (listFederationSelected.size() > 0) {
			// Receivers go to the favorite as objects. The saved observation JSON is then
			// rewritten below.
			if (publicationFavorite != null) {
				publicationFavorite.receivers = listFederationSelected;
			}
            try {
                // Swaps the "receivers" array inside the saved observation for the current picks.
                // Ids 5 and 9 give "receivers":[{"receiver":5},{"receiver":9}]. Any parse or write
                // error is swallowed, and the preference then keeps its previous value.
                String obser_value = PreferenceUtils.getString(
                        "obser_value", null, mActivity);
                if (!TextUtils.isEmpty(obser_value)) {
                    JSONObject obj_observation = new JSONObject(obser_value);
                    if (obj_observation.has("observation")) {
                        JSONObject observation = obj_observation.getJSONObject("observation");
                        if (observation.has("receivers")) {
                            observation.remove("receivers");
                        }

                        JSONArray recievers = new JSONArray();

                        for (int i = 0; i < listFederationSelected.size(); i++) {
                            Receiver item = listFederationSelected.get(i);
                            JSONObject receiverObj = new JSONObject();
                            receiverObj.put("receiver", item.id);
                            recievers.put(receiverObj);
                        }
                        observation.put("receivers", recievers);
                        PreferenceUtils.saveString(
                                "obser_value", obj_observation.toString(), mActivity);
                    }
                }

            } catch (Exception ex) {

            }

        }

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Both the top back button and the cancel button of the people section just go back.
		case R.id.btn_back:
		case R.id.cancel:
			onBackPress();
			break;
		case R.id.btn_cancel:
			// On confirm, the copy of the publication kept on the application object replaces the
			// local one. The replacement is built by writing to a Parcel and reading it back, so a
			// new instance is created rather than sharing the stored reference.
			showAlertPublication(from, new AlertListener() {
				
				@Override
				public void finish(boolean confirm) {
					if (confirm) {

						Publications restorePublications = ((NaturapassApplication) mActivity.getApplicationContext()).getmEditPublications();
						if (restorePublications != null) {
							Parcel p = Parcel.obtain();
							restorePublications.writeToParcel(p, 0);
							// Rewinding to position 0 is needed before reading. Otherwise
							// createFromParcel would start at the end of the written data.
							p.setDataPosition(0);
							publication = Publications.CREATOR.createFromParcel(p);
							p.recycle();
						}
					
					}
				}
			});

			break;
		case R.id.btn_suivant:
		case R.id.next:
			// saveData runs first so preferences, the publication and the favorite all hold the
			// current picks before any branch reads them.
			saveData();

			if (publication == null) {

				if (publicationFavorite == null) {
					Publications publications = ((NaturapassApplication) mActivity
							.getApplicationContext()).getPublications();
					// New-post mode: the application's publication takes its share level from the
					// preference working copy. The post is then queued, and a toast warns that it
					// will be sent later when there is no connection.
					publications.setShare(PreferenceManager.getPublicationSettingShareOption(mActivity));
					savePendingPost(
							PublierHelper.createPublicationObject(mActivity,
									publications));
					if (!InternetConnection.isConnected(mActivity)) {
						Toast.makeText(mActivity,
								getString(R.string.publish_without_network),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// Favorite mode only raises a flag in preferences and goes back. The favorite
					// object was already updated by saveData.
					PreferenceUtils.saveBoolean("fav_partage_change",
							true, mActivity);
					onBackPress();
				}

			} else {

				// Edit mode sends the publication to the update task with the share update type.
				// The listener runs when the task reports back.
				UpdatePublicationDoInBackground updatePublication = new UpdatePublicationDoInBackground(
						mActivity,
						publication,
						new UpdatePublicationDoInBackground.UpdateListener() {
							@Override
							public void finish(boolean closeDetail,
									Publications publications) {
								if (closeDetail) {
									showAlertEditPublication(new AlertListener() {

										@Override
										public void finish(boolean closeEdit) {
											// Pops every entry from the top of the back stack down
											// to the index of EditListFragment. With 5 entries and
											// pop = 2, entries 4, 3 and 2 are popped. Then the
											// application-wide edit state is cleared.
											int pop = getIndex("EditListFragment");
											FragmentManager fm = mActivity
													.getSupportFragmentManager();
											int iTotal = fm
													.getBackStackEntryCount();

											for (int i = iTotal - 1; i >= pop; i--)
												fm.popBackStack();

											((NaturapassApplication) mActivity
													.getApplicationContext())
													.setShowAlertExist(-1);
											((NaturapassApplication) mActivity
													.getApplicationContext())
													.setmEditPublications(null);
											((NaturapassApplication) mActivity
													.getApplicationContext())
													.setPublications(null);
										}
									});
								}
							}
						}, UpdatePublicationDoInBackground.TYPE_SHARE);
				updatePublication.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
			}

			// Only the new-post path returns to the dashboard. The favorite and update paths
			// handle their own navigation.
			if (publication == null && publicationFavorite == null)
				mActivity.returnToDashboard();
			break;
		case R.id.amis_layout:
			// Toggles the level between 1 and 0. The preference, the publication and the favorite
			// are all written, so whichever one saveData or the update task reads agrees.
			if (PreferenceManager.getPublicationSettingShareOption(mActivity)
					.equals("1")) {
				PreferenceManager.setPublicationSettingShareOption("0",
						mActivity);
				if (publication != null)
					publication.setShare("0");
				if (publicationFavorite != null)
					publicationFavorite.share = 0;
				checkbox1.setImageResource(R.drawable.check);
				checkbox2.setImageResource(R.drawable.check);
			} else {
				PreferenceManager.setPublicationSettingShareOption("1",
						mActivity);
				if (publication != null)
					publication.setShare("1");
				if (publicationFavorite != null)
					publicationFavorite.share = 1;
				checkbox1.setImageResource(R.drawable.check_active);
				checkbox2.setImageResource(R.drawable.check);
			}
			break;
		case R.id.natura_layout:
			// Toggles the level between 3 and 0. Choosing 3 replaces 1, and the first checkbox
			// shows as inactive, so the two levels are exclusive.
			if (PreferenceManager.getPublicationSettingShareOption(mActivity)
					.equals("3")) {
				PreferenceManager.setPublicationSettingShareOption("0",
						mActivity);
				if (publication != null)
					publication.setShare("0");
				if (publicationFavorite != null)
					publicationFavorite.share = 0;
				checkbox1.setImageResource(R.drawable.check);
				checkbox2.setImageResource(R.drawable.check);

			} else {
				PreferenceManager.setPublicationSettingShareOption("3",
						mActivity);
				if (publication != null)
					publication.setShare("3");
				if (publicationFavorite != null)
					publicationFavorite.share = 3;
				checkbox1.setImageResource(R.drawable.check_inactive);
				checkbox2.setImageResource(R.drawable.check_active);
			}
			break;
		// Other People
		case R.id.other_people_layout:

			// Unticking the people row drops every picked user and clears the search text. Ticking
			// it again starts from an empty list.
			if (peopleSelected) {
				peopleSelected = false;
				checkbox3.setImageResource(R.drawable.check);
				people_content.setVisibility(View.GONE);
				listPerson.clear();
				personAdapter.notifyDataSetChanged();
				search_editext.setText("");

			} else {
				peopleSelected = true;
				checkbox3.setImageResource(R.drawable.check_active);
				people_content.setVisibility(View.VISIBLE);
			}
			break;
		}
	}

	/**
	 * Matches against the string ids loaded in onCreateView. If none were loaded (null), nothing
	 * counts as existing.
	 */
	private boolean isExistedGroup(String id) {
		if (groupIds != null) {
			return Arrays.asList(groupIds).contains(id);
		}
		return false;
	}

	private boolean isExistedHunt(String id) {
		if (huntIds != null) {
			return Arrays.asList(huntIds).contains(id);
		}
		return false;
	}

	private class GetGroupesDoInBackroundOffline extends
			AsyncTask<Void, Void, Void> {

		private ArrayList<Item> tmp;

		@Override
		protected void onPreExecute() {
			// Rows are collected into a private list on the worker thread. runPostExecute copies
			// them into listData on the main thread, so the adapter never sees a half-built list.
			tmp = new ArrayList<Item>();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {

				// The list is built only when either table has rows. Otherwise tmp stays empty and
				// runPostExecute hides the whole section.
				if (groupDB.getTotalRowsinTable() != 0
						|| huntDB.getTotalRowsinTable() != 0) {
					getWebserviceDetails();
				}

			} catch (Exception ex) {
				Logger.e(TAG, "", ex);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The fragment may already be detached when the task finishes. In that case its views
			// and activity are not touched.
			if (isAdded()) {
				runPostExecute();
			}
		}

		// Builds the list of federations, groups and hunts from local data
		public void getWebserviceDetails() {
			// Sections are added in a fixed order: federations, then groups, then hunts, each with
			// a header first. An exception at any point keeps the rows added so far.
			try {
				tmp.clear();
				/** Insert "Federation" in list view **/
				if (publication == null) {
					// Receivers from a favorite start unticked. Receivers read from the saved
					// observation JSON below start ticked.
					if (publicationFavorite != null) {
						ArrayList<Receiver> list = publicationFavorite.receivers;
						if (list != null && list.size() > 0) {
							tmp.add(new SectionItem(
									mActivity
											.getString(R.string.partager_federation)));
							for (Receiver mesGroupItem : list) {
								GroupHunt groupHunt = new GroupHunt();
								groupHunt.type = TYPE_FEDERATION;
								groupHunt.id = String.valueOf(mesGroupItem.id);
								groupHunt.name = mesGroupItem.name;
								groupHunt.isSelected = false;
								tmp.add(groupHunt);
							}
						}
					} else {
						String obser_value = PreferenceUtils.getString(
								"obser_value", null, mActivity);
						if (!TextUtils.isEmpty(obser_value)) {
							JSONObject obj_observation = new JSONObject(
									obser_value);
							// The saved observation must have an "observation" object holding a
							// "receivers" array. Each entry's "id" and "name" are read only when
							// present.
							if (obj_observation.has("observation")) {

								JSONObject observation = obj_observation
										.getJSONObject("observation");
								if (observation.has("receivers")) {
									JSONArray recievers = observation
											.getJSONArray("receivers");
									int count = recievers.length();
									if (count > 0) {

										tmp.add(new SectionItem(
												mActivity
														.getString(R.string.partager_federation)));
										for (int i = 0; i < count; i++) {
											JSONObject item = recievers
													.getJSONObject(i);
											GroupHunt groupHunt = new GroupHunt();
											groupHunt.type = TYPE_FEDERATION;
											if (item.has("id")) {
												groupHunt.id = item
														.getString("id");
											}
											if (item.has("name")) {
												groupHunt.name = item
														.getString("name");
											}
											groupHunt.isSelected = true;
											tmp.add(groupHunt);
										}
									}
								}
							}

						}
					}
				} else {
					// Edit mode takes receivers from the first observation only, and they start
					// unticked. The row click handler also refuses to toggle them in this mode.
					ArrayList<Observation> tmpArrayList = publication
							.getObservation();
					if (tmpArrayList != null && tmpArrayList.size() > 0) {
						ArrayList<Receiver> list = tmpArrayList.get(0).listReceiver;

						if (list != null && list.size() > 0) {
							tmp.add(new SectionItem(
									mActivity
											.getString(R.string.partager_federation)));
							for (Receiver mesGroupItem : list) {
								GroupHunt groupHunt = new GroupHunt();
								groupHunt.type = TYPE_FEDERATION;
								groupHunt.id = String.valueOf(mesGroupItem.id);
								groupHunt.name = mesGroupItem.name;
								groupHunt.isSelected = false;
								tmp.add(groupHunt);
							}
						}
					}
				}
				/** List group **/
				ArrayList<MesGroupItem> listGroup = groupDB.get(true);
				// The group header is added whenever the table returns any group, even if the
				// filter below skips all of them.
				if (listGroup != null && listGroup.size() > 0) {
					tmp.add(new SectionItem(
							mActivity.getString(R.string.partager_mes_groups)));
					for (MesGroupItem mesGroupItem : listGroup) {
						// Only groups where the user is admin, or where allowAdd is 1, are offered
						// as share targets.
						boolean canPublish = mesGroupItem.getIsAdmin() == 1;
						if (!(canPublish || mesGroupItem.getAllowAdd() == 1)) {
							continue;
						}
						GroupHunt groupHunt = new GroupHunt();
						groupHunt.type = TYPE_GROUP;
						groupHunt.id = String.valueOf(mesGroupItem.getGroupID());
						groupHunt.name = mesGroupItem.getGroupName();
						if (isExistedGroup(String.valueOf(groupHunt.id))) {
							groupHunt.isSelected = true;
						} else {
							groupHunt.isSelected = false;
						}
						tmp.add(groupHunt);
					}
				}

				/** List chasse: hunt **/
				ArrayList<MesLounges> listHunt = huntDB.get();
				if (listHunt != null && listHunt.size() > 0) {
					tmp.add(new SectionItem(
							mActivity.getString(R.string.share_agenda)));
					for (MesLounges groupItem : listHunt) {

						// Hunts use the same rule as groups: the user must be admin or allowAdd
						// must be 1 for the hunt to be listed.
						boolean canPublish = groupItem.getIsAdmin() == 1;
						if (!(canPublish || groupItem.getAllowAdd() == 1)) {
							continue;
						}
						GroupHunt groupHunt = new GroupHunt();
						groupHunt.type = TYPE_CHASSES;
						groupHunt.id = String.valueOf(groupItem.getLoungeId());
						groupHunt.name = groupItem.getLoungeName();
						if (isExistedHunt(String.valueOf(groupHunt.id))) {
							groupHunt.isSelected = true;
						} else {
							groupHunt.isSelected = false;
						}
						tmp.add(groupHunt);
					}
				}

			} catch (Exception ex) {
				Logger.e(TAG, "", ex);
			}

		}

		public void runPostExecute() {
			showProgressDialog(false);
			// An empty result hides the section but leaves listData as it was, without clearing
			// it.
			if (tmp != null && tmp.size() > 0) {
				listData.clear();
				listData.addAll(tmp);
				adapater.notifyDataSetChanged();
				group_layout.setVisibility(View.VISIBLE);
			} else {
				group_layout.setVisibility(View.GONE);
			}

		}

	};

	@Override
	public void onResume() {
		super.onResume();

		// The action bar is shown again and its background and title are reset each time this
		// screen resumes.
		mActivity.getSupportActionBar().show();
		setToolbarBackgroundTitle(R.drawable.mur_toobar_bg, R.string.mur);
	}

	// ----- Adapter
	class SectionItem implements Item {

		public String title;

		public SectionItem(String title) {
			this.title = title;
		}

		@Override
		public int getItemType() {
			// Item type 0 marks a header. GroupListAdapater and saveData both branch on this
			// value.
			return 0;
		}
	}

	/**
	 * A selectable row whose type field uses the TYPE_GROUP, TYPE_CHASSES and TYPE_FEDERATION
	 * codes. Its getItemType returns 1, unlike headers. The adapter's click handler flips
	 * isSelected, and saveData reads it.
	 */
	public class GroupHunt implements Item {
		public int type; // 0: group, 1: chasse, 2: federation
		public String id;
		public String name;
		public String image;
		public boolean isSelected;

		@Override
		public int getItemType() {
			return 1;
		}
	}

	// Adapter list group
	public class GroupListAdapater extends BaseAdapter {

		private LayoutInflater inflater;

		public GroupListAdapater() {
			inflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// The adapter reads the fragment's listData directly, so notifyDataSetChanged after
			// runPostExecute is enough to show the new rows.
			return listData.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Item item = listData.get(position);

			if (item != null) {
				if (item.getItemType() == 0) {
					HeaderViewHolder holder;
					// A recycled view is reused only if its tag is not the other holder kind.
					// Otherwise a fresh header is inflated, so a row holder is never cast to a
					// header holder.
					if (convertView != null
							&& !(convertView.getTag() instanceof ItemViewHolder)) {
						holder = (HeaderViewHolder) convertView.getTag();
					} else {
						convertView = inflater.inflate(
								R.layout.discussion_list_header, null);
						holder = new HeaderViewHolder();
						holder.tvTitle = (TextView) convertView
								.findViewById(R.id.text);
						convertView.setTag(holder);
					}
					SectionItem sectionItem = (SectionItem) item;
					// Listeners are cleared so a header can't respond to clicks or long clicks.
					convertView.setOnClickListener(null);
					convertView.setOnLongClickListener(null);
					convertView.setLongClickable(false);
					holder.tvTitle.setText(sectionItem.title);

				} else if (item.getItemType() == 1) {
					ItemViewHolder holder;
					if (convertView != null
							&& !(convertView.getTag() instanceof HeaderViewHolder)) {
						holder = (ItemViewHolder) convertView.getTag();
					} else {
						convertView = inflater.inflate(
								R.layout.share_group_list_item, parent, false);
						holder = new ItemViewHolder();
						holder.tvTitle = (TextView) convertView
								.findViewById(R.id.text_tv);
						holder.ivLogo = (ImageView) convertView
								.findViewById(R.id.logo_image);
						holder.cbState = (ImageView) convertView
								.findViewById(R.id.chkState);
						holder.mRelativeLayoutMain = (RelativeLayout) convertView
								.findViewById(R.id.text_layout);
						convertView.setTag(holder);
					}
					final GroupHunt gh = (GroupHunt) item;

					// Set image
					if (gh.type == TYPE_FEDERATION) {
						holder.ivLogo.setImageResource(R.drawable.ic_chasses);
					} else {
						holder.ivLogo.setImageResource(R.drawable.soucia_icon);
					}

					// Set name
					holder.tvTitle.setTypeface(helevita_regular);
					holder.tvTitle.setTextColor(getResources().getColor(
							R.color.partager_gray));
					if (!TextUtils.isEmpty(gh.name)) {
						// Names that are empty, or the literal text "null", are skipped. Other
						// names go through Html.fromHtml, so HTML entities and tags in them are
						// rendered.
						if (!gh.name.equals("null")) {
							holder.tvTitle.setText(Html.fromHtml(gh.name));
						}
					}

					// The checkbox shows the model's selection through the view's selected state,
					// which the item layout is expected to draw.
					holder.cbState.setSelected(gh.isSelected);
					final ItemViewHolder itemViewHolder = holder;

					holder.mRelativeLayoutMain
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// federation entries can't be changed while editing a publication
									if (publication != null
											&& gh.type == TYPE_FEDERATION) {
										return;
									}
									// The click flips both the model flag and the checkbox at
									// once. No notifyDataSetChanged is needed because only this
									// row changes.
									if (gh.isSelected) {
										itemViewHolder.cbState.setSelected(false);
										gh.isSelected = false;

									} else {
										itemViewHolder.cbState.setSelected(true);
										gh.isSelected = true;
									}
								}
							});
				}
			}
			return convertView;
		}

		class ItemViewHolder {
			TextView tvTitle;
			RelativeLayout mRelativeLayoutMain;
			ImageView ivLogo;
			ImageView cbState;
		}

		public class HeaderViewHolder {
			TextView tvTitle;
		}

	}

	@Override
	public void onDetach() {
		// Clears the publication objects held on the application object. Later screens that read
		// them will find null.
		super.onDetach();
		((NaturapassApplication) mActivity.getApplicationContext())
				.setmEditPublications(null);
		((NaturapassApplication) mActivity.getApplicationContext())
				.setPublications(null);
	}

	public class SearchAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public SearchAdapter() {
			inflater = (LayoutInflater) mActivity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			// Reads the fragment's listPerson field each time, so replacing that list in
			// onCreateView is picked up without a new adapter.
			return listPerson.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			String item = listPerson.get(position);
			if (!TextUtils.isEmpty(item)) {
				// Splits at the first underscore: "42_Ann Smith" gives id "42" and label "Ann
				// Smith".
				int currentIndex = item.indexOf("_");
				String id = item.substring(0, currentIndex);
				String labelItem = item
						.substring(currentIndex + 1, item.length());
				ItemViewHolder holder;
				if (convertView == null) {

					convertView = inflater.inflate(R.layout.filter_qui_item,
							parent, false);
					holder = new ItemViewHolder();
					holder.title = (TextView) convertView
							.findViewById(R.id.text);
					holder.rl_remove = (RelativeLayout) convertView
							.findViewById(R.id.delete);
					holder.line1 = convertView.findViewById(R.id.line1);
					holder.icon = (ImageView) convertView
							.findViewById(R.id.icon);
					convertView.setTag(holder);

				} else {
					holder = (ItemViewHolder) convertView.getTag();
				}

				holder.title.setTypeface(helevita_regular);
				holder.title.setText(labelItem);

				holder.rl_remove.setVisibility(View.VISIBLE);
				holder.icon.setImageResource(R.drawable.map_filter_remove_icon);
				holder.rl_remove.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Removes by the position bound when this row was drawn.
						// notifyDataSetChanged then redraws every row, so each listener gets its
						// new position.
						listPerson.remove(position);
						// Removing the last user collapses the people section and unticks it, the
						// same as unticking the row by hand.
						if (listPerson.size() == 0) {
							peopleSelected = false;
							checkbox3.setImageResource(R.drawable.check);
							people_content.setVisibility(View.GONE);
							search_editext.setText("");
						}
						notifyDataSetChanged();

					}
				});
				// The divider is hidden under the last row only.
				if (position == listPerson.size() - 1) {
					holder.line1.setVisibility(View.GONE);
				} else {
					holder.line1.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}

		class ItemViewHolder {
			TextView title;
			RelativeLayout rl_remove;
			View line1;
			ImageView icon;
		}
	}

	// Searches users through the web service
	private class PlacesTask extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog shown here stays visible until ParserTask.onPostExecute hides
			// it, because the two tasks run in sequence.
			showProgressDialog(true);
		}

		@Override
		protected String doInBackground(String... place) {
			// Only the first argument is used as the search name.
			String inputName = place[0];
			String data = "";

			// The query is URL-encoded, so spaces or '&' in the typed name stay part of the name.
			String url = mActivity.getString(R.string.users_url) + "/"
					+ mActivity.getString(R.string.search_user_url) + "q="
					+ Uri.encode(inputName);
			try {
				WebResponse webResponse = BaseWebService.getInstance().get(url);
				// Any status other than 200, or an exception, leaves data as "". ParserTask then
				// fails to parse it and returns an empty list, so the dropdown opens with no
				// suggestions.
				if (webResponse.code == HttpURLConnection.HTTP_OK) {
					data = webResponse.content;
				}
			} catch (Exception e) {
				Logger.e(TAG, "Exception", e);
			}
			return data;
		}

		@Override
		protected void onPostExecute(String result) {
			// Parsing runs as a second background task, started from the main thread once the
			// fetch finishes.
			super.onPostExecute(result);

			// Creating ParserTask
			ParserTask parserTask = new ParserTask();

			// Starting Parsing the JSON string returned by Web Service
			parserTask
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, result);
		}
	}

	// Parses the user search response
	private class ParserTask extends
			AsyncTask<String, Integer, List<HashMap<String, String>>> {

		JSONObject jObject = null;

		@Override
		protected List<HashMap<String, String>> doInBackground(
				String... jsonData) {

			List<HashMap<String, String>> places = new ArrayList<HashMap<String, String>>();

			try {
				// The JSONObject constructor either returns an object or throws, so a bad response
				// ends up in the catch block with an empty list.
				jObject = new JSONObject(jsonData[0]);
				if (jObject != null) {
					if (jObject.has("users")) {

						// The "users" value is read as a string and parsed again as an array. Each
						// entry needs "id" and "fullname". A missing key throws and stops the
						// loop, keeping the entries parsed before it.
						JSONArray psoitions = new JSONArray(
								jObject.getString("users"));

						for (int i = 0; i < psoitions.length(); i++) {

							String place_id = psoitions.getJSONObject(i)
									.getString("id");
							String place_desc = psoitions.getJSONObject(i)
									.getString("fullname");
							HashMap<String, String> hmPlace = new HashMap<String, String>();
							hmPlace.put("_id", place_id);
							hmPlace.put("description", place_desc);
							places.add(hmPlace);

						}
					}

				}

			} catch (Exception e) {
				Log.d("Exception", e.toString());
			}
			return places;
		}

		// Executed after the complete execution of doInBackground() method
		@Override
		protected void onPostExecute(List<HashMap<String, String>> list) {
			// Hides the dialog opened by PlacesTask, including when the search failed.
			showProgressDialog(false);
			// Keys used in Hashmap
			String[] from = { "description" };

			// Ids of views in listview_layout
			int[] to = { android.R.id.text1 };

			// Creating a SimpleAdapter for the AutoCompleteTextView
			if (list != null) {
				// The SimpleAdapter shows each map's "description" in text1. Its items remain the
				// maps, which the item click listener casts back to read "_id".
				SimpleAdapter adapter = new SimpleAdapter(getContext(), list,
						android.R.layout.simple_list_item_1, from, to);

				// Setting the adapter
				search_editext.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				// Opens the dropdown right away, without waiting for more typing, so the results
				// appear after each search.
				search_editext.showDropDown();
			}
		}
	}
}
