/*
 * Posts a user id to the locks endpoint to add it to a blacklist, with a modal progress dialog
 * shown while the request runs. getWebserviceDetails runs on the worker thread and deals with
 * non-200 codes itself. A 503 closes the activity and opens the maintenance screen. A 401 either
 * disconnects or logs in again with the saved Facebook or email credentials and repeats the
 * request. Any other code shows the server text as a toast. onPostExecute then reports true only
 * when the last stored response had code 200.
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
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

public class AddBlacklistInBackround extends AsyncTask<Void, Void, Void> {

	
	private MainActivity mActivity;
	private String id;
	private ProgressDialog mProgressDialog;


	/**
	 * response holds the latest lock reply, which a successful retry overwrites; loginResponse
	 * holds the re-login reply that the error toast reads.
	 */
	private WebResponse response;
	private WebResponse loginResponse;
	private AddBlacklistListener listener;
	public AddBlacklistInBackround(String id, MainActivity activity, AddBlacklistListener listener) {
		this.id = id;
		this.mActivity = activity;
		this.listener = listener;
	}
	@Override
	protected void onPreExecute() {	
		// A blank response is set before the work starts, so onPostExecute can read a code even if
		// the request throws.
		response = new WebResponse();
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
		// After a re-login and retry, response holds the retry's reply, so a 200 from the second
		// attempt still gives true.
		if(response.code == 200)
		{
			listener.finish(true);
		}
		else 
		{
			listener.finish(false);
		}
		
	}

	/*
	 * add to blacklist Webservice
	 */
	public void getWebserviceDetails()
	{
		try
		{
			JSONObject parameters = new JSONObject();
			parameters.put("id", id);
			// The body is the JSON object {"id": id}; the reply is kept for the status switch and
			// for onPostExecute.
			response = BaseWebService.getInstance().post("v2/users/locks", parameters.toString());
			// Code 200 needs no action here; the outcome goes to the listener from onPostExecute.
			switch (response.code) {
			case 200:
				
				break;

			case 503:
				mActivity.finish();
				Intent intent = new Intent(mActivity, MaintenanceActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				mActivity.startActivity(intent);
				break;

			case 401:
				// Without saved login the session id is cleared, and deConnect is posted to the UI
				// thread because this method runs on the worker thread.
				if(!PreferenceManager.isSaveLogin(mActivity))
				{
					PreferenceManager.setSessionID(null, mActivity);
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mActivity.deConnect();
						}
					});
				}
				else
				{
					// session expired: log in again with the saved credentials, then retry
					if(PreferenceManager.isFBLogin(mActivity))
					{
						// Query parameters are appended straight after the resource string, so
						// that string must already end where the first parameter can begin.
						StringBuilder url = new StringBuilder();
						url.append(mActivity.getString(R.string.getUserFacebookLoginAction_url));
						url.append("facebookid=").append(PreferenceManager.getFBUserId(mActivity));
						url.append("&device=").append(mActivity.getString(R.string.android));
						url.append("&identifier=").append(PreferenceManager.getDeviceToken(mActivity));
						url.append("&authorized=1");
						url.append("&name=").append(PreferenceManager.getDeviceName(mActivity));
						loginResponse = BaseWebService.getInstance().getWithoutSession(url.toString());
					}
					else
					{
						StringBuilder url = new StringBuilder();
						url.append(mActivity.getString(R.string.login_url));
						url.append("email=").append(PreferenceManager.getLoginUserName(mActivity));
						url.append("&password=").append(PreferenceManager.getLoginPassword(mActivity));
						url.append("&device=").append(mActivity.getString(R.string.android));
						url.append("&identifier=").append(PreferenceManager.getDeviceToken(mActivity));
						url.append("&authorized=1");
						url.append("&name=").append(PreferenceManager.getDeviceName(mActivity));
						loginResponse = BaseWebService.getInstance().getWithoutSession(url.toString());
					}

					// Maintenance during re-login returns at once; response still holds the 401,
					// so the listener gets false.
					if(loginResponse.code == 503)
					{
						mActivity.finish();
						Intent intent1 = new Intent(mActivity, MaintenanceActivity.class);
						intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
						mActivity.startActivity(intent1);
						return;
					}
					else if(loginResponse.code == 200)
					{
						// On a 200 with a body, the returned profile data is saved and this method
						// calls itself again; the new reply replaces response.
						if(!TextUtils.isEmpty(loginResponse.content))
						{
							DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
							getWebserviceDetails();
							return;
						}
					}
					else if(loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404)
					{
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					}
					else
					{
						// Any other login code shows the login reply text; the listener still gets
						// false because response is the original 401.
						mActivity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(mActivity, loginResponse.content, Toast.LENGTH_LONG).show();
							}
						});
					}

				}
				break;

			default:
				// Non-200 codes not handled above show the server's reply text as a long toast on
				// the UI thread.
				mActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(mActivity, response.content, Toast.LENGTH_LONG).show();
					}
				});
				break;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}	

	/**
	 * Builds the dialog lazily, only once, as not cancelable. setContentView after show swaps in
	 * the progress bar layout. Errors are only logged, and a null activity makes this a no-op.
	 */
	public void showProgressDialog(boolean show) {
		if (mActivity == null)
			return;
		try {
			if (show) {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(mActivity,R.style.DialogTransparent);
					mProgressDialog.setCancelable(false);
				}

				mProgressDialog.show();
				mProgressDialog.setContentView(R.layout.progress_bar_layout);
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing())
					mProgressDialog.dismiss();
			}

		} catch (Exception e) {
			Logger.e(getClass().getName(), "", e);
		}
	}	

	
	public interface AddBlacklistListener{
		void finish(boolean status);
	}
}
