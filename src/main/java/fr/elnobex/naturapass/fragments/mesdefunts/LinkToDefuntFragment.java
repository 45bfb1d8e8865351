/*
 * Lists the deceased profiles stored on the device and lets the user attach one of them to the
 * death notice whose id is avisDecesId, or open the flow that creates a new profile. When the view
 * is created, GetDefuntsTask reads the profiles from DefuntDB into a temporary list, then copies
 * them into defuntProfils, which backs DefuntResultAdapter. Each row's link button opens a
 * confirmation dialog, and confirming starts LinkToDefuntTask, which sends a PUT to the server. A
 * 200 reply stores the notice and profile ids in preferences and leaves the screen; a 401 reply
 * triggers a new login with saved credentials and a retry of the same PUT.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class LinkToDefuntFragment extends BaseFragment {

	/**
	 * Overwritten in onCreate by saved state or arguments; when neither exists it becomes
	 * FROM_LINK_DEFUNT, not this initial value.
	 */
	private int from = NPConstants.FROM_SEARCH_DEFUNT_BYZONE;
	/**
	 * Inserted into the PUT path and handed to CreateDefunStep1; it is null when the fragment has
	 * no arguments.
	 */
	private String avisDecesId = "";

	private View rootView;
	private RelativeLayout rl_create_defunt;
	private RelativeLayout layout_continue;
	private ListView mListView;
	private DisplayImageOptions markerEmpty;
	private DefuntResultAdapter defuntResultAdapter;
	/**
	 * Shared by the adapter and GetDefuntsTask; it is only changed in onPostExecute on the UI
	 * thread, while the background step fills the task's own list.
	 */
	private ArrayList<DefuntProfil> defuntProfils = new ArrayList<DefuntProfil>();
	private EditText city_editText;
	private TextView not_found_txt;
	/**
	 * The keys "from" and "AvisDecesId" must match the ones read in onCreate and written in
	 * onSaveInstanceState.
	 */
	public static LinkToDefuntFragment getInstance(int from, String avisdecesId) {
		LinkToDefuntFragment mFragment = new LinkToDefuntFragment();
		Bundle data = new Bundle();
		data.putInt("from", from);
		data.putString("AvisDecesId", avisdecesId);
		mFragment.setArguments(data);
		return mFragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes priority over the arguments, so the values restored after recreation
		// are the ones last saved.
		if (savedInstanceState != null) {
			from = savedInstanceState.getInt("from");
			avisDecesId = savedInstanceState.getString("AvisDecesId");
		} else {
			from = (getArguments() != null) ? getArguments().getInt("from") : NPConstants.FROM_LINK_DEFUNT;
			avisDecesId = (getArguments() != null) ? getArguments().getString("AvisDecesId") : null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("from", from);
		outState.putString("AvisDecesId", avisDecesId);
		super.onSaveInstanceState(outState);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.link_to_defunt_layout, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mListView = (ListView)rootView.findViewById(R.id.lv_defunts);

		// The corner radius is half of dimen_70, so a square image of that side is drawn as a
		// circle; the same placeholder covers the loading, empty-URI and failure cases.
		markerEmpty = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer((int) (mActivity.getResources().getDimension(R.dimen.dimen_70) / 2)))
				.showImageOnLoading(R.drawable.defun_ic_no_group_image)
				.showImageForEmptyUri(R.drawable.defun_ic_no_group_image)
				.showImageOnFail(R.drawable.defun_ic_no_group_image).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		defuntResultAdapter = new DefuntResultAdapter();
		mListView.setAdapter(defuntResultAdapter);
		rl_create_defunt = (RelativeLayout)rootView.findViewById(R.id.rl_create_defunt);
		layout_continue = (RelativeLayout)rootView.findViewById(R.id.layout_continue);
		// not_found_txt is assigned after the task starts, but onPostExecute is posted to the UI
		// thread and cannot run until onViewCreated returns.
		new GetDefuntsTask().execute();
		not_found_txt = (TextView) rootView.findViewById(R.id.not_found_txt);


		setupViews(rootView, roboto_condensed);
		rl_create_defunt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
				CreateDefunStep1 fragment = CreateDefunStep1.getInstance(null, NPConstants.FROM_LINK_DEFUNT, avisDecesId);
				transaction.addToBackStack("CreateDefunStep1");
				// add rather than replace keeps this list underneath, so it shows again when the
				// back stack is popped.
				transaction.add(R.id.content_frame, fragment, "CreateDefunStep1").commit();
			}
		});
		layout_continue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaves without linking anything; the preference keys stay as they were.
				onBackPress();
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();
		mActivity.getSupportActionBar().show();
		mActivity.setToolbarColorTitle(android.R.color.white, R.string.avis_deces_title);
	}

	private class GetDefuntsTask extends AsyncTask<Void, Void, Void> {
		WebResponse webResponse;
		/**
		 * Starts empty, so if the database read throws, the list stays empty and the not-found
		 * text is shown.
		 */
		ArrayList<DefuntProfil> tmp = new ArrayList<>();
		public GetDefuntsTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true,true);
			webResponse = new WebResponse();
		}

		@Override
		protected Void doInBackground(Void... param) {
			getMyLocalDefunt();
			return null;
		}

		@Override
		protected void onPostExecute(Void response) {

			// Skips the UI work when the fragment was detached during the background read, because
			// views and the activity may be gone.
			if (isAdded()) {
				showProgressDialog(false);
				defuntProfils.clear();

				if (tmp.size() > 0) {
					defuntProfils.addAll(tmp);
				}
				defuntResultAdapter.notifyDataSetChanged();
				if (defuntProfils.size() == 0) {
					not_found_txt.setVisibility(View.VISIBLE);
				}else{
					not_found_txt.setVisibility(View.GONE);
				}
			}

		}

		public void getMyLocalDefunt() {

			try {
				tmp= DefuntDB.getInstance().getMyDefunts();
			} catch (Exception e2) {
				e2.printStackTrace();
			}

		}
	}

	private class DefuntResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The adapter reads the fragment's list directly, so notifyDataSetChanged must follow
			// any change to defuntProfils.
			return defuntProfils.size();
		}

		@Override
		public Object getItem(int index) {
			return defuntProfils.get(index);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Each call inflates a fresh row and ignores the recycled view; the final captured
			// profile ties each row's button to its own entry.
			LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.avis_defunt_item, parent, false);
			TextView defuntName = (TextView) rowView.findViewById(R.id.name);
			RelativeLayout btn_link_defunt = (RelativeLayout) rowView.findViewById(R.id.btn_link_defunt);
			TextView defunt_date_of_birth = (TextView) rowView.findViewById(R.id.txt_dob);
			TextView defunt_date_of_death = (TextView) rowView.findViewById(R.id.txt_dod);

			ImageView imageView_avatar = (ImageView) rowView.findViewById(R.id.defunt_avatar);

			final DefuntProfil defuntProfilItem = defuntProfils.get(position);

			defuntName.setText(defuntProfilItem.getFirstName() + " " + defuntProfilItem.getLastName());
			defunt_date_of_birth.setText(defuntProfilItem.getDob());
			defunt_date_of_death.setText(defuntProfilItem.getDod());
			try {
				// The stored photo is a relative path appended to the base image URL; with no
				// photo the avatar keeps whatever the row layout sets.
				if (!TextUtils.isEmpty(defuntProfilItem.getPhoto())) {
					imageLoader.displayImage(BaseWebService.getBaseImageUrl() + defuntProfilItem.getPhoto(), imageView_avatar, markerEmpty);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			btn_link_defunt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showConfirmLinkDefuntDialog(defuntProfilItem);
				}
			});

			return rowView;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

	}


	private void showConfirmLinkDefuntDialog(final DefuntProfil defuntProfil) {
		final DisplayMetrics displaymetrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// The dialog takes 90% of the screen width, e.g. 1080 px gives a 972 px wide dialog.
		int width = displaymetrics.widthPixels;

		final DialogPlus dialogQuit = DialogPlus.newDialog(mActivity)
				.setContentHolder(new ViewHolder(R.layout.dialog_must_login))
				.setContentBackgroundResource(R.drawable.white_layout_bg).setContentWidth((int) (width * 0.9f))
				.setGravity(Gravity.CENTER).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(DialogPlus dialog, View view) {
						// Only the yes and no views are handled; clicks on any other view leave
						// the dialog open. The thread-pool executor lets the link request run
						// without queuing behind other serial tasks.
						switch (view.getId()) {
							case R.id.tv_yes:
								dialog.dismiss();
								new LinkToDefuntTask(defuntProfil).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
								break;
							case R.id.tv_no:
								dialog.dismiss();
								break;
						}
					}
				}).create();

		View v = dialogQuit.getHolderView();
		overrideFonts(v);

		TextView ok_deconnect = null;
		TextView tv_title = null;
		TextView connect_message = null;
		RelativeLayout title_layout = null;
		// The layout is shared with a login prompt, so its title, button text and colours are
		// replaced here with the death-notice wording.
		ok_deconnect = v.findViewById(R.id.tv_yes);
		tv_title = v.findViewById(R.id.tv_title);
		connect_message = v.findViewById(R.id.content);
		title_layout = v.findViewById(R.id.title_layout);
		title_layout.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.avis_deces_blue));

		String title = getString(R.string.avis_deces_title);
		ok_deconnect.setText(getString(R.string.valider_caps));
		ok_deconnect.setTextColor(ContextCompat.getColor(mActivity, R.color.avis_deces_blue));
		tv_title.setText(title);
		connect_message.setText(R.string.confirm_link_defunt);

		dialogQuit.show();

	}

	/**
	 * Links the chosen profile to the notice. All network work and error handling run in the
	 * background step, and the UI thread only reacts to a final 200.
	 */
	private class LinkToDefuntTask extends AsyncTask<Void, Void, Void> {

		WebResponse webResponse;
		DefuntProfil defuntProfil;

		public LinkToDefuntTask(DefuntProfil defuntProfil) {
			this.defuntProfil = defuntProfil;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgressDialog(true, false);
			webResponse = new WebResponse();
		}

		@Override
		protected Void doInBackground(Void... param) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void response) {
			if (isAdded()) {
				showProgressDialog(false);
				// Any other code was already handled in the background, so nothing further is done
				// here.
				if (webResponse.code == 200) {
					PreferenceUtils.saveString("LINK_AVIS_ID", avisDecesId,mActivity);
					PreferenceUtils.saveString("LINK_DEFUNT_ID", defuntProfil.getId(),mActivity);
					onBackPress();
				}
			}
		}

		public void getWebserviceDetails() {

			try {

				// For avisDecesId "12" this becomes v2/avisdedeces/12/linktodefunt, sent with a
				// JSON body whose "defunt" field is the profile id.
				String urlParameters = "v2/avisdedeces/" + avisDecesId + "/linktodefunt";
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("defunt", defuntProfil.getId());
				webResponse = BaseWebService.getInstance().put(urlParameters, jsonObject.toString());

				switch (webResponse.code) {
					case HttpURLConnection.HTTP_OK:
						break;
					case HttpURLConnection.HTTP_UNAUTHORIZED:
						// Without a saved login there is nothing to re-authenticate with, so the
						// session is cleared and deConnect runs on the UI thread.
						if (!PreferenceManager.isSaveLogin(mActivity)) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});
						} else {
							// Session expired: log in again with the saved credentials, then retry
							WebResponse webResponse = null;
							// This local shadows the field, so the login reply never replaces it;
							// only the retried PUT below writes the field that onPostExecute
							// checks.
							if (PreferenceManager.isFBLogin(mActivity)) {
								String urlFacebookLogin = getString(R.string.getUserFacebookLoginAction_url)
										+ "facebookid=" + PreferenceManager.getFBUserId(mActivity)
										+ "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
										+ "&authorized=1"
										+ "&name=" + PreferenceManager.getDeviceName(mActivity);
								webResponse = BaseWebService.getInstance().getWithoutSession(urlFacebookLogin);
							} else {
								String urlLogin = getString(R.string.login_url)
										+ "email=" + PreferenceManager.getLoginUserName(mActivity)
										+ "&password=" + PreferenceManager.getLoginPassword(mActivity)
										+ "&device=" + getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
										+ "&authorized=1"
										+ "&name=" + PreferenceManager.getDeviceName(mActivity);
								webResponse = BaseWebService.getInstance().getWithoutSession(urlLogin);
							}
							// A 503 from the login call means the server is in maintenance; the
							// activity is closed and the maintenance screen is started on a fresh
							// task.
							if (webResponse.code == 503) {
								mActivity.finish();
								Intent intent = new Intent(mActivity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
							} else {
								if (webResponse.code == HttpURLConnection.HTTP_OK) {
									// An empty body skips the retry, leaving the field at 401 so
									// onPostExecute does nothing.
									if (!TextUtils.isEmpty(webResponse.content)) {
										DataParseUtils.saveUserProfileData(webResponse.content, mActivity);
										// The retry passes through this same switch, so a second
										// 401 repeats the login-and-retry handling.
										getWebserviceDetails();
									}
								} else if (webResponse.code == HttpURLConnection.HTTP_UNAUTHORIZED
										|| webResponse.code == HttpURLConnection.HTTP_FORBIDDEN
										|| webResponse.code == HttpURLConnection.HTTP_NOT_FOUND) {
									PreferenceManager.setSessionID(null, mActivity);
									mActivity.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											mActivity.deConnect();
										}
									});
								} else {
									showToast(webResponse.content);
								}
							}
						}
						break;
					// The link call itself reported maintenance, handled the same way as a 503
					// from the login.
					case HttpURLConnection.HTTP_UNAVAILABLE:
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						break;
					default:
						// Other codes show the server's reply body as the message.
						showToast(webResponse.content);
						break;

				}

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}


}
