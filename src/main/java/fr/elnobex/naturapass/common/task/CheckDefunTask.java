/*
 * Sends a deceased person's first and last name, civility and dates as form fields to a check
 * endpoint, and hands back the raw reply text. A progress dialog covers the request. onPostExecute
 * passes the body on code 200 and an empty string otherwise, so an empty successful reply looks
 * the same as a failure. No session-expiry handling happens here.
 */
package fr.elnobex.naturapass.common.task;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class CheckDefunTask extends AsyncTask<Void, String, Void> {

	private CheckListener listener;
	private WebResponse response;
	private MainActivity activity;
	private ProgressDialog mProgressDialog;
	private DefuntProfil profil;

	public CheckDefunTask(MainActivity activity, DefuntProfil profil, CheckListener listener)
	{
		this.profil = profil;
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {	
		response = new WebResponse();
		// Preset to 400 so that an exception before the call returns is reported as failure, not
		// success.
		response.code = 400;
		showProgressDialog(true);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try 
		{
			getWebserviceDetails();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		showProgressDialog(false);
		if(response.code == 200)
			listener.finish(response.content);
		else
			listener.finish("");
	}

	public void getWebserviceDetails()
	{
		try
		{

			// LinkedHashMap keeps the fields in the order they are put. The bracketed keys name
			// fields nested under defunt, and civility is turned into a string by concatenation.
			HashMap<String, String> textParams = new LinkedHashMap<>();

			textParams.put("defunt[firstname]", profil.getFirstName());
			textParams.put("defunt[lastname]", profil.getLastName());
			textParams.put("defunt[civility]", ""+profil.getCivility());
			textParams.put("defunt[dateofdeath]", profil.getDod());
			textParams.put("defunt[dateofbirth]", profil.getDob());

			response = BaseWebService.getInstance().postFile("v2/users/checkdefunts",  textParams);

		}
		catch(Exception e)
		{
			Logger.e(getClass().getName(), "", e);
		}
	}


	/**
	 * Posts the toast to the UI thread, so it can be called from the worker thread.
	 */
	public void showToast(final String message)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Same lazy, non-cancelable dialog as the other tasks; setContentView must come after show to
	 * replace the default content.
	 */
	public void showProgressDialog(boolean show) {

		try {
			if (show) {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(activity,R.style.DialogTransparent);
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

	/**
	 * status is the server body on a 200 and an empty string for any other outcome.
	 */
	public interface CheckListener{
		void finish(String status);
	}

}
