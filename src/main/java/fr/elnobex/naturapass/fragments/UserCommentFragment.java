/*
 * Lets the user write a comment on one publication and posts it to the server from a background
 * task. getInstance stores the publication and an origin code in the arguments, and onCreateView
 * reads them back. The send button checks for a network connection and non-empty text before it
 * starts AddCommentDoInBackround. That task encodes emoji, posts the comment, and handles an
 * expired session by logging in again with stored credentials and retrying. On success, the UI
 * thread adds the returned comment to the fragment's publication and raises its comment count.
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
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserCommentFragment extends BaseFragment {

    private EditText comment_editext;
    /**
     * Origin code from the arguments; falls back to NPConstants.FROM_MUR when the argument is
     * absent.
     */
    private int from;
    private TextView valider_tv;
    private LinearLayout layout_publier;
    private Publications publication;
    /**
     * Copy of the typed text taken on the UI thread, so the background task reads a fixed string
     * and not the live EditText.
     */
    private String commentText;
    private static final String FROM_FRAGMENT = "from_fragment";

    /**
     * The publication and origin are put in a Bundle, which the framework keeps when it recreates
     * the fragment. The "post" key must match the one read in onCreateView.
     */
    public static UserCommentFragment getInstance(Publications post, int from) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("post", post);
        bundle.putInt(FROM_FRAGMENT, from);
        UserCommentFragment fragment = new UserCommentFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_comment_layout, null);
        comment_editext = (EditText) view.findViewById(R.id.desc_ediitext);
        layout_publier = (LinearLayout) view.findViewById(R.id.layout_publier);
        valider_tv = (TextView) view.findViewById(R.id.valider_tv);

        // The send task builds its URL from publication, so the fragment must be created through
        // getInstance for a post to go out.
        if (getArguments() != null) {
            publication = getArguments().getParcelable("post");
            from = getArguments().getInt(FROM_FRAGMENT, NPConstants.FROM_MUR);
        }

        layout_publier.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (InternetConnection.isConnected(mActivity)) {
                    // TextUtils.isEmpty only checks length, so text made only of spaces still
                    // passes and is sent.
                    if (!TextUtils.isEmpty(comment_editext.getText().toString())) {
                        commentText = comment_editext.getText().toString();
                        // Runs on the shared thread pool, so the post is not queued behind other
                        // AsyncTasks on the default serial executor.
                        new AddCommentDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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

    private class AddCommentDoInBackround extends AsyncTask<Void, Void, Void> {

        /**
         * response holds the comment post result and response2 the result of the re-login request.
         */
        private WebResponse response, response2;
        private Comments comments;
        private Intent intent;

        public AddCommentDoInBackround() {

        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            response = new WebResponse();
            // Placeholder code so that runPostExecute sees a non-200 result if the post throws
            // before response is reassigned.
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
            // If the fragment was detached while the request ran, the dialog and views are left
            // untouched.
            if (isAdded()) {
                showProgressDialog(false);
                runPostExecute();
            }
        }

        public void getWebserviceDetails() {

            try {
                // For a post id of 42 this gives "v2/" + publications path + "/42/" + comments
                // path.
                String url = "v2/" + getString(R.string.getpublications_url) + "/"
                        + publication.getPostId() + "/" + getString(R.string.getcomments_url);
                JSONObject jsonObjectData = new JSONObject();
                JSONObject jsonObjectComment = new JSONObject();
                // Sends a body of the form {"comment":{"content":<encoded text>}}.
                jsonObjectComment.put("content", EmojiTextUtils.encodeEmoji(commentText));
                jsonObjectData.put("comment", jsonObjectComment);
                response = BaseWebService.getInstance().post(url, jsonObjectData.toString());

                switch (response.code) {
                    case 200:
                        JSONObject jsonObject = new JSONObject(response.content);
                        // comments stays null when the reply has no "comment" key, so
                        // runPostExecute then adds nothing to the publication.
                        if (jsonObject.has("comment")) {
                            comments = DataParseUtils.parseComment(jsonObject.getJSONObject("comment"),
                                    publication.getPostId());
                            if (comments != null) {
                                // Records in preferences that a comment was added; this happens
                                // only when parsing produced a comment.
                                PreferenceManager.setCommentUpdated(true, mActivity);
                            }
                        }
                        break;
                    case 401:
                        // Without a saved login the session is dropped. deConnect is posted to the
                        // UI thread because this code runs in doInBackground.
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // With a saved login, sign in again with the Facebook id or the stored
                            // email and password, plus the device token and device name.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url)
                                        + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(url);
                            } else {
                                url = getString(R.string.login_url)
                                        + "email="
                                        + PreferenceManager.getLoginUserName(mActivity)
                                        + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity)
                                        + "&device="
                                        + getString(R.string.android)
                                        + "&identifier="
                                        + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1" + "&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                response2 = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            switch (response2.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(response2.content)) {
                                        DataParseUtils
                                                .saveUserProfileData(response2.content, mActivity);
                                        // Once the new profile data is saved, the comment post is
                                        // retried. The retry reassigns response, so runPostExecute
                                        // acts on the retry's result.
                                        getWebserviceDetails();
                                    }
                                    break;
                                // Maintenance: close this activity and open MaintenanceActivity as
                                // the only task, so Back cannot return here.
                                case 503:
                                    mActivity.finish();
                                    intent = new Intent(mActivity, MaintenanceActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);
                                    break;
                                // A rejected re-login is treated as logged out: the session is
                                // cleared and deConnect runs.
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
                                    // Any other re-login code shows the server's reply text to the
                                    // user.
                                    showToast(response2.content);
                                    break;
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        intent = new Intent(mActivity, MaintenanceActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void runPostExecute() {
            // The text is cleared only on success, so the user can resend after a failure.
            if (this.response.code == 200) {
                comment_editext.setText("");
                // The comment is added only if parsing returned one with content. The total is
                // raised by one, for example from 4 to 5.
                if (comments != null && !TextUtils.isEmpty(comments.getContent())) {
                    ArrayList<Comments> comments = publication.getComments();
                    comments.add(this.comments);
                    publication.setComments(comments);
                    int totalcomments = publication.getTotalcomments();
                    publication.setTotalComments(totalcomments + 1);
                }
            }
        }
    }
}
