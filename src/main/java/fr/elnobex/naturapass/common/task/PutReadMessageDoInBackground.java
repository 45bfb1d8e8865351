/*
 * Marks a conversation's messages as read on the server and works out the new unread-discussion
 * count. The background step PUTs a small JSON body holding the conversation id. On a 200,
 * onPostExecute subtracts the returned readCount from the stored "DISCUSSION_NOTIFY_COUNT", sets
 * the "conversion_refresh" flag and gives the result to the listener.
 */
package fr.elnobex.naturapass.common.task;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import fr.elnobex.naturapass.bean.Conversation;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONException;
import org.json.JSONObject;

public class PutReadMessageDoInBackground extends AsyncTask<Void, Void, Void> {

    private PutReadMessageListener listener;
    private Conversation conversion;
    private WebResponse response;
    private Context mContext;

    public interface PutReadMessageListener {
        void finish(int readCount, boolean isRefresh);
    }

    public PutReadMessageDoInBackground(Conversation conversion, Context context, PutReadMessageListener listener) {
        this.conversion = conversion;
        this.listener = listener;
        this.mContext = context;

    }

    @Override
    protected void onPreExecute() {
        response = new WebResponse();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The body is built by string concatenation; for example, id 42 gives
            // {"conversation":{"id":42}}.
            String data = "{\"conversation\":{\"id\":" + conversion.id + "}}";
            response = BaseWebService.getInstance().put("v1/read/message", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // If response is null, the listener is never called; after an exception, the empty
        // WebResponse from onPreExecute is still in place.
        if (response == null) {
            return;
        }
        // Any code other than 200 also skips the listener.
        if (response.code == 200) {
            int currentCount = PreferenceUtils.getInt("DISCUSSION_NOTIFY_COUNT", 0, mContext);
            boolean isRefresh = false;
            // A stored count of 0 or an empty body passes the count through unchanged with
            // isRefresh false. Worked cases: count 5 with readCount 2 gives 3, and count 5 with
            // readCount 7 gives -2, which is clamped to 0. A JSONException leaves the count
            // unchanged and isRefresh false.
            if (currentCount != 0 && !TextUtils.isEmpty(response.content)) {
                try {
                    JSONObject jsonObject = new JSONObject(response.content);
                    if (jsonObject.has("readCount")) {
                        currentCount -= jsonObject.getInt("readCount");
                        if (currentCount < 0) {
                            currentCount = 0;
                        }
                    }
                    // The flag is set even when the body has no readCount. The new count is only
                    // passed to the listener and is not written back here.
                    PreferenceUtils.saveBoolean("conversion_refresh", true, mContext);
                    isRefresh = true;
                } catch (JSONException e) {
                    Logger.d(getClass().getName(), "", e);
                }
            }
            listener.finish(currentCount, isRefresh);
        }

    }
}
