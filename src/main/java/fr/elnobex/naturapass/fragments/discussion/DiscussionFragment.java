/*
 * Shows the user's conversations as one scrolling list split into up to three sections (direct
 * discussions, groups, hunts) and opens the matching chat screen when a row is tapped. On view
 * creation, GetConversationsInLocal parses the cached JSON file. When online, its runPostExecute
 * then starts GetConversationsDoInBackround, which fetches the server list, rewrites that cache on
 * success and replaces the rows. Both tasks parse into the shared data list of Parent sections,
 * and buildData flattens it into items, the list the adapter draws. The conversionID argument and
 * the conversation field carry a conversation to open automatically once it appears in parsed
 * results; conversionID then drops to 0 so it opens only once.
 */
package fr.elnobex.naturapass.fragments.discussion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Conversation;
import fr.elnobex.naturapass.bean.Item;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.PutReadMessageDoInBackground;
import fr.elnobex.naturapass.database.ChatDB;
import fr.elnobex.naturapass.fragments.chasses.ChasseDiscussionFragment;
import fr.elnobex.naturapass.fragments.groups.GroupChatFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshBase;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;
import fr.elnobex.naturapass.services.BaseWebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionFragment extends BaseDiscussionFragment {

	private PullToRefreshListView lsDiscussion;

	private EntryAdapter			adapter;

	private DisplayImageOptions	options;
	/**
	 * Flat rows the adapter shows: SectionItem headers (type 0), each followed by its Conversation
	 * rows (type 1). The adapter keeps the list instance assigned in onCreateView, so the load
	 * tasks clear and refill that same list rather than replacing it.
	 */
	private ArrayList<Item>		items	= new ArrayList<>();
	/**
	 * Parsed sections, each a Parent whose id (0 direct, 1 group, 2 hunt) becomes the type of its
	 * conversations in buildData.
	 */
	private ArrayList<Parent>	data	= new ArrayList<>();
	/**
	 * Id of a conversation to open on arrival, read from the "discussionID" argument; 0 means
	 * none, and it is reset to 0 after the automatic open.
	 */
	private int					conversionID	= 0;
	/**
	 * The parsed conversation whose id matched conversionID. It is kept after the open, so later
	 * network results for the same id are marked read.
	 */
	private Conversation		conversation	= null;

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.discussion_chat_fragment, container, false);
		// Stacks AmisChatFragment over the content frame, with a back-stack entry so Back returns
		// to this list.
		final FloatingActionButton btn_addView = (FloatingActionButton) view.findViewById(R.id.btn_add_new_chat);
		btn_addView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
				AmisChatFragment fragment = new AmisChatFragment();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.add(R.id.content_frame, fragment, "AmisChatFragment");
				fragmentTransaction.addToBackStack(null);
				fragmentTransaction.commit();
			}
		});




		// Avatars use a corner radius of half the configured image size, so images of that size
		// show round. The same placeholder is used while loading, for an empty URI and on failure,
		// and images are cached in memory and on disk as RGB_565.
		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
				.showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		lsDiscussion = (PullToRefreshListView) view.findViewById(R.id.discussion);
		 // Only pulling down from the top triggers a refresh.
		 lsDiscussion.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		lsDiscussion.setShowIndicator(false);
		lsDiscussion.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(final PullToRefreshBase<ListView> refreshView) {
				// Shows the time of this pull as the "last updated" label before the fetch begins.
				final String label = DateUtils.sdf_output_short_time.format(new Date());
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				if (InternetConnection.isConnected(mActivity)) {
					// The network task ends the refresh animation in its runPostExecute; offline,
					// it has to be ended here or the spinner would stay.
					new GetConversationsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					lsDiscussion.onRefreshComplete();
					showToastNoNetwork();
				}



			}

		});

		lsDiscussion.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> adapterView, final View view, final int index, final long arg3) {
				Logger.d("onItemClick", "onItemClick");
				// List positions run one ahead of items, so position 1 is items[0]; positions
				// outside that range, such as 0, are ignored.
				if (index - 1 < 0 || index - 1 >= items.size()) {
					return;
				}
				final FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
				final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				final Item item = items.get(index - 1);
				// Only Conversation rows (type 1) navigate; header rows fall through. e.type was
				// set in buildData from the section id: 0 opens the chat directly, 1 a group chat
				// and 2 a hunt discussion.
				switch (item.getItemType()) {
				case 1:
					Conversation e = (Conversation) item;
					final Bundle param = new Bundle();
					switch (e.type) {
					case 0:
						openConversation(e);
						return;
					case 1:
						// The group screen gets the group id and object, whether the user has
						// admin access, and the source tag "DiscussionFragment".
						param.putInt("groupID", e.groupItem.getGroupID());
						param.putString("from", "DiscussionFragment");
						param.putParcelable("groupObject", e.groupItem);
						if (e.groupItem.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) {
							param.putBoolean("isAdmin", true);
						} else {
							param.putBoolean("isAdmin", false);
						}
						GroupChatFragment fragmentGroupChat = new GroupChatFragment();
						fragmentGroupChat.setArguments(param);
						fragmentTransaction.add(R.id.content_frame, fragmentGroupChat, "GroupChatFragment");
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
						setToolbarColorTitle(R.color.group_actionbar, R.string.group);

						return;
					case 2:
						param.putInt("chasseID", e.mesLounges.getLoungeId());
						param.putString("from", "DiscussionFragment");
						param.putParcelable("chasseObject", e.mesLounges);
						if (e.mesLounges.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) {
							param.putBoolean("isAdmin", true);
						} else {
							param.putBoolean("isAdmin", false);
						}
						// Hunt screens also get TotalMyChasse, alongside the lounge id, object and
						// admin flag.
						param.putInt("TotalMyChasse", DiscussionFragment.TotalMyChasse);
						final ChasseDiscussionFragment fragmentDiscussion = new ChasseDiscussionFragment();
						fragmentDiscussion.setArguments(param);
						fragmentTransaction.add(R.id.content_frame, fragmentDiscussion, "ChasseDiscussionFragment");
						fragmentTransaction.addToBackStack(null);
						fragmentTransaction.commit();
						setToolbarColorTitle(R.color.chasse_actionbar, R.string.salon);

						return;
					default:
						break;
					}

					break;

				default:
					break;
				}

			}
		});

		items = new ArrayList<>();
		adapter = new EntryAdapter(mActivity, items);
		lsDiscussion.setAdapter(adapter);
		setupMenuBar(view, 1);

		// load extra "conversionID"
		if (getArguments() != null) {
			// Default 0 means that no conversation is opened automatically.
			conversionID = getArguments().getInt("discussionID", 0);
		}

		// Loads the cache first for a quick display; its runPostExecute chains the network fetch.
		new GetConversationsInLocal().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// Timed event, ended in onDestroyView.
		FlurryAgent.logEvent(DiscussionFragment.class.getName(), true);
		setupViews(view, roboto_condensed);

		return view;
	}



	@Override
	public void onResume() {
		super.onResume();
		// Each preference flag is consumed once it is read: "conversion_updated" triggers a full
		// refetch, but only when online, while "conversion_refresh" only redraws the current rows.
		if (PreferenceUtils.getBoolean("conversion_updated", false, mActivity)) {
			PreferenceUtils.remove("conversion_updated", mActivity);
			if (InternetConnection.isConnected(mActivity)) {
				new GetConversationsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else if (PreferenceUtils.getBoolean("conversion_refresh", false, mActivity)) {
			PreferenceUtils.remove("conversion_refresh", mActivity);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

		mActivity.getSupportActionBar().show();
		mActivity.setToolbarColorTitle(android.R.color.white, R.string.discussion);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		FlurryAgent.endTimedEvent(DiscussionFragment.class.getName());
	}

	/**
	 * Draws two row kinds with separate layouts and tells recycled views apart by the holder
	 * stored in their tag.
	 */
	public class EntryAdapter extends ArrayAdapter<Item> {

		private ArrayList<Item>	items;
		private LayoutInflater	vi;

		public EntryAdapter(final Context context, final ArrayList<Item> items) {
			super(context, 0, items);
			this.items = items;

			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent) {
			View v = convertView;
			final Item item = items.get(position);

			try {
				if (item != null) {
					Conversation e;
					switch (item.getItemType()) {
					case 1:
						e = (Conversation) item;
						// A recycled view is reused only if it already carries an ItemViewHolder;
						// header or bottom views are replaced by a fresh item layout.
						if (v == null || v.getTag() instanceof HeaderViewHolder || v.getTag() instanceof BottomViewHolder) {
							v = vi.inflate(R.layout.discussion_list_item, parent, false);
							ItemViewHolder holder = new ItemViewHolder();
							holder.title = (TextView) v.findViewById(R.id.title);
							holder.subtitle = (TextView) v.findViewById(R.id.sub_content);
							holder.time = (TextView) v.findViewById(R.id.time);
							holder.avatar = (ImageView) v.findViewById(R.id.icon);
							v.setTag(holder);

						}
						ItemViewHolder itemHolder = (ItemViewHolder) v.getTag();
						// Unread conversations get the highlighted background. Read ones are set
						// back to white, which is needed because recycled views keep their last
						// background.
						if (!e.isRead) {
							v.setBackgroundResource(R.drawable.discussion_bg_selected);
						} else {
							v.setBackgroundColor(mActivity.getResources().getColor(R.color.white));
						}
						itemHolder.title.setTypeface(helevita_regular);
						itemHolder.subtitle.setTypeface(helevita_regular);
						itemHolder.time.setTypeface(helevita_regular);
						itemHolder.subtitle.setText(StringEscapeUtils.unescapeJava(e.lastMessage));
						String friendlastConnexionDate = e.updatedTime;
						// An empty value or the literal text "null" means no time is shown, and an
						// unparseable date also hides the field rather than showing raw text.
						if (TextUtils.isEmpty(friendlastConnexionDate) || friendlastConnexionDate.equals("null")) {
							itemHolder.time.setVisibility(View.GONE);
						} else {
							try {
								final Date date = DateUtils.sdf_input.parse(friendlastConnexionDate);
								final String time = DateUtils.sdf_output.format(date);
								itemHolder.time.setText(time);
							} catch (final ParseException e1) {
								Logger.e(getClass().getName(), "", e1);
								itemHolder.time.setVisibility(View.GONE);
							}

						}
						String img_url = null;
						// Picks the title and avatar source in order of priority: lounge first,
						// then group, then the direct conversation's own fields.
						if (e.mesLounges != null) {
							img_url = e.mesLounges.getPhoto();
							itemHolder.title.setText(e.mesLounges.getLoungeName());
						} else if (e.groupItem != null) {
							img_url = e.groupItem.getPhoto();
							itemHolder.title.setText(e.groupItem.getGroupName());
						} else {
							img_url = e.lastUserImage;
							String text = "";
							// A direct conversation's own name wins. Otherwise the title lists the
							// participants or, when the last message came from someone else and
							// there is more than one participant, names that sender with a count
							// of the others.
							if (!TextUtils.isEmpty(e.name)) {
								text = e.name;
							} else {
								text = e.getAllParticipants();
								// Example: with 4 participants and the last message by another
								// user, numberChat is 3 and chat_some_members is used; with 2
								// participants it is 1 and chat_one_member is used. In the else
								// branch the avatar comes from getUserProfile(-1) instead of
								// lastUserImage.
								if (!PreferenceManager.getUserId(mActivity).equals(String.valueOf(e.lastOwnerId)) && e.participants.size() != 1) {
									int numberChat = e.participants.size() - 1;
									if (numberChat > 1) {
										text = mActivity.getString(R.string.chat_some_members, e.lastOwnerFirstName, numberChat + "");
									} else {
										text = mActivity.getString(R.string.chat_one_member, e.lastOwnerFirstName);
									}
								} else {
									img_url = e.getUserProfile(-1);
								}
							}
							itemHolder.title.setText(text);
						}

						// img_url is a path appended to the base image URL; the loader shows the
						// placeholder while it loads or if it fails.
						imageLoader.displayImage(BaseWebService.getBaseImageUrl() + img_url, itemHolder.avatar, options);

						break;
					case 0:
						SectionItem si;
						// Headers follow the same recycling rule: an item or bottom holder forces
						// a fresh header layout.
						if (v == null || v.getTag() instanceof ItemViewHolder || v.getTag() instanceof BottomViewHolder) {
							v = vi.inflate(R.layout.discussion_list_header2, null);
							HeaderViewHolder holder = new HeaderViewHolder();
							holder.tvTitle = (TextView) v.findViewById(R.id.text);
							v.setTag(holder);


						}
						// Header text comes straight from the SectionItem title built in
						// buildData.
						si = (SectionItem) item;
						((HeaderViewHolder) v.getTag()).tvTitle.setText(si.title);

						break;
					default:
						break;

					}
				}
			} catch (Exception exception) {
				// Any failure while binding is printed, and the view, possibly only partly filled,
				// is still returned.
				exception.printStackTrace();
			}

			return v;
		}

		class HeaderViewHolder {
			TextView tvTitle;
		}

		class ItemViewHolder {
			TextView title;
			TextView subtitle;
			TextView time;
			ImageView avatar;
		}

		class BottomViewHolder {
			TextView tvTitle;

		}

	}

	/**
	 * One section of the list. id selects the header text (0 direct, 1 groups, 2 hunts), and items
	 * holds its conversations in display order.
	 */
	class Parent {
		public int					id;
		public ArrayList<Conversation>	items	= new ArrayList<Conversation>();

	}

	/**
	 * Header row; its getItemType of 0 is what getView and the click handler use to tell it from
	 * conversations.
	 */
	class SectionItem implements Item {
		public String	title;

		public SectionItem(final String title) {
			this.title = title;
		}

		@Override
		public int getItemType() {
			return 0;
		}

	}

	/**
	 * Flattens sections into rows. For example, a direct section with 3 conversations and a group
	 * section with 2 give 7 rows: a header and 3 rows, then a header and 2 rows. It also stamps
	 * each conversation's type with its section id and counts the unread ones; a section id other
	 * than 0 to 2 gets no header.
	 */
	public ArrayList<Item> buildData(final ArrayList<Parent> list) {
		int numberConversReadNotify = 0;
		final ArrayList<Item> itemArrayLists = new ArrayList<Item>();
		for (final Parent p : list) {
			switch (p.id) {
			case 0:
				itemArrayLists.add(new SectionItem(mActivity.getString(R.string.chat_title_discussions)));
				break;
			case 1:
				itemArrayLists.add(new SectionItem(mActivity.getString(R.string.chat_title_discussions_groups)));
				break;
			case 2:
				itemArrayLists.add(new SectionItem(mActivity.getString(R.string.chat_title_discussions_chasses)));
				break;
			default:
				break;
			}

			for (final Conversation conversation : p.items) {
				conversation.type = p.id;
				if (!conversation.isRead) {
					numberConversReadNotify++;
				}
				itemArrayLists.add(conversation);
			}

		}
		// The badge is updated only when the unread count differs from the stored
		// DISCUSSION_NOTIFY_COUNT. For example, a stored 2 and 1 unread now calls
		// updateNotificationsConversion(1).
		final int notifyCount = PreferenceUtils.getInt("DISCUSSION_NOTIFY_COUNT", 0, mActivity);
		if (notifyCount != numberConversReadNotify) {
			mActivity.updateNotificationsConversion(numberConversReadNotify);
		}

		return itemArrayLists;
	}

	/**
	 * Network load: runs the request off the main thread and parses it into data, then rebuilds
	 * the rows on the main thread.
	 */
	private class GetConversationsDoInBackround extends AsyncTask<Void, Void, Void> {

		private WebResponse	response;
		private WebResponse	response1;
		private Intent		intent;

		private ChatDB		db;
		private ArrayList<Conversation>	tmp;

		@Override
		protected void onPreExecute() {
			tmp = new ArrayList<Conversation>();
			response = new WebResponse();
			// response starts non-null with code 400, so it holds a value before the request
			// replaces it.
			response.code = 400;
			db = ChatDB.getInstance();
		}

		@Override
		protected Void doInBackground(final Void... params) {
			try {
				getWebserviceDetails();
			} catch (final Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			
			// Skips UI work when the fragment was detached while the request ran.
			if (isAdded()) {
				runPostExecute();
				showProgressDialog(false);
			}
		}

		public void getWebserviceDetails() {
			try {
				// Asks for the first page of each kind: 5 direct, 5 hunt and 5 group
				// conversations, each at offset 0.
				response = BaseWebService.getInstance().get("v2/user/allconversations?limit=5&offset=0&limit_hunt=5&offset_hunt=0&limit_group=5&offset_group=0");

				switch (response.code) {
				case 200:
					if (!TextUtils.isEmpty(response.content)) {
						// Only a successful, non-empty reply is parsed and replaces the cache file
						// that GetConversationsInLocal reads.
						parserData();
						// save discussion
						writeJsonfile("conversation_list_cache_file.json", response.content);
					}
					break;
				case 401:
					// Unauthorized: without a saved login, the session is dropped and the user is
					// logged out. With one, the stored Facebook or email credentials are used to
					// sign in again.
					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});

					} else {
						if (PreferenceManager.isFBLogin(mActivity)) {
							String facebookUrlParams = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
									+ getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(facebookUrlParams);

						} else {
							String params = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity)
									+ "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
									+ PreferenceManager.getDeviceName(mActivity);
							response1 = BaseWebService.getInstance().getWithoutSession(params);

						}

						// On the re-login reply, 503 sends the app to the maintenance screen on a
						// cleared task. 200 saves the profile data and calls getWebserviceDetails
						// again to repeat the list request. 401, 403 and 404 log out, and any
						// other code shows the server text.
						if (response1.code == 503) {
							mActivity.finish();
							final Intent intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);
						} else if (response1.code == 200) {
							if (!TextUtils.isEmpty(response1.content)) {
								DataParseUtils.saveUserProfileData(response1.content, mActivity);
								// The list request is repeated only if the re-login reply is
								// non-empty.
								getWebserviceDetails();
							}
						} else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							showToast(response1.content);
						}
					}
					break;

				case 503:

					// Same maintenance redirect as for a re-login that returns 503.
					mActivity.finish();
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					break;

					case 1000:
						// Code 1000 shows the response content as a toast.
						showToast(response.content);
						break;
					default:
						break;
					

				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}


		private void parserData() throws JSONException {
			// Clears the sections first, so a fetch replaces whatever the cache load put in data.
			data.clear();
			JSONObject jsonObject = new JSONObject(response.content);
			if (jsonObject.has("messages")) {
				tmp.clear();
				JSONArray jsonNewsFeeds = jsonObject.getJSONArray("messages");
				for (int i = 0; i < jsonNewsFeeds.length(); i++) {
					final Conversation discussion = DataParseUtils.parserDiscussion(jsonNewsFeeds.getJSONObject(i));
					tmp.add(discussion);
				}
				// An empty array adds no section, so no header is shown for it.
				if (tmp.size() > 0) {
					// Newest first; see ConversationComparator.
					Collections.sort(tmp, new ConversationComparator());
					Parent parent = new Parent();
					parent.id = 0;
					parent.items.addAll(tmp);
					for (int i = 0; i < parent.items.size(); i++) {
						Conversation itemAt = parent.items.get(i);
						// With a pending conversionID, the matching conversation is stored for
						// opening. Otherwise a conversation already stored from an earlier open is
						// marked read: after the cache load opened id 42 and reset conversionID,
						// the fresh copy of 42 shows as read.
						if (conversionID > 0 && itemAt.id == conversionID) {
							conversation = itemAt;
						} else {

							if (conversation != null && conversation.id == itemAt.id) {
								itemAt.isRead = true;
							}
						}

					}
					for (Conversation itemAt : tmp) {

						// Records each conversation in ChatDB, together with the current user id.
						// A conversation with exactly one participant stores that participant's id
						// and any other stores -1; a non-numeric participant id skips only that
						// record.
						if (itemAt.participants != null && itemAt.participants.size() == 1) {
							try {
								db.add(itemAt.id, Integer.parseInt(itemAt.participants.get(0).getId()), PreferenceManager.getIntegerUserId(mActivity), "");
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							db.add(itemAt.id, -1, PreferenceManager.getIntegerUserId(mActivity), "");

						}

					}
					data.add(parent);

				}

			}

			if (jsonObject.has("messagesGroup")) {
				// Group and hunt sections follow the same parse, sort and add steps, without the
				// conversionID check or ChatDB records.
				tmp.clear();
				JSONArray jsonNewsFeeds = jsonObject.getJSONArray("messagesGroup");
				for (int i = 0; i < jsonNewsFeeds.length(); i++) {
					tmp.add(DataParseUtils.parserDiscussion(jsonNewsFeeds.getJSONObject(i)));
				}
				if (tmp.size() > 0) {
					Collections.sort(tmp, new ConversationComparator());
					Parent parent = new Parent();
					parent.id = 1;
					parent.items.addAll(tmp);
					data.add(parent);

				}

			}

			if (jsonObject.has("messagesHunt")) {
				tmp.clear();
				JSONArray jsonNewsFeeds = jsonObject.getJSONArray("messagesHunt");
				for (int i = 0; i < jsonNewsFeeds.length(); i++) {
					tmp.add(DataParseUtils.parserDiscussion(jsonNewsFeeds.getJSONObject(i)));
				}
				if (tmp.size() > 0) {
					Collections.sort(tmp, new ConversationComparator());
					Parent parent = new Parent();
					parent.id = 2;
					parent.items.addAll(tmp);
					data.add(parent);

				}

			}

		}



		/**
		 * Runs on the main thread. It first ends the pull-to-refresh animation, then rebuilds the
		 * rows from data, leaving the list empty if data is empty.
		 */
		public void runPostExecute() {
			try {
				lsDiscussion.onRefreshComplete();
				items.clear();
				if (data != null && data.size() > 0) {
					items.addAll(buildData(data));
				}

				adapter.notifyDataSetChanged();
				// Opens the conversation requested by argument once, then clears conversionID.
				if (conversation != null && conversionID > 0) {
					conversionID = 0;
					openConversation(conversation);
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

	}

	/**
	 * Cache load: shows the progress dialog, parses the saved JSON and draws it, then chains the
	 * network fetch when online.
	 */
	private class GetConversationsInLocal extends AsyncTask<Void, Void, Void> {

		private ArrayList<Conversation>	tmp;

		@Override
		protected void onPreExecute() {
			tmp = new ArrayList<Conversation>();
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(final Void... params) {
			try {
				// An empty cache leaves nothing to parse, but runPostExecute still starts the
				// fetch.
				String response = loadJsonFile("conversation_list_cache_file.json");
				if (!TextUtils.isEmpty(response)) {
					parserData(response);
				}
			} catch (final Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			if (isAdded()) {
				runPostExecute();
			}
		}


		/**
		 * Builds the same sections as the network parser but marks every conversation read, so
		 * unread highlights and counts come only from server data. It appends to data without
		 * clearing it first.
		 */
		private void parserData(String content) throws JSONException {
			JSONObject jsonObject = new JSONObject(content);
			Conversation instance;

			if (jsonObject.has("messages")) {
				tmp.clear();
				JSONArray jsonNewsFeeds = jsonObject.getJSONArray("messages");
				for (int i = 0; i < jsonNewsFeeds.length(); i++) {
					instance = DataParseUtils.parserDiscussion(jsonNewsFeeds.getJSONObject(i));
					instance.isRead = true;
					tmp.add(instance);
				}
				if (tmp.size() > 0) {
					Collections.sort(tmp, new ConversationComparator());
					Parent parent = new Parent();
					parent.id = 0;
					parent.items.addAll(tmp);
					for (int i = 0; i < parent.items.size(); i++) {
						Conversation itemAt = parent.items.get(i);
						// Only records the match; unlike the network parser, it marks nothing read
						// here.
						if (conversionID > 0 && itemAt.id == conversionID) {
							conversation = itemAt;
						}
					}
					data.add(parent);
				}
			}

			if (jsonObject.has("messagesGroup")) {
				tmp.clear();
				JSONArray jsonNewsFeeds = jsonObject.getJSONArray("messagesGroup");
				for (int i = 0; i < jsonNewsFeeds.length(); i++) {
					instance = DataParseUtils.parserDiscussion(jsonNewsFeeds.getJSONObject(i));
					instance.isRead = true;
					tmp.add(instance);
				}
				if (tmp.size() > 0) {
					Collections.sort(tmp, new ConversationComparator());
					Parent parent = new Parent();
					parent.id = 1;
					parent.items.addAll(tmp);
					data.add(parent);

				}

			}

			if (jsonObject.has("messagesHunt")) {
				tmp.clear();
				JSONArray jsonNewsFeeds = jsonObject.getJSONArray("messagesHunt");
				for (int i = 0; i < jsonNewsFeeds.length(); i++) {
					instance = DataParseUtils.parserDiscussion(jsonNewsFeeds.getJSONObject(i));
					instance.isRead = true;
					tmp.add(instance);
				}
				if (tmp.size() > 0) {
					Collections.sort(tmp, new ConversationComparator());
					Parent parent = new Parent();
					parent.id = 2;
					parent.items.addAll(tmp);
					data.add(parent);

				}

			}

		}



		public void runPostExecute() {
			try {
				// When the cache gave no sections, the dialog stays up; it is closed by the
				// network task's onPostExecute, or below when offline.
				if (data != null && data.size() > 0) {
					items.clear();
					items.addAll(buildData(data));
					adapter.notifyDataSetChanged();
					showProgressDialog(false);
				}
				if (conversation != null && conversionID > 0) {
					conversionID = 0;
					openConversation(conversation);
				}
				// When connected, the fetch follows the cache load whether or not cached rows were
				// shown.
				if (ConnectivityUtils.isConnected(mActivity)) {
					new GetConversationsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					showProgressDialog(false);
					showToastNoNetwork();
				}
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
		}

	}

	/**
	 * Pushes ChatFragment for the conversation without waiting for the read update. For an unread
	 * conversation, when online, it also sends the read mark in the background.
	 */
	private void openConversation(Conversation e) {
		final FragmentManager fragmentManager = mActivity.getSupportFragmentManager();
		final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (!e.isRead && ConnectivityUtils.isConnected(mActivity)) {

			new PutReadMessageDoInBackground(e, mActivity, new PutReadMessageDoInBackground.PutReadMessageListener() {

				@Override
				public void finish(int diffNotify, boolean isOk) {
					// On success, the badge is adjusted by diffNotify and the conversation is
					// marked read in memory; getView picks up the new state the next time the row
					// is drawn.
					if (isOk) {
						mActivity.updateNotificationsConversion(diffNotify);
						e.isRead = true;

					}

				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		}
		fragmentTransaction.add(R.id.content_frame, ChatFragment.getInstance(null, e), "ChatFragment");
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();

	}

	/**
	 * Orders conversations by updatedTime, newest first: date2.compareTo(date1) is positive when
	 * o1 is older, which places o1 later. A missing or unparseable time makes compare return -1,
	 * whichever side failed.
	 */
	public static class ConversationComparator implements Comparator<Conversation> {
		@Override
		public int compare(final Conversation o1, final Conversation o2) {
			try {
				final String date1String = o1.updatedTime;
				final String date2String = o2.updatedTime;
				// A new formatter is built for each comparison, so the two load tasks, which both
				// sort on background threads, never share one.
				SimpleDateFormat stf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ");
				Date date1 = stf.parse(date1String);
				Date date2 = stf.parse(date2String);

				return date2.compareTo(date1);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return -1;
		}
	}

}
