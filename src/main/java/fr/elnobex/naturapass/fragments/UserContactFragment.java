/*
 * Lets the user type free-text feedback and posts it to "v2/users/feedbacks" from a background
 * task. The send button checks for a network connection and non-empty text, copies the text and
 * starts SendFeedbackInBackround. That task encodes emoji, posts the body, and on an expired
 * session logs in again with stored credentials and retries. When it finishes with code 200, the
 * input is cleared.
 */
package fr.elnobex.naturapass.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Comments;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

public class UserContactFragment extends BaseFragment {

    private EditText comment_editext;
    private TextView valider_tv;
    private LinearLayout layout_publier;
    /**
     * Snapshot of the input taken on the UI thread and read by the background task.
     */
    private String commentText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_contact_layout, null);
        comment_editext = (EditText) view.findViewById(R.id.desc_ediitext);
        layout_publier = (LinearLayout) view.findViewById(R.id.layout_publier);
        valider_tv = (TextView) view.findViewById(R.id.valider_tv);

        layout_publier.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (InternetConnection.isConnected(mActivity)) {
                    // Only empty text is refused; text made only of spaces still passes
                    // TextUtils.isEmpty.
                    if (!TextUtils.isEmpty(comment_editext.getText().toString())) {
                        commentText = comment_editext.getText().toString();
                        // Uses the shared thread pool instead of the default serial AsyncTask
                        // executor.
                        new SendFeedbackInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        CommonMethods.showAlert(mActivity, getString(R.string.enter_all_fields));
                    }
                } else {
                    showToastNoNetwork();
                }
            }
        });
        setupViews(view, true);

        valider_tv.setTypeface(helevita_bold);

        return view;
    }

    private class SendFeedbackInBackround extends AsyncTask<Void, Void, Void> {

        /**
         * response is the feedback post result; response2 is the re-login result.
         */
        private WebResponse response, response2;
        private Comments comments;
        private Intent intent;

        public SendFeedbackInBackround() {

        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            // Placeholder code: if the post throws before response is set, runPostExecute sees 400
            // and keeps the text.
            response.code = 400;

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
            // Skips the dialog and view updates when the fragment is no longer attached.
            if (isAdded()) {
                showProgressDialog(false);
                runPostExecute();
            }
        }

        public void getWebserviceDetails() {

            try {
                JSONObject jsonObjectData = new JSONObject();
                // The body is a single object, {"content":<encoded text>}.
                jsonObjectData.put("content", EmojiTextUtils.encodeEmoji(commentText));
                response = BaseWebService.getInstance().post("v2/users/feedbacks", jsonObjectData.toString());

                switch (response.code) {
                    case 200:
                        // The reply is parsed only as a check. If it throws, the catch below
                        // handles it, and response still holds 200.
                        new JSONObject(response.content);
                        break;
                    case 401:
                        // Without a saved login the session is cleared and deConnect is posted to
                        // the UI thread, since this runs off it.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            String url;
                            // Re-login uses the Facebook id or the stored email and password,
                            // together with the device token and device name.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                                        + "&device=" + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url) + "email="
                                        + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device="
                                        + getString(R.string.android) + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1"
                                        + "&name=" + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            switch (response2.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(response2.content)) {
                                        DataParseUtils.saveUserProfileData(response2.content, mActivity);
                                        // The feedback post is retried after the profile is saved.
                                        // The retry overwrites response, which runPostExecute then
                                        // checks.
                                        getWebserviceDetails();
                                    }
                                    break;
                                // Maintenance mode: finish and start MaintenanceActivity in a
                                // cleared new task.
                                case 503:
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    break;
                                // A re-login rejected with 403, 404 or 401 logs the user out.
                                case 403:
                                case 404:
                                case 401:
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                default:
                                    // Other re-login codes show the server's reply as a toast.
                                    showToast(response2.content);
                                    break;
                            }
                        }
                        break;
                    // Same maintenance handling as for the re-login, applied to the feedback post
                    // itself.
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    default:
                        // Any other code from the feedback post shows the server's reply text.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void runPostExecute() {
            // The input is cleared only when the final post returned 200, so a failed send keeps
            // the text for another try.
            if (this.response.code == 200) {
                comment_editext.setText("");
            }
        }
    }
}
