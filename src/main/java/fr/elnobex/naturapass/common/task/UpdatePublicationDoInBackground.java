/*
 * Sends one kind of edit for a publication to the server as a PUT request, chosen by a type code,
 * and then updates the in-memory publication and the local map cache from the reply. onPreExecute
 * shows a blocking progress dialog and sets a default response with code 400. doInBackground then
 * runs getWebserviceDetails off the UI thread, and onPostExecute dismisses the dialog and reports
 * the result through UpdateListener. A 401 reply starts a fresh login with the stored credentials
 * and repeats the same request, and a 503 reply replaces the activity with the maintenance screen.
 * The response field is shared between the background step and the UI step and carries the result
 * from one to the other.
 */
package fr.elnobex.naturapass.common.task;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.CommonCacheDB;
import fr.elnobex.naturapass.database.PublicationDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdatePublicationDoInBackground extends AsyncTask<Void, Void, Void> {


	/**
	 * Type codes passed to the constructor. Each selects one URL suffix and request body in
	 * getWebserviceDetails. TYPE_OBSERVATION and TYPE_COLOR also get their own reply handling in
	 * onPostExecute. Any other value sends no request and leaves the default 400 response in
	 * place, so the listener is told the edit failed.
	 */
	public static final int TYPE_CONTENT = 0;
	public static final int TYPE_CARTE = 1;
	public static final int TYPE_LEGEND = 2;
	public static final int TYPE_OBSERVATION = 3;
	public static final int TYPE_SHARE = 4;
	public static final int TYPE_COLOR = 5;
	public static final int TYPE_STATUS = 6;

	public interface UpdateListener {
		/**
		 * Called on the UI thread from onPostExecute. publication is the same object given to the
		 * constructor, updated in place; it is null on failure, or on success when a generic-type
		 * reply has an empty body.
		 */
		void finish(boolean successRespnse, Publications publication);
	}

	private Publications publication;
	private MainActivity mActivity;
	private ProgressDialog mProgressDialog;
	/**
	 * Result of the main PUT. It is created in onPreExecute with code 400, so an exception or a
	 * missing connection before any request still reads as a failure in onPostExecute.
	 */
	private WebResponse response;
	/**
	 * Reply of the re-login call, made only after a 401.
	 */
	private WebResponse response1;
	private UpdateListener listener;
	private Intent intent;
	private int type;

	/**
	 * The listener is called without a null check, and type should be one of the TYPE_ constants.
	 */
	public UpdatePublicationDoInBackground(MainActivity activity, Publications publication, UpdateListener listner, int type) {
		mActivity = activity;
		this.publication = publication;
		this.listener = listner;
		this.type = type;
	}

	@Override
	protected void onPreExecute() {
		// The dialog is not cancelable, so the user waits until onPostExecute dismisses it.
		showProgressDialog(true);
		response = new WebResponse();
		response.code = 400;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// getWebserviceDetails already catches its own exceptions; this catch is a second
			// guard so the task still reaches onPostExecute.
			getWebserviceDetails();
		} catch (Exception e) {
			Logger.d(getClass().getName(), "", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		showProgressDialog(false);
		// Any other code ends in finish(false, null), including the default 400 and a 401 whose
		// re-login failed. After a successful re-login, response holds the retried result.
		if (response.code == 200) {
			PreferenceManager.setPostMessageEdited(true, mActivity);
			CommonCacheDB instance = CommonCacheDB.getInstance();

			// The edit flag and the stored post id are written before any parsing, so both remain
			// set even if parsing later throws.
			PreferenceUtils.saveString("updated_publication_id",publication.getPostId(), mActivity);


			// An observation reply may carry the observation itself or a whole publication. Either
			// way the local observation list is replaced: for example, {"observation":{...}}
			// becomes a one-element list.
			if (type == TYPE_OBSERVATION) {
				try {
					if (!TextUtils.isEmpty(response.content)) {
						JSONObject jsonObject = new JSONObject(response.content);
						if (jsonObject.has("observation")) {
							Observation observation = DataParseUtils.parserObservation(jsonObject.getJSONObject("observation"));
							if (observation != null) {
								ArrayList<Observation> listObs = new ArrayList<Observation>();
								listObs.add(observation);
								publication.setObservation(listObs);
							}
						} else {
							if (jsonObject.has("publication")) {
								Publications publi = DataParseUtils.parsePublication(jsonObject.getJSONObject("publication"));
								if (publi != null) {
									publication.setObservation(publi.getObservation());
									publication.setUpdatedTime(publi.getUpdatedTime());
								}
							}
						}
						// When the server sends a "sqlite" array, the map rows are refreshed from
						// it; otherwise the local map row is built from the updated publication.
						if (jsonObject.has("sqlite")) {
							instance.updateAllPublicationsOnMap(jsonObject.getJSONArray("sqlite"), false);
						} else {
							addOrUpdatePublicationToDB(publication);
						}
					}
					// Also reached when the body is empty, so an observation edit with no reply
					// content still reports success with the unchanged publication.
					listener.finish(true, publication);
				} catch (Exception e) {
					Logger.d(getClass().getName(), "", e);
					listener.finish(false, null);
				}
			} else if (type == TYPE_COLOR) {

				if (!TextUtils.isEmpty(response.content)) {
					try {
						JSONObject jsonObject = new JSONObject(response.content);
						if (jsonObject.has("publication")) {
							// Only the marker photo, the pictogram and the updated time are copied
							// back from the server copy.
							Publications publi = DataParseUtils.parsePublication(jsonObject.getJSONObject("publication"));
							if (publi != null) {
								publication.setMarkerPhoto(publi.getMarkerPhoto());
								publication.setMarkerPicto(publi.getMarkerPicto());
								publication.setUpdatedTime(publi.getUpdatedTime());
							}
							if (jsonObject.has("sqlite")) {
								instance.updateAllPublicationsOnMap(jsonObject.getJSONArray("sqlite"), false);
							} else {
								addOrUpdatePublicationToDB(publication);
							}
							listener.finish(true, publication);
						}

					} catch (Exception e) {
						Logger.d(getClass().getName(), "", e);
						listener.finish(false, null);
					}
				}

			} else {
				// Used for content, map, legend, share and status edits. Only the updated time and
				// the users are copied back. An empty body counts as success but passes null, so
				// listeners must accept a null publication on success.
				if(!TextUtils.isEmpty(response.content)) {
					try {
						JSONObject jsonObject = new JSONObject(response.content);
						if (jsonObject.has("publication")) {
							Publications publi = DataParseUtils.parsePublication(jsonObject.getJSONObject("publication"));
							if (publi != null) {
								publication.setUpdatedTime(publi.getUpdatedTime());
								publication.setUsers(publi.getUsers());
							}
							if (jsonObject.has("sqlite")) {
								instance.updateAllPublicationsOnMap(jsonObject.getJSONArray("sqlite"), false);
							} else {
								addOrUpdatePublicationToDB(publication);
							}
							listener.finish(true, publication);
						}

					} catch (Exception e) {
						Logger.d(getClass().getName(), "", e);
						listener.finish(false, null);
					}
				}else{
					listener.finish(true, null);
				}
			}
		} else {
			listener.finish(false, null);
		}
	}

	/**
	 * Builds the URL "v2/publications/<postId>/<suffix>" and a JSON body for the type, sends the
	 * PUT, then acts on the status code. It runs on the background thread and calls itself again
	 * after a successful re-login, so the edit is retried with the new session.
	 */
	public void getWebserviceDetails() {

		try {

			JSONObject jsonObject = new JSONObject();
			JSONObject jsonObjectValues = new JSONObject();

			// Without connectivity no request is sent. The code is set to 400 with the no-internet
			// text, which falls to the default case below and is shown as a toast.
			if (ConnectivityUtils.isConnected(mActivity)) {
				String url = "";
				switch (type) {

				case TYPE_CONTENT:
					url = "v2/publications/" + publication.getPostId() + "/content";
					// Emoji in the text are encoded before sending.
					jsonObject.put("content", EmojiTextUtils.encodeEmoji(publication.getContent()));
					response = BaseWebService.getInstance().put(url, jsonObject.toString());
					break;
				case TYPE_CARTE:
					url = "v2/publications/" + publication.getPostId() + "/geolocation";
					jsonObject.put("longitude", publication.getLongi());
					jsonObject.put("latitude", publication.getLati());
					jsonObject.put("altitude", publication.getAltitude());
					jsonObject.put("address", publication.getAddress());
					response = BaseWebService.getInstance().put(url, jsonObject.toString());
					break;
				case TYPE_LEGEND:
					url = "v2/publications/" + publication.getPostId() + "/legend";
					jsonObject.put("legend", publication.getLegend());
					response = BaseWebService.getInstance().put(url, jsonObject.toString());
					break;
				case TYPE_OBSERVATION:
					url = "v2/publications/" + publication.getPostId() + "/observations";
					// The body is not built here: it is the raw string stored under obser_value,
					// sent unchanged, or an empty body when nothing is stored.
					String category = PreferenceUtils.getString("obser_value", "", mActivity);
					response = BaseWebService.getInstance().put(url, category);
					break;
				case TYPE_SHARE:
					url = "v2/publications/" + publication.getPostId() + "/sharing";
					// Each ID list is a comma-separated preference string. Empty or the literal
					// "null" becomes the string "[]"; otherwise each non-empty piece is parsed to
					// an int, so "12,,7" gives [12,7]. A non-numeric piece throws
					// NumberFormatException, which the outer catch logs, and no request is sent.
					String withOutKey = PreferenceManager.getWithOutID(mActivity);
					if (TextUtils.isEmpty(withOutKey) || (withOutKey.equals("null"))) {
						jsonObjectValues.put("withouts", "[]");
					} else {
						JSONArray jsonArrayUserIds = new JSONArray();
						String userIDs[] = withOutKey.split(",");
						for (int index = 0; index < userIDs.length; index++) {
							if (!TextUtils.isEmpty(userIDs[index])) {
								jsonArrayUserIds.put(Integer.parseInt(userIDs[index]));
							}
						}
						jsonObjectValues.put("withouts", jsonArrayUserIds);
					}
					String typeName = PreferenceManager.getPublicationSettingShareOption(mActivity);
					// An empty share option is sent as "0".
					jsonObjectValues.put("share", TextUtils.isEmpty(typeName) ? "0" : typeName);

					// -- groups --
					String postGroupIDs = PreferenceUtils.getString("publication_group_ids", "null", mActivity);
					if (TextUtils.isEmpty(postGroupIDs) || (postGroupIDs.equals("null"))) {
						jsonObjectValues.put("groups", "[]");
					} else {
						JSONArray jsonArray = new JSONArray();
						String notificationUserIDs[] = postGroupIDs.split(",");
						for (int index = 0; index < notificationUserIDs.length; index++) {
							if (!TextUtils.isEmpty(notificationUserIDs[index])) {
								jsonArray.put(Integer.parseInt(notificationUserIDs[index]));
							}
						}
						jsonObjectValues.put("groups", jsonArray);
					}
					// -- Hunts --
					String postHuntIDs = PreferenceUtils.getString("publication_hunt_ids", null, mActivity);
					if (TextUtils.isEmpty(postHuntIDs) || (postHuntIDs.equals("null"))) {
						jsonObjectValues.put("hunts", "[]");
					} else {
						JSONArray jsonArray = new JSONArray();
						String notificationHuntIDs[] = postHuntIDs.split(",");
						for (int index = 0; index < notificationHuntIDs.length; index++) {
							if (!TextUtils.isEmpty(notificationHuntIDs[index])) {
								jsonArray.put(Integer.parseInt(notificationHuntIDs[index]));
							}
						}
						jsonObjectValues.put("hunts", jsonArray);
					}
					// -- Users --
					String postPeopleIDs = PreferenceUtils.getString("publication_person_ids", null, mActivity);
					if (TextUtils.isEmpty(postPeopleIDs) || (postPeopleIDs.equals("null"))) {
						jsonObjectValues.put("users", "[]");
					} else {
						JSONArray jsonArray = new JSONArray();
						String nTaskUserIDs[] = postPeopleIDs.split(",");
						for (int index = 0; index < nTaskUserIDs.length; index++) {
							if (!TextUtils.isEmpty(nTaskUserIDs[index])) {
								jsonArray.put(Integer.parseInt(nTaskUserIDs[index]));
							}
						}
						jsonObjectValues.put("users", jsonArray);
					}

					// The final body is
					// {"sharing":{"withouts":..,"share":..,"groups":..,"hunts":..,"users":..}}.
					jsonObject.put("sharing", jsonObjectValues);
					response = BaseWebService.getInstance().put(url, jsonObject.toString());
					break;

				case TYPE_STATUS:
					url = "v2/publications/" + publication.getPostId() + "/status";
					jsonObject.put("publication_status", (publication.getStatusNumber()));
					response = BaseWebService.getInstance().put(url, jsonObject.toString());
					break;

				case TYPE_COLOR:
					url = "v2/publications/" + publication.getPostId() + "/color";
					// Without a color, an empty string is sent as publicationcolor.
					if (publication.getColor() != null) {
						jsonObject.put("publicationcolor", publication.getColor().id);
					} else {
						jsonObject.put("publicationcolor", "");
					}
					response = BaseWebService.getInstance().put(url, jsonObject.toString());
					break;
				default:
					break;
				}
			} else {
				response.code = 400;
				response.content = mActivity.getString(R.string.no_internet);
			}

			// This switch runs on the background thread. Code 200 needs nothing here because
			// onPostExecute handles it.
			switch (response.code) {
			case 200:
				break;
			case 503:
				// Closes the current activity and opens the maintenance screen as a new task that
				// clears the back stack.
				mActivity.finish();
				intent = new Intent(mActivity, MaintenanceActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				mActivity.startActivity(intent);
				break;
			case 401:
				// With a saved login, the app signs in again through a session-less GET, using
				// either the Facebook id or the stored email and password. Without a saved login,
				// the session id is cleared and the user is disconnected.
				if (PreferenceManager.isSaveLogin(mActivity)) {

					String url1 = "";
					if (PreferenceManager.isFBLogin(mActivity)) {
						url1 = mActivity.getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + mActivity.getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

						response1 = BaseWebService.getInstance().getWithoutSession(url1);
					} else {

						url1 = mActivity.getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + mActivity.getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);

						response1 = BaseWebService.getInstance().getWithoutSession(url1);
					}
					if (response1.code == 503) {
						mActivity.finish();
						Intent intent = new Intent(mActivity, MaintenanceActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						mActivity.startActivity(intent);
					} else if (response1.code == 200) {
						if (!TextUtils.isEmpty(response1.content)) {
							DataParseUtils.saveUserProfileData(response1.content, mActivity);
							// After the login reply's profile data is saved, the whole request is
							// repeated, and its result replaces response. An empty login body
							// skips the retry, so the original 401 stays.
							getWebserviceDetails();
						}
					} else if (response1.code == 401 || response1.code == 403 || response1.code == 404) {
						// A rejected re-login clears the session id. deConnect is posted to the UI
						// thread because this code runs in the background.
						PreferenceManager.setSessionID(null, mActivity);
						mActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mActivity.deConnect();
							}
						});
					} else {

						// Any other login failure shows the login reply's text.
						mActivity.showToast(response1.content);
					}
				} else {
					PreferenceManager.setSessionID(null, mActivity);
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							mActivity.deConnect();
						}
					});
				}
				break;
			default:
				// Any other code, including the no-connection 400, shows the response content as a
				// toast.
				mActivity.showToast(response.content);
				break;
			}
		} catch (Exception e) {
			Logger.e(getClass().getName(), "", e);
		}
	}

	/**
	 * Does nothing when the activity is null. The dialog is created once and reused, and
	 * setContentView must follow show() so the custom progress layout replaces the default one.
	 * Any exception from showing or dismissing is logged and ignored.
	 */
	public void showProgressDialog(boolean isShow) {
		if (mActivity == null) {
			return;
		}
		try {
			if (isShow) {
				if (mProgressDialog == null) {
					mProgressDialog = new ProgressDialog(mActivity, R.style.DialogTransparent);
					mProgressDialog.setCancelable(false);
				}
				mProgressDialog.show();
				mProgressDialog.setContentView(R.layout.progress_bar_layout);
			} else {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}
		} catch (Exception e) {
			Logger.e(getClass().getName(), "", e);
		}
	}
	
	/**
	 * Only geolocated publications, whose getGeoLoc equals "true" in any case, are written to the
	 * local map table. The row is looked up by numeric post id, and a new CarteLocal is inserted
	 * or the existing one is overwritten. Ids, coordinates and share are parsed from strings, so a
	 * bad value throws, and the calling branch in onPostExecute then reports failure.
	 */
	private void addOrUpdatePublicationToDB(Publications publication) {
		if (!publication.getGeoLoc().equalsIgnoreCase("true")) {
			return;
		}
		PublicationDB db = PublicationDB.getInstance();
		CarteLocal carteLocal = db.getCarteLocal(Integer.parseInt(publication.getPostId()));
		if (carteLocal == null) {
			CarteLocal carteLocal1 = new CarteLocal();
			carteLocal1.postId = Integer.parseInt(publication.getPostId());
			carteLocal1.ownerId = Integer.parseInt(publication.getOwnerId());
			carteLocal1.type = publication.getMediaType();
			carteLocal1.lat = Double.parseDouble(publication.getLati());
			carteLocal1.lon = Double.parseDouble(publication.getLongi());
			carteLocal1.legend = publication.getLegend();
			carteLocal1.picto = publication.getMarkerPicto();

			carteLocal1.sharing = Integer.valueOf(publication.getShare());
			carteLocal1.groups = publication.getStringGroupIDsWithQuote();
			carteLocal1.hunts = publication.getStringHuntIDsWithQuote();
			carteLocal1.sharedUsers = publication.getStringUserIDsWithQuote();
			// Both sharing flags are set to 1 for the new row.
			carteLocal1.isSharingFriend = 1;
			carteLocal1.isSharingMember = 1;

			if (publication.getObservation() != null && publication.getObservation().size() > 0) {
				// The category comes from the first observation and is left unset when there is
				// none.
				carteLocal1.category_id = publication.getObservation().get(0).id;
			}
			
			db.add(carteLocal1);

		} else {
			// The stored post id is kept, and an existing category_id stays when the publication
			// has no observations.
			carteLocal.type = publication.getMediaType();
			carteLocal.ownerId = Integer.parseInt(publication.getOwnerId());
			carteLocal.lat = Double.parseDouble(publication.getLati());
			carteLocal.lon = Double.parseDouble(publication.getLongi());
			carteLocal.legend = publication.getLegend();
			carteLocal.picto = publication.getMarkerPicto();
			carteLocal.sharing = Integer.valueOf(publication.getShare());
			carteLocal.groups = publication.getStringGroupIDsWithQuote();
			carteLocal.hunts = publication.getStringHuntIDsWithQuote();
			carteLocal.sharedUsers = publication.getStringUserIDsWithQuote();
			carteLocal.isSharingFriend = 1;
			carteLocal.isSharingMember = 1;
			if (publication.getObservation() != null && publication.getObservation().size() > 0) {
				carteLocal.category_id = publication.getObservation().get(0).id;
			}
			db.update(carteLocal);
		}
	}

}
