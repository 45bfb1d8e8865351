/*
 * Deletes a group on the server, or the current user's link to a group, on a background thread
 * behind a blocking progress dialog, then reports the outcome to a listener. onPreExecute presets
 * a failing response and shows the dialog. doInBackground runs getWebserviceDetails, which sends
 * the DELETE request and handles maintenance, authentication and error codes. onPostExecute hides
 * the dialog, removes the local group row when closing, and calls the listener. On 401 with saved
 * credentials it logs in again and repeats the request once, guarded by isRetried.
 */
package fr.elnobex.naturapass.common.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.services.BaseWebService;

public class DeleteGroupTask extends AsyncTask<Void, Void, Void> {
		private MainActivity activity;
		private WebResponse response;
		private int groupID;
		private boolean isCloseGroup;
		private DeleteListener listener;
		private Intent intent;
	    private WebResponse response1;
	    private ProgressDialog mProgressDialog;
	    /**
	     * Set before the repeated request so one task instance re-sends the DELETE at most once
	     * after re-authenticating.
	     */
	    private boolean isRetried;
		
		public DeleteGroupTask(MainActivity activity, int groupID, boolean isCloseGroup, DeleteListener listener) {
			super();
			this.groupID = groupID;
			this.isCloseGroup = isCloseGroup;
			this.activity = activity;
			this.listener = listener;
		}

		@Override
		protected void onPreExecute() {
			response = new WebResponse();
			// Preset to 400 so that if the request throws before response is reassigned,
			// onPostExecute still has a non-null response and reports failure.
			response.code = 400;
			showProgressDialog(true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				getWebserviceDetails();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showProgressDialog(false);
			// Only 200 counts as success. After a successful retry, the recursive call has already
			// replaced response with the retried result.
			if (response.code == 200) {
				// The local row is removed only when the whole group is closed, not when the
				// user's link to it is deleted.
				if (isCloseGroup)
					GroupDB.getInstance().delete(groupID);
				listener.finish(true);
			} else {
				listener.finish(false);
			}
		}

		public void getWebserviceDetails() {
			try {
				String url = activity.getResources().getString(R.string.groupes_url) + "/"
						+ PreferenceManager.getUserId(activity) + "/" + "joinnews/" + groupID;
				// Closing targets the group resource directly, e.g. groupes_url + "/42". Otherwise
				// the path carries the user ID before the group ID.
				if ( isCloseGroup ) {
					url = activity.getResources().getString(R.string.groupes_url)+"/"+groupID;
				}
				response = BaseWebService.getInstance().delete(url);
				switch (response.code) {
					// 503 is treated as maintenance: the current activity is finished and
					// MaintenanceActivity starts in a cleared task.
					case 503:
						activity.finish();
						intent = new Intent(activity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						activity.startActivity(intent);
						break;
					case 200:
						break;
					case 401: // Authentication Error
						// Without saved credentials the session is cleared, and disconnecting runs
						// on the UI thread because this code runs in the background.
						if (!PreferenceManager.isSaveLogin(activity)) {
							PreferenceManager.setSessionID(null, activity);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									activity.deConnect();
								}
							});
						} else {
							// With saved credentials, a new session is requested without the old
							// one, using either the stored Facebook ID or the stored email and
							// password.
							if (PreferenceManager.isFBLogin(activity)) {
								String loginURL = activity.getResources().getString(R.string.getUserFacebookLoginAction_url)
										+ "facebookid=" + PreferenceManager.getFBUserId(activity)
										+ "&device=" + activity.getResources().getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(activity)
										+ "&authorized=" + "1"
										+ "&name=" + PreferenceManager.getDeviceName(activity);
								response1 = BaseWebService.getInstance().getWithoutSession(loginURL);
							} else {
								String loginURL = activity.getResources().getString(R.string.login_url)
										+ "email=" + PreferenceManager.getLoginUserName(activity)
										+ "&password=" + PreferenceManager.getLoginPassword(activity)
										+ "&device=" + activity.getResources().getString(R.string.android)
										+ "&identifier=" + PreferenceManager.getDeviceToken(activity)
										+ "&authorized=" + "1"
										+ "&name=" + PreferenceManager.getDeviceName(activity);
								response1 = BaseWebService.getInstance().getWithoutSession(loginURL);
							}

							if (response1.code == 503) {
								activity.finish();
								Intent intent = new Intent(activity, MaintenanceActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
								activity.startActivity(intent);
							} else if (response1.code == 200) {
								if (!TextUtils.isEmpty(response1.content)) {
									DataParseUtils.saveUserProfileData(response1.content, activity);
									// If the retried request also returns 401, this path logs in
									// again but does not repeat the request, so the recursion
									// stops after one level.
									if (!isRetried) {
										isRetried = true;
										getWebserviceDetails();
									}
								}
							} else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
								PreferenceManager.setSessionID(null, activity);
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										activity.deConnect();
									}
								});
							} else {
								showToast(response1.content);
							}
						}
						break;
					default:
						// The server's message is shown, and response keeps its non-200 code, so
						// the listener receives false.
						showToast( response.content);
						break;
				}
			} catch (Exception e) {
				Logger.e(this.getClass().getName(), "", e);
			}
		}

		/**
		 * Toasts are posted to the UI thread because callers run in doInBackground.
		 */
		public void showToast(final String message){
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				}
			});
		}

	    public void showProgressDialog(boolean show) {
	        try{
	            if (show){
	                // Created once and reused across calls. It is not cancelable, so the user
	                // cannot dismiss it while the request runs.
	                if (mProgressDialog == null) {
	                	mProgressDialog = new ProgressDialog(activity, R.style.DialogTransparent);
	                	mProgressDialog.setCancelable(false);
	                }
	                mProgressDialog.show();
	                // Called after show() so the custom layout replaces the dialog's default
	                // content.
	                mProgressDialog.setContentView(R.layout.progress_bar_layout);
	            } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
	                mProgressDialog.dismiss();
	            }
	        } catch (Exception e) {
	            Logger.e(this.getClass().getName(), "", e);
	        }
	    }

		/**
		 * Called from onPostExecute on the UI thread, with true only when the final response code
		 * is 200.
		 */
		public interface DeleteListener {
			public void finish(boolean isSuccess);
		}

	
}
