/*
 * Shows who liked one publication. onCreate reads the post id, the group, the hunt and the origin
 * code from the arguments built by getInstance. onCreateView sets up an empty list and, when
 * online, starts GetLikesDoInBackround. That task fetches the likes on a worker thread into
 * tmpLikes, logs in again on 401 and retries, and onPostExecute copies the result into values, the
 * list the adapter shares. The content appears only when at least one like came back. Tapping a
 * row opens that person's wall, passing on the same group, hunt and origin.
 */
package fr.elnobex.naturapass.fragments.mur;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.FriendMurFragment;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The people who like a publication (GET on the publication's likes). A row opens the person's
 * wall. The header takes the colour of the screen the list was opened from (from: 101 group, 102
 * hunt, other codes the wall).
 */
public class LikesAmisFragment extends BaseFragment {

	private RelativeLayout btnBack, rl_content;
	private ExpandableHeightListView lstLikes;
	private TextView tvTitle;
	/**
	 * The list drawn by the adapter. The same instance is handed to LikesAdapter, so it is
	 * refilled in place rather than replaced.
	 */
	private ArrayList<FriendsList> values;
	private LikesAdapter adapter;
	private DisplayImageOptions options;
	/**
	 * Publication whose likes are fetched; it forms the middle of the request path.
	 */
	private String postId;
	/**
	 * Origin code. It picks the header colour and is passed on to FriendMurFragment.
	 */
	private int from;

	/**
	 * Packs every argument into a Bundle through setArguments so the fragment can be re-created
	 * with them. groupItem and chasseItem may be null, as they are when MurFragment opens this
	 * screen.
	 */
	public static LikesAmisFragment getInstance(String postId, MesGroupItem groupItem, MesLounges chasseItem, int from) {
		Bundle args = new Bundle();
		args.putString("postId", postId);
		args.putParcelable("groupInfo", groupItem);
		args.putParcelable("chasseObject", chasseItem);
		args.putInt("from", from);

		LikesAmisFragment fragment = new LikesAmisFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		postId = getArguments().getString("postId");
		// Kept in inherited fields and handed unchanged to FriendMurFragment when a row is tapped.
		groupObject = getArguments().getParcelable("groupInfo");
		loungeObject = getArguments().getParcelable("chasseObject");
		// A missing origin falls back to the wall's code.
		from = getArguments().getInt("from", NPConstants.FROM_MUR);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.mur_amis, container, false);

		btnBack = (RelativeLayout) view.findViewById(R.id.btn_back);
		rl_content = (RelativeLayout) view.findViewById(R.id.rl_content);
		lstLikes = (ExpandableHeightListView) view.findViewById(R.id.lst_amis);
		tvTitle = (TextView) view.findViewById(R.id.pub_un_msg);

		lstLikes.setExpanded(false);
		// Content stays hidden until onPostExecute receives at least one like, so an empty or
		// failed load leaves only the header.
		rl_content.setVisibility(View.GONE);
		tvTitle.setText(R.string.likes_title);

		// Group and group-map share one colour, and hunt and hunt-map share another. Any other
		// code, including the wall's, falls to green.
		switch (from) {
			case NPConstants.FROM_GROUP:
			case NPConstants.FROM_GROUP_MAP:
				btnBack.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.group_blue));
				break;
			case NPConstants.FROM_CHASSE:
			case NPConstants.FROM_CHASSE_MAP:
				btnBack.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.chasse_actionbar));
				break;
			default:
				btnBack.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.mur_green));
				break;
		}
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPress();
			}
		});

		// A corner radius of half the avatar size rounds the square into a circle. The same
		// placeholder is used while loading, for an empty path and on failure.
		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.choix_image_width_height) / 2))
				.showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
				.cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		values = new ArrayList<>();
		adapter = new LikesAdapter(mActivity, values);
		lstLikes.setAdapter(adapter);
		lstLikes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// values is read at tap time and is the list the adapter drew, so the position
				// matches the row that was tapped.
				FriendsList friend = values.get(position);
				Bundle bundle = new Bundle();
				bundle.putString("userId", friend.getId());
				bundle.putString("userName", friend.getFullname());
				bundle.putString("userPhoto", friend.getProfilepicture());
				bundle.putString("userTag", friend.getUserTag());
				bundle.putInt("mutualFriend", friend.getMutualFriends());
				// Friendship is passed as the string "1" or "0", not as a boolean.
				bundle.putString("state", friend.isfriendship() ? "1" : "0");
				FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
				ft.addToBackStack(null);
				ft.add(R.id.content_frame, FriendMurFragment.getInstance(bundle, groupObject, loungeObject, from), "FriendMurFragment").commit();
			}
		});

		setupViews(view, true);
		tvTitle.setTypeface(helevita_bold);

		// The thread-pool executor lets this request run alongside other AsyncTasks instead of
		// waiting behind them on the default serial executor.
		if (ConnectivityUtils.isConnected(mActivity)) {
			new GetLikesDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			showToastNoNetwork();
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// This screen draws its own back header, so the action bar is hidden while it shows.
		mActivity.getSupportActionBar().hide();
	}

	public class LikesAdapter extends ArrayAdapter<FriendsList> {
		private Context context;
		/**
		 * The same object as the fragment's values, so getView sees each refill.
		 */
		private ArrayList<FriendsList> values;

		class ViewHolder {
			TextView tvTitle;
			ImageView ivIcon;
			RelativeLayout rlAmis;
		}

		public LikesAdapter(Context context, ArrayList<FriendsList> values) {
			// The resource id -1 is never used, because getView inflates mur_amis_row itself.
			super(context, -1, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.mur_amis_row, parent, false);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.icon);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.title);
				holder.rlAmis = (RelativeLayout) convertView.findViewById(R.id.rl_amis);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			FriendsList friend = values.get(position);
			// The stored picture path is relative and is joined to the image base URL.
			imageLoader.displayImage(BaseWebService.getBaseImageUrl() + friend.getProfilepicture(), holder.ivIcon, options);
			holder.tvTitle.setText(friend.getFullname());
			// Asking for friendship is MurAmisFragment's job; here a row only leads to the wall
			holder.rlAmis.setVisibility(View.GONE);
			return convertView;
		}
	}

	private class GetLikesDoInBackround extends AsyncTask<Void, Void, Void> {
		private WebResponse response;
		private WebResponse response1;
		private ArrayList<FriendsList> tmpLikes;

		@Override
		protected void onPreExecute() {
			showProgressDialog(true);
			// response starts at code 400, so if the request throws before response is assigned,
			// onPostExecute sees a non-200 code and leaves the list untouched.
			tmpLikes = new ArrayList<>();
			response = new WebResponse();
			response.code = 400;
		}

		@Override
		protected Void doInBackground(Void... params) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// The fragment may have been detached while the request ran, so nothing is touched in
			// that case.
			if (!isAdded())
				return;
			showProgressDialog(false);
			// A 200 answer with an empty likes array leaves the old list and keeps rl_content
			// hidden.
			if (response.code == 200 && tmpLikes.size() > 0) {
				values.clear();
				values.addAll(tmpLikes);
				adapter.notifyDataSetChanged();
				rl_content.setVisibility(View.VISIBLE);
			}
		}

		public void getWebserviceDetails() {
			try {
				// The path has the form v2/<publications>/<postId>/<likes>, with both fixed parts
				// read from string resources.
				String url = "v2/" + getString(R.string.getpublications_url) + "/" + postId + "/" + getString(R.string.v2_likes_url);
				response = BaseWebService.getInstance().get(url);

				switch (response.code) {
					case 200:
						if (!TextUtils.isEmpty(response.content)) {
							// The body is an object whose "likes" array holds one person per
							// entry. Entries that parse to null are skipped.
							JSONArray likes = new JSONObject(response.content).getJSONArray("likes");
							for (int i = 0; i < likes.length(); i++) {
								FriendsList friend = DataParseUtils.parseFriendsList(likes.getJSONObject(i));
								if (friend != null)
									tmpLikes.add(friend);
							}
						}
						break;
					case 401:
						// Session expired: log in again with the saved credentials, then retry
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							// Without a saved log-in there is nothing to log in again with, so the
							// session id is dropped and the user is logged out.
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.deConnect();
						} else {
							if (PreferenceManager.isFBLogin(mActivity)) {
								// Facebook accounts log in again by their Facebook id, and other
								// accounts by the stored email and password. Both send the device
								// token and name, and both go through getWithoutSession because
								// the old session was refused.
								String url1 = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
										+ getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
										+ PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							} else {
								String url1 = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
										+ PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
										+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
								response1 = BaseWebService.getInstance().getWithoutSession(url1);
							}
							if (response1.code == 503) {
								openMaintenance();
							} else if (response1.code == 200) {
								// On a 200 answer with a body, the profile data is saved and the
								// same likes request runs again by recursion. An empty body stops
								// there with no retry.
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, mActivity);
									getWebserviceDetails();
								}
							} else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
								// The log-in itself was refused, so the user is logged out.
								PreferenceManager.setSessionID(null, mActivity);
								mActivity.deConnect();
							} else {
								// Any other log-in answer shows its content as a toast.
								showToast(response1.content);
							}
						}
						break;
					case 503:
						openMaintenance();
						break;
					default:
						showToast(response.content);
						break;
				}
			} catch (Exception e) {
				// Any exception, JSON parsing included, is only logged. response then holds
				// whatever was last assigned, and onPostExecute acts on that.
				Logger.e(getClass().getName(), "", e);
			}
		}

		/**
		 * Finishes the current activity and starts MaintenanceActivity in a fresh task;
		 * FLAG_ACTIVITY_CLEAR_TASK empties the old task, so Back cannot return to the app's
		 * screens.
		 */
		private void openMaintenance() {
			mActivity.finish();
			Intent intent = new Intent(mActivity, MaintenanceActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
	}
}
