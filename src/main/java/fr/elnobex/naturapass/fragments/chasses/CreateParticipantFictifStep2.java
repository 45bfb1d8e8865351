/*
 * Second step: tapping one of three participation choices immediately posts the participant
 * collected in step 1 to the lounge's notmembers endpoint through an AsyncTask. On a 401 the
 * background call either disconnects or logs in again with the saved Facebook or email credentials
 * and retries. A 503 from either call sends the user to the maintenance screen. On success the
 * UI-thread callback sets a refresh flag and leaves both steps.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

public class CreateParticipantFictifStep2 extends CreateChasseBaseFragment {

	private RelativeLayout participate_layout, perhap_participate, non_participate_layout;

	private TextView participate_tv, non_participate_tv, perhap_participate_tv;

	/**
	 * Set by the click handlers before the task starts: 0 for non_participate_layout, 1 for
	 * participate_layout and 2 for perhap_participate. It is read on the background thread when
	 * the JSON is built.
	 */
	private int mParticipation;

	private String firstname, lastname, comment;

	public CreateParticipantFictifStep2() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.create_participant_fictif_step2, container, false);

		participate_tv = (TextView) view.findViewById(R.id.participate_tv);
		perhap_participate_tv = (TextView) view.findViewById(R.id.perhap_participate_tv);
		non_participate_tv = (TextView) view.findViewById(R.id.non_participate_tv);

		participate_layout = (RelativeLayout) view.findViewById(R.id.participate_layout);
		perhap_participate = (RelativeLayout) view.findViewById(R.id.perhap_participate);
		non_participate_layout = (RelativeLayout) view.findViewById(R.id.non_participate_layout);

		if (getArguments() != null) {
			// getInt without a default gives 0 if the key is missing, giving a URL such as
			// ".../0/notmembers".
			loungeID = getArguments().getInt("chasseID");
			firstname = getArguments().getString("firstname");
			lastname = getArguments().getString("lastname");
			comment = getArguments().getString("comment");
		}

		non_participate_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// SELECTED STATUT
				mParticipation = 0;
				showNextStep();
			}
		});
		participate_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// SELECTED STATUT
				mParticipation = 1;
				showNextStep();
			}
		});
		perhap_participate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// SELECTED STATUT
				mParticipation = 2;
				showNextStep();
			}
		});

		setupViews(view, true);

		return view;
	}

	private void showNextStep() {
		// THREAD_POOL_EXECUTOR runs the task on the shared pool rather than AsyncTask's serial
		// executor; each tap starts a new task.
		new UpdateParticipateDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private class UpdateParticipateDoInBackground extends AsyncTask<Void, Void, Void> {

		private WebResponse response;

		private Intent intent;

		private WebResponse loginResponse;

		public UpdateParticipateDoInBackground() {

		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// Preset to 400 so that if the post throws before assigning response, showDetails sees
			// a non-200 code and stays on this screen.
			response.code = 400;
			showProgressDialog(true);

		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Failures are logged, and onPostExecute still runs.
				getWebserviceDetails();
			} catch (Exception e) {
				Logger.e(getClass().getName(), "", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the UI thread, where showDetails acts on whatever response the
			// background work left.
			showDetails();
			showProgressDialog(false);
		}

		public void getWebserviceDetails() {
			try {

				JSONObject params = new JSONObject();
				params.put("participation", mParticipation);
				params.put("firstname", firstname);
				params.put("lastname", lastname);
				params.put("publicComment", comment);
				params.put("privateComment", "");

				// For example, loungeID 12 gives lounges_url + "/12/notmembers".
				String urlToSend = getString(R.string.lounges_url) + "/" + loungeID + "/notmembers";
				response = BaseWebService.getInstance().post(urlToSend, params.toString());
				switch (response.code) {
				case 200:

					break;
				case 401:

					if (!PreferenceManager.isSaveLogin(mActivity)) {
						PreferenceManager.setSessionID(null, mActivity);
						// This code runs on a background thread, so deConnect is posted to the UI
						// thread.
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});

					} else {
						// Logs in again without a session, by Facebook id or by stored email and
						// password, both with the device token and name.
						if (PreferenceManager.isFBLogin(mActivity)) {
							String url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device="
									+ getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name="
									+ PreferenceManager.getDeviceName(mActivity);
							loginResponse = BaseWebService.getInstance().getWithoutSession(url);
						} else {
							String urlToSend1 = getString(R.string.login_url);
							urlToSend1 = urlToSend1 + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
									+ PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier="
									+ PreferenceManager.getDeviceToken(mActivity) + "&authorized=1" + "&name=" + PreferenceManager.getDeviceName(mActivity);

							loginResponse = BaseWebService.getInstance().getWithoutSession(urlToSend1);
						}

						if (loginResponse.code == 503) {
							mActivity.finish();
							intent = new Intent(mActivity, MaintenanceActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						} else if (loginResponse.code == 200) {
							if (!TextUtils.isEmpty(loginResponse.content)) {
								DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
								// Saves the returned profile, then repeats the whole post, and
								// response is overwritten by the retry's result. With empty
								// content there is no retry, so response stays 401.
								getWebserviceDetails();
							}

						} else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
							PreferenceManager.setSessionID(null, mActivity);
							mActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									mActivity.deConnect();
								}
							});

						} else {
							showToast(loginResponse.content);
						}
					}

					break;
				case 503:
					mActivity.finish();
					// CLEAR_TOP with NEW_TASK starts the maintenance screen after the current
					// activity is finished.
					intent = new Intent(mActivity, MaintenanceActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					break;
				default:
					// Any other code shows the server's content as a toast.
					showToast(response.content);
					break;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void showDetails() {
			try {
				if (response.code == 200) {
					// Sets the member_chasse_refresh preference to true for whichever screen reads
					// it later.
					PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
					// Called twice so that both this step and step 1, which stays under it, are
					// left.
					onBackPress();
					onBackPress();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onCancelClick() {
		// Cancelling leaves both steps the same way success does, but sends nothing.
		onBackPress();
		onBackPress();
	}

}
