/*
 * Uploads the publications and messages that were queued in a local content provider for the
 * signed-in user whenever Android runs this sync adapter. onPerformSync reads the user's email
 * from preferences into currentAccount. It then calls checkAndPublishPendingPost, which queries
 * that user's rows, rebuilds a PendingPublication from each one and hands it to publishPost.
 * publishPost either returns normally or throws, and that outcome decides whether the row is
 * deleted, has its retry counter raised, is left alone, or stops the whole pass. publishPost
 * chooses the endpoint and payload format from the row's type string, sends the request through
 * BaseWebService, and for feed-style types broadcasts upload status locally through
 * LocalBroadcastManager.
 */
package fr.elnobex.naturapass.syncadapter;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.exception.ForbiddenException;
import fr.elnobex.naturapass.common.exception.NetworkTimeOutException;
import fr.elnobex.naturapass.common.exception.NotFoundException;
import fr.elnobex.naturapass.common.exception.SessionExpiredException;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;
import fr.elnobex.naturapass.syncadapter.provider.PublishcationEntry;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Define a sync adapter for the app.
 */
class SyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String TAG = "SyncAdapter";

    /**
     * Network connection timeout, in milliseconds.
     */
    private static final int NET_CONNECT_TIMEOUT_MILLIS = 25000;

    /**
     * Network read timeout, in milliseconds.
     */
    private static final int NET_READ_TIMEOUT_MILLIS = 15000;

    /**
     * Content resolver, for performing database operations.
     */
    private final ContentResolver mContentResolver;

    /**
     * Constructor. Obtains handle to content resolver for later use.
     */
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        // The field initializer that sets mContext to null runs as soon as super returns, so this
        // assignment comes after it and holds. The context is kept for preference access, reverse
        // geocoding and local broadcasts.
        mContext = context;
        mContentResolver = context.getContentResolver();
    }

    private final int MAX_RETRY_COUNT = 3;

    private Context mContext = null;

    /**
     * Set from preferences at the start of every sync pass and used as the only selection
     * argument, so the pass handles just that user's queued rows.
     */
    private String currentAccount = null;

    /*
            Content provider query cursor columns.
         */
    public static final int
            COLUMN_ID = 0,
            COLUMN_ENTRY_ID = 1,
            COLUMN_INDEX_ADDRESS = 2,
            COLUMN_INDEX_CONTENT = 3,
            COLUMN_INDEX_OBSERVATION = 4,
            COLUMN_INDEX_FILENAME = 5,
            COLUMN_INDEX_LAT = 6,
            COLUMN_INDEX_LEGEND = 7,
            COLUMN_INDEX_LNG = 8,
            COLUMN_INDEX_PUBLICATIONGROUP = 9,
            COLUMN_INDEX_SHARE = 10,
            COLUMN_INDEX_TAGS = 11,
            COLUMN_INDEX_URLSTRING = 12,
            COLUMN_INDEX_WITHOUTS = 13,
            COLUMN_INDEX_TYPE = 14,
            COLUMN_INDEX_ACCOUNT = 15,
            COLUMN_INDEX_ALTITUDE = 16,
            COLUMN_INDEX_CHASSE = 17,
            COLUMN_INDEX_RETRY_COUNT = 18,
            COLUMN_INDEX_CREATED_TIME = 19,
            COLUMN_INDEX_COLOR = 20;

    /**
     * Columns to select from local data provider.
     */
    private static final String[] PROJECTION = new String[]{
            "_id",
            "entry_id",
            "address",
            "content",
            "observation",
            "fileName",
            "lat",
            "legend",
            "lng",
            "publicationGroup",
            "share",
            "tags",
            "urlString",
            "withouts",
            "mediaType",
            "accountName",
            "altitude",
            "chasses",
            "retryCount",
            "createdTime",
            "color",
    };

    /**
     * Runs on the worker thread the sync framework provides. Checked failures that escape the
     * pending-row loop are turned into SyncResult statistics so the framework can judge the
     * result. numIoExceptions counts as a soft error, which the framework may retry with backoff.
     * numParseExceptions and databaseError count as hard errors.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        Log.i(TAG, "Beginning network synchronization");
        try {
            // The Account argument passed in is not used. The rows are filtered by the email
            // stored in preferences instead.
            currentAccount = PreferenceManager.getEmail(mContext);
            checkAndPublishPendingPost(syncResult);
        } catch (MalformedURLException e) {
            Log.wtf(TAG, "Feed URL is malformed", e);
            // A malformed URL is recorded as a parse exception, a hard error, because retrying
            // would not change the outcome.
            syncResult.stats.numParseExceptions++;
            return;
        } catch (IOException e) {
            Log.e(TAG, "Error reading from network: " + e.toString());
            syncResult.stats.numIoExceptions++;
            return;
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error parsing feed: " + e.toString());
            syncResult.stats.numParseExceptions++;
            return;
        } catch (ParseException e) {
            Log.e(TAG, "Error parsing feed: " + e.toString());
            syncResult.stats.numParseExceptions++;
            return;
        } catch (RemoteException e) {
            Log.e(TAG, "Error updating database: " + e.toString());
            // Marks the sync as failed on the database side, which the framework treats as a hard
            // error.
            syncResult.databaseError = true;
            return;
        } catch (OperationApplicationException e) {
            Log.e(TAG, "Error updating database: " + e.toString());
            syncResult.databaseError = true;
            return;
        }

        // Reached whenever no checked exception escapes. Failures on individual rows are handled
        // inside the loop and never come up this far.
        Log.i(TAG, "Network synchronization complete");
    }

    /**
     * Walks every queued row for currentAccount in cursor order and publishes the rows one at a
     * time. Each row's outcome maps to a table action. Success counts an update and deletes the
     * row. NetworkTimeOutException adds one to the row's retryCount and keeps it.
     * NotFoundException and ForbiddenException delete the row without counting an update.
     * SessionExpiredException ends the loop and leaves the remaining rows for a later sync. Any
     * other exception leaves the row unchanged. The cursor is closed in every path that does not
     * throw.
     */
    public void checkAndPublishPendingPost(SyncResult syncResult) throws IOException, XmlPullParserException, RemoteException, OperationApplicationException, ParseException {
        ContentResolver cr = getContext().getContentResolver();
        Cursor c = null;
        String selectClause = null;
        Log.i(TAG, "Fetching peding entries for publish again");
        // Matches rows on the accountName column, the same column read back at
        // COLUMN_INDEX_ACCOUNT.
        selectClause = "accountName = ?";

        // A null sort order leaves row order to the provider's default.
        c = cr.query(
                PublishcationEntry.Entry.CONTENT_URI,
                PROJECTION,                                  // Columns to return
                selectClause,                                // Rows of the current account
                new String[]{String.valueOf(currentAccount)},
                null
        );

        // A null cursor and an empty result both end the pass early. The cursor is closed first
        // when one exists.
        if (c == null || c.getCount() == 0) {
            Log.i(TAG, "Nothing Found c = null");
            if (c != null) {
                c.close();
            }
            return;
        }

        Log.i(TAG, "Found " + c.getCount() + " pending entries. Computing publish solution...");

        while (c.moveToNext()) {
            PendingPublication pendingPublication = new PendingPublication();
            Log.i(TAG, "syncResult.stats.numEntries = " + syncResult.stats.numEntries);
            // numEntries counts every row visited, including rows whose publish attempt later
            // fails.
            syncResult.stats.numEntries++;
            // The local _id identifies the row when it is deleted or updated. It is separate from
            // entry_id, which becomes the guid sent to the server.
            int id = c.getInt(COLUMN_ID);
            // entry_id is stored as the publication id. publishPost sends it as publication[guid]
            // for media posts and as guid for chat messages.
            pendingPublication.setId(c.getString(COLUMN_ENTRY_ID));
            pendingPublication.setAddress(c.getString(COLUMN_INDEX_ADDRESS));
            pendingPublication.setContent(c.getString(COLUMN_INDEX_CONTENT));
            pendingPublication.setObservation(c.getString(COLUMN_INDEX_OBSERVATION));
            pendingPublication.setAltitude(c.getString(COLUMN_INDEX_ALTITUDE));
            pendingPublication.setFileName(c.getString(COLUMN_INDEX_FILENAME));
            pendingPublication.setLat(c.getString(COLUMN_INDEX_LAT));
            pendingPublication.setLegend(c.getString(COLUMN_INDEX_LEGEND));
            pendingPublication.setLon(c.getString(COLUMN_INDEX_LNG));
            pendingPublication.setPublicationGroup(c.getString(COLUMN_INDEX_PUBLICATIONGROUP));
            pendingPublication.setShare(c.getString(COLUMN_INDEX_SHARE));
            pendingPublication.setTags(c.getString(COLUMN_INDEX_TAGS));
            pendingPublication.setUrlString(c.getString(COLUMN_INDEX_URLSTRING));
            pendingPublication.setWithouts(c.getString(COLUMN_INDEX_WITHOUTS));
            pendingPublication.setType(c.getString(COLUMN_INDEX_TYPE));
            pendingPublication.setPublicationChasse(c.getString(COLUMN_INDEX_CHASSE));
            pendingPublication.setCreatedTime(c.getString(COLUMN_INDEX_CREATED_TIME));
            pendingPublication.setColor(c.getString(COLUMN_INDEX_COLOR));
            Uri uri = null;
            try {
                // The stored retry count is copied onto the publication so the timeout branch
                // below can write back a value one higher.
                int retryCount = c.getInt(COLUMN_INDEX_RETRY_COUNT);
                pendingPublication.setRetryCount(retryCount);
                Log.i(TAG, " retryCount = " + retryCount);
                // Returns normally only when the server answered 200 or 206. Every other outcome
                // leaves through one of the exceptions caught below.
                publishPost(pendingPublication, id);
                syncResult.stats.numUpdates++;
                // The per-row URI is CONTENT_URI with the local _id appended, so a row with _id 7
                // is deleted through CONTENT_URI/7.
                uri = PublishcationEntry.Entry.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
                cr.delete(uri, null, null);
                syncResult.stats.numDeletes++;
            } catch (NetworkTimeOutException e) {
                e.printStackTrace();
                uri = PublishcationEntry.Entry.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
                ContentValues values = new ContentValues();
                // Raises the stored counter by exactly one, for example from 2 to 3. The row stays
                // queued for the next sync.
                values.put("retryCount", (pendingPublication.getRetryCount() + 1));
                cr.update(uri, values, null, null);
            } catch (NotFoundException e) {
                // A 404 means the target no longer exists on the server, so the row is dropped
                // instead of being retried.
                uri = PublishcationEntry.Entry.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
                cr.delete(uri, null, null);
                syncResult.stats.numDeletes++;
            } catch (ForbiddenException e) {
                e.printStackTrace();
                // A 403 also drops the row, because the user cannot post to that target.
                uri = PublishcationEntry.Entry.CONTENT_URI.buildUpon().appendPath(Integer.toString(id)).build();
                cr.delete(uri, null, null);
                syncResult.stats.numDeletes++;
            } catch (SessionExpiredException e) {
                e.printStackTrace();
                // Leaving the loop keeps this row and every row after it untouched for a later
                // sync. The cursor is still closed below.
                break;
            } catch (Exception e) {
                // Any other failure, including IOExceptions raised during the request, leaves the
                // row as it is without raising retryCount, and the loop moves on to the next row.
                e.printStackTrace();
            }
        }
        c.close();
    }

    /**
     * Sends one queued item and turns the server's answer into either a normal return or an
     * exception for the caller. First it announces "uploading" for the five feed-style types and
     * fills in a missing address from the coordinates. Then it builds the request body for the
     * row's type. Finally it checks the response code, broadcasting completed, partial, failed or
     * session-expired status where that applies. The same Intent is reused for every broadcast, so
     * later putExtra calls overwrite the status key set here.
     */
    private void publishPost(PendingPublication pendingPublication, int id) throws NetworkTimeOutException, IOException, ForbiddenException, SessionExpiredException {
        WebResponse response = new WebResponse();
        String type = pendingPublication.getType();
        Intent intent = new Intent();
        intent.setAction("naturapass.publishing_intent_filter");
        intent.putExtra("naturapass.publishing_type", type);
        intent.putExtra("naturapass.publishing_status", "naturapass.publishing_status.uploading");
        // Only photo, video, message and the two signalement types report progress through
        // broadcasts. Chat, group chat and discussion messages are sent silently.
        if (type.equalsIgnoreCase("PHOTO_TYPE") || type.equalsIgnoreCase("VIDEO_TYPE") || type.equalsIgnoreCase("MESSAGE_TYPE") || type.equalsIgnoreCase("SIGNALEMENT_PHOTO_TYPE") ||
                type.equalsIgnoreCase("SIGNALEMENT_TEXT_TYPE")) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        }
        // Only the message branch reads this flag, to rewrite the geolocation inside the stored
        // JSON. The photo and video branches take the address from the field directly.
        boolean addressAdded = false;

        // Geocoding runs only when the address is null or empty and both latitude and longitude
        // are non-empty strings.
        if ((pendingPublication.getAddress() == null || pendingPublication.getAddress().length() == 0)
                && pendingPublication.getLat() != null && pendingPublication.getLat().length() > 0
                && pendingPublication.getLon() != null && pendingPublication.getLon().length() > 0) {
            try {
                // If a coordinate does not parse as a double, or geocoding throws, the exception
                // is caught. The address then stays as it was and addressAdded stays false.
                String address = CommonMethods.getCompleteAddressString(mContext, Double.parseDouble(pendingPublication.getLat()), Double.parseDouble(pendingPublication.getLon()));
                pendingPublication.setAddress(address);
                Log.d(TAG, "refetch address " + address);
                addressAdded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Holds the text sent with a "completed" broadcast. It stays empty for the types that set
        // no message.
        String message = "";
        // Photo posts are sent as a multipart file upload. LinkedHashMap keeps insertion order, so
        // the form fields go out in exactly the order they are put. The field names use bracket
        // notation for nested objects.
        if (type.equalsIgnoreCase("PHOTO_TYPE") || type.equalsIgnoreCase("SIGNALEMENT_PHOTO_TYPE")) {
            message = pendingPublication.getContent();
            HashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("publication[content]", pendingPublication.getContent());
            params.put("publication[guid]", pendingPublication.getId());
            // An empty or null color is sent as an empty string so the key is always present.
            if (!TextUtils.isEmpty(pendingPublication.getColor())) {
                params.put("publication[publicationcolor]", pendingPublication.getColor());
            } else {
                params.put("publication[publicationcolor]", "");
            }
            params.put("publication[sharing][share]", pendingPublication.getShare());
            params.put("publication[sharing][withouts]", pendingPublication.getWithouts());
            params.put("publication[groups]", pendingPublication.getPublicationGroup());
            params.put("publication[hunts]", pendingPublication.getPublicationChasse());
            params.put("publication[legend]", pendingPublication.getLegend());
            params.put("publication[created]",  pendingPublication.getCreatedTime());
            params.put("publication[geolocation][latitude]", pendingPublication.getLat());
            params.put("publication[geolocation][longitude]", pendingPublication.getLon());
            params.put("publication[geolocation][altitude]", pendingPublication.getAltitude());
            params.put("publication[geolocation][address]", pendingPublication.getAddress());
            params.put("publication[media][legend]", pendingPublication.getLegend());
            params.put("publication[media][tags]", pendingPublication.getTags());
            // The file field joins a new 14-digit timestamp name ending in ".jpg", a "--"
            // separator, and the stored file name, in that order.
            params.put("publication[media][file]", getImageFileName() + "--" + pendingPublication.getFileName());
            params.put("publication[type]", "2");
            // The observation column is expected to hold JSON of the form {"observation":{...}}.
            // Only the specific, receivers, category, animal and attachments keys are flattened
            // into observation[...] fields.
            if (!TextUtils.isEmpty(pendingPublication.getObservation())) {
                try {
                    JSONObject main = new JSONObject(pendingPublication.getObservation());
                    if (main.has("observation")) {
                        JSONObject jsonObservation = main.getJSONObject("observation");
                        if (jsonObservation.has("specific")) {
                            params.put("observation[specific]", jsonObservation.getString("specific"));
                        }
                        if (jsonObservation.has("receivers")) {
                            JSONArray jsonReceivers = jsonObservation.getJSONArray("receivers");
                            if (jsonReceivers != null && jsonReceivers.length() > 0) {
                                // Each receiver gets its own indexed key, so two receivers produce
                                // observation[receivers][0][receiver] and
                                // observation[receivers][1][receiver].
                                for (int i = 0; i < jsonReceivers.length(); i++) {
                                    JSONObject obj = jsonReceivers.getJSONObject(i);
                                    params.put("observation[receivers][" + i + "][receiver]", obj.getString("receiver"));
                                }
                            }
                        }
                        if (jsonObservation.has("category")) {
                            params.put("observation[category]", jsonObservation.getString("category"));
                        }
                        if (jsonObservation.has("animal")) {
                            params.put("observation[animal]", jsonObservation.getString("animal"));
                        }
                        if (jsonObservation.has("attachments")) {
                            JSONArray jsonAttachments = jsonObservation.getJSONArray("attachments");
                            if (jsonAttachments != null && jsonAttachments.length() > 0) {
                                // Each attachment adds a label and a value under the same index,
                                // for example observation[attachments][0][label] and
                                // observation[attachments][0][value].
                                for (int i = 0; i < jsonAttachments.length(); i++) {
                                    JSONObject obj = jsonAttachments.getJSONObject(i);
                                    params.put("observation[attachments][" + i + "][label]", obj.getString("label"));
                                    params.put("observation[attachments][" + i + "][value]", obj.getString("value"));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // A JSON error stops the flattening where it happened. Fields added before the
                    // error stay in params, and the publication is still sent.
                    e.printStackTrace();
                }
            }

            Logger.i(TAG, params.toString());
            // Photo, video and message posts all go to this same observations-sharings endpoint.
            response = BaseWebService.getInstance().postFile("v2/publications/observations/sharings", params);

        } else if (type.equalsIgnoreCase("VIDEO_TYPE")) {
            message = pendingPublication.getContent();

            HashMap<String, String> params = new LinkedHashMap<String, String>();
            params.put("publication[content]", pendingPublication.getContent());
            params.put("publication[guid]", pendingPublication.getId());

            if (!TextUtils.isEmpty(pendingPublication.getColor())) {
                params.put("publication[publicationcolor]", pendingPublication.getColor());
            } else {
                params.put("publication[publicationcolor]", "");
            }

            params.put("publication[sharing][share]", pendingPublication.getShare());
            params.put("publication[sharing][withouts]", pendingPublication.getWithouts());

            params.put("publication[groups]", pendingPublication.getPublicationGroup());
            params.put("publication[hunts]", pendingPublication.getPublicationChasse());

            params.put("publication[legend]", pendingPublication.getLegend());
            params.put("publication[created]",  pendingPublication.getCreatedTime());
            params.put("publication[geolocation][latitude]", pendingPublication.getLat());
            params.put("publication[geolocation][longitude]", pendingPublication.getLon());
            params.put("publication[geolocation][altitude]", pendingPublication.getAltitude());
            params.put("publication[geolocation][address]", pendingPublication.getAddress());
            params.put("publication[media][legend]", pendingPublication.getLegend());
            params.put("publication[media][tags]", pendingPublication.getTags());
            // The file value uses a new ".mp4" timestamp name, then "--", then the stored file
            // name.
            params.put("publication[media][file]", getVideoFileName() + "--" + pendingPublication.getFileName());
            params.put("publication[type]", "2");
            if (!TextUtils.isEmpty(pendingPublication.getObservation())) {
                try {
                    JSONObject main = new JSONObject(pendingPublication.getObservation());
                    if (main.has("observation")) {
                        JSONObject jsonObservation = main.getJSONObject("observation");
                        if (jsonObservation.has("specific")) {
                            params.put("observation[specific]", jsonObservation.getString("specific"));
                        }
                        if (jsonObservation.has("receivers")) {
                            JSONArray jsonReceivers = jsonObservation.getJSONArray("receivers");
                            if (jsonReceivers != null && jsonReceivers.length() > 0) {
                                for (int i = 0; i < jsonReceivers.length(); i++) {
                                    JSONObject obj = jsonReceivers.getJSONObject(i);
                                    params.put("observation[receivers][" + i + "][receiver]", obj.getString("receiver"));
                                }
                            }
                        }
                        if (jsonObservation.has("category")) {
                            params.put("observation[category]", jsonObservation.getString("category"));
                        }
                        if (jsonObservation.has("animal")) {
                            params.put("observation[animal]", jsonObservation.getString("animal"));
                        }
                        if (jsonObservation.has("attachments")) {
                            JSONArray jsonAttachments = jsonObservation.getJSONArray("attachments");
                            if (jsonAttachments != null && jsonAttachments.length() > 0) {
                                for (int i = 0; i < jsonAttachments.length(); i++) {
                                    JSONObject obj = jsonAttachments.getJSONObject(i);
                                    params.put("observation[attachments][" + i + "][label]", obj.getString("label"));
                                    params.put("observation[attachments][" + i + "][value]", obj.getString("value"));
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            Logger.i(TAG, params.toString());
            response = BaseWebService.getInstance().postFile("v2/publications/observations/sharings", params);

        } else if (type.equalsIgnoreCase("MESSAGE_TYPE") || type.equalsIgnoreCase("SIGNALEMENT_TEXT_TYPE")) {
            try {
                JSONObject jsonObject = new JSONObject(pendingPublication.getContent());
                // The publication's geolocation object is replaced only when an address was just
                // geocoded. Latitude, longitude and altitude are written as the stored strings.
                if (addressAdded) {
                    JSONObject objectPublication = jsonObject.getJSONObject("publication");
                    JSONObject objectGeoLocation = new JSONObject();
                    objectGeoLocation.put("longitude", pendingPublication.getLon());
                    objectGeoLocation.put("latitude", pendingPublication.getLat());
                    objectGeoLocation.put("altitude", pendingPublication.getAltitude());
                    objectGeoLocation.put("address", pendingPublication.getAddress());
                    objectPublication.remove("geolocation");
                    objectPublication.put("geolocation", objectGeoLocation);
                }
                // The "observation" object from the observation column is merged into the body as
                // a top-level key.
                if (!TextUtils.isEmpty(pendingPublication.getObservation())) {
                    JSONObject jsonObservation = new JSONObject(pendingPublication.getObservation());
                    if (jsonObservation.has("observation")) {
                        jsonObject.put("observation", jsonObservation.getJSONObject("observation"));
                    }
                }

                // The broadcast message is taken from publication.content in the body, because the
                // raw column holds JSON rather than display text.
                if (jsonObject.has("publication")) {
                    JSONObject objectPublication = jsonObject.getJSONObject("publication");
                    if (objectPublication.has("content")) {
                        message = objectPublication.getString("content");
                    }
                }
                Logger.i(TAG, jsonObject.toString());
                response = BaseWebService.getInstance().post("v2/publications/observations/sharings", jsonObject.toString());
            } catch (Exception e) {
                // Any exception here, whether from JSON parsing or from the request, is caught.
                // Execution then reaches the status check below with whatever response holds at
                // that point.
                e.printStackTrace();
            }
        } else if (type.equalsIgnoreCase("CHAT_MESSAGE_TYPE")) {
            // Chat messages go to a lounge whose id comes from the chasses column.
            String url = "lounges/" + pendingPublication.getPublicationChasse() + "/messages";
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", pendingPublication.getContent());
                jsonObject.put("create_time", pendingPublication.getCreatedTime());
                jsonObject.put("guid", pendingPublication.getId());
                response = BaseWebService.getInstance().post(url, jsonObject.toString());
                // Both status exceptions are thrown inside the try but are not JSONExceptions, so
                // they reach the caller, which deletes the row.
                if (response.code == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new NotFoundException();
                } else if (response.code == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new ForbiddenException();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equalsIgnoreCase("GROUP_CHAT_MESSAGE_TYPE")) {
            // Group chat messages go to a group whose id comes from the publicationGroup column.
            String url = "v2/groups/" + pendingPublication.getPublicationGroup() + "/messages";
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("content", pendingPublication.getContent());
                jsonObject.put("create_time", pendingPublication.getCreatedTime());
                jsonObject.put("guid", pendingPublication.getId());
                response = BaseWebService.getInstance().post(url, jsonObject.toString());
                if (response.code == HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new NotFoundException();
                } else if (response.code == HttpURLConnection.HTTP_FORBIDDEN) {
                    throw new ForbiddenException();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (type.equalsIgnoreCase("DISCUSSION_MESSAGE_TYPE")) {
            message = pendingPublication.getContent();
            // For discussion messages the stored content is posted verbatim as the request body.
            // Only 404 is turned into a specific exception.
            response = BaseWebService.getInstance().post("v1/messages", message);
            if (response.code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new NotFoundException();
            }
        }
        // Both 200 OK and 206 Partial Content count as success, so the caller deletes the row.
        if (response.code == HttpURLConnection.HTTP_OK || response.code == 206) {
            if (type.equalsIgnoreCase("PHOTO_TYPE") || type.equalsIgnoreCase("VIDEO_TYPE") || type.equalsIgnoreCase("MESSAGE_TYPE") || type.equalsIgnoreCase("SIGNALEMENT_PHOTO_TYPE") ||
                    type.equalsIgnoreCase("SIGNALEMENT_TEXT_TYPE")) {
                // Feed-style successes set a preference flag and store the raw response body under
                // "added_publications".
                PreferenceManager.setPostMessageAdded(true, mContext);
                PreferenceUtils.saveString("added_publications", response.content, mContext);
                // A 206 broadcasts "partialcompleted" with a fixed notice in place of the user's
                // text.
                if (response.code == 206) {
                    intent.putExtra("naturapass.publishing_status", "naturapass.publishing_status.partialcompleted");
                    intent.putExtra("naturapass.publishing_content",
                            "Votre publication a bien \u00e9t\u00e9 ajout\u00e9e, mais il se peut que certaines donn\u00e9es soient manquantes");
                } else {
                    intent.putExtra("naturapass.publishing_status", "naturapass.publishing_status.completed");
                    intent.putExtra("naturapass.publishing_content", message);
                }
                try {
                    // The server-side publication id is read from publication.id in the response.
                    // If parsing fails, that extra is simply left off the broadcast.
                    JSONObject jsonObject = new JSONObject(response.content);
                    jsonObject = jsonObject.getJSONObject("publication");
                    intent.putExtra("naturapass.publishing.id", jsonObject.getString("id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        } else {
            Log.d(TAG, response.content);
            if (type.equalsIgnoreCase("PHOTO_TYPE") || type.equalsIgnoreCase("VIDEO_TYPE") || type.equalsIgnoreCase("MESSAGE_TYPE") || type.equalsIgnoreCase("SIGNALEMENT_PHOTO_TYPE") ||
                    type.equalsIgnoreCase("SIGNALEMENT_TEXT_TYPE")) {
                // A 401 on a feed-style type broadcasts session_expired and then throws
                // SessionExpiredException, which makes the caller stop the whole pass.
                if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    intent.putExtra("naturapass.publishing_status", "naturapass.publishing_status.session_expired");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                    throw new SessionExpiredException();
                } else {
                    // A failed broadcast carries the response body and the local _id so a receiver
                    // can tell which queued row failed.
                    intent.putExtra("naturapass.publishing_status", "naturapass.publishing_status.failed");
                    intent.putExtra("naturapass.publishing_content", response.content);
                    intent.putExtra("naturapass.publishing.local_id", id);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }
            }
            // Every other code, such as a 500, or a 401 on a chat type, ends up as
            // NetworkTimeOutException. The caller then raises the row's retryCount and keeps the
            // row.
            throw new NetworkTimeOutException();
        }
    }

    /**
     * Builds a name from the current local time as yyyyMMddHHmmss plus ".jpg". Locale.US keeps the
     * digits ASCII on every device locale, and two calls within the same second return the same
     * name.
     */
    private String getImageFileName() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date date = new Date();
        return df.format(date) + ".jpg";
    }

    /**
     * Same 14-digit timestamp pattern as the image name, ending in ".mp4" instead.
     */
    private String getVideoFileName() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date date = new Date();
        return df.format(date) + ".mp4";
    }
}
