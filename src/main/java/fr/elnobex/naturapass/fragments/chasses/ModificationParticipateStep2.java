/*
 * Fills the confirmation screen from the arguments of step 1 and, on the next button, sends the
 * chosen participation and the trimmed public comment as a JSON PUT in a background task.
 * memberAccess picks the endpoint: -1 targets the hunt's notmembers path and any other value the
 * subscriber's participation path. The task copies the comment on the UI thread before the
 * request, retries once per successful re-login on 401, and acts on the result only for a 200
 * answer: it raises the member refresh flag, updates the cached hunt when the edited member is the
 * current user, and pops back.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

/**
 * Second step of an admin's change to a participant's participation: the choice of step 1
 * ("Participation") is confirmed with the participant's comment and sent. A member
 * ("MemberAccess" from 0) and a participant without an account (-1) are updated through their own
 * paths; both steps close afterwards.
 */
public class ModificationParticipateStep2 extends BaseFragment {

    private MesLounges lounges;
    private EditText comment_edt;
    private int mParticipation;
    /**
     * Stays -1 when there are no arguments or no "MemberAccess" key, so that case takes the
     * non-member title and the notmembers URL.
     */
    private int memberAccess = -1;
    /**
     * getString may replace this with null when "MemberID" is absent, which is why onPostExecute
     * tests for null before comparing.
     */
    private String memberID = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.modify_participate_step2_layout, container, false);
        TextView tvTitle = (TextView) view.findViewById(R.id.etape_title_tv);
        TextView memberNameTV = (TextView) view.findViewById(R.id.owner_name);
        TextView participationTV = (TextView) view.findViewById(R.id.participation_tv);
        ImageView imgAvatar = (ImageView) view.findViewById(R.id.owner_avatar);
        ImageView img_crow = (ImageView) view.findViewById(R.id.img_crow);
        comment_edt = (EditText) view.findViewById(R.id.comment_edt);
        RelativeLayout btn_back = (RelativeLayout) view.findViewById(R.id.btn_previous);
        RelativeLayout btn_cancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
        RelativeLayout btn_suivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);

        DisplayImageOptions avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true).displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        // Without arguments the fields keep their defaults, lounges stays null and loungeID is not
        // set here.
        if (getArguments() != null) {
            lounges = getArguments().getParcelable("chasseObject");
            mParticipation = getArguments().getInt("Participation", 0);
            memberID = getArguments().getString("MemberID");
            memberAccess = getArguments().getInt("MemberAccess", -1);
            memberNameTV.setText(getArguments().getString("MemberName"));
            img_crow.setVisibility(getArguments().getBoolean("MemberAdmin", false) ? View.VISIBLE : View.GONE);
            String comment = getArguments().getString("Comment");
            // The literal text "null" counts as no comment, so the field stays empty rather than
            // showing that word.
            if (!TextUtils.isEmpty(comment) && !comment.equals("null"))
                comment_edt.setText(comment);
            // Non-members get their own title and no avatar request, so imgAvatar keeps whatever
            // the layout shows.
            if (memberAccess == -1) {
                tvTitle.setText(R.string.modify_non_member);
            } else {
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + getArguments().getString("MemberPhoto"), imgAvatar, avatarOptions);
            }
        }
        // loungeID is the inherited field that the task's URL is built from.
        if (lounges != null)
            loungeID = lounges.getLoungeId();

        // 1 participates, 2 maybe, 0 does not
        switch (mParticipation) {
            case 1:
                participationTV.setText(R.string.participe);
                break;
            case 2:
                participationTV.setText(R.string.ne_sais_pas);
                break;
            default:
                participationTV.setText(R.string.ne_participe_pas);
                break;
        }

        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPress();
            }
        };
        btn_back.setOnClickListener(backListener);
        btn_cancel.setOnClickListener(backListener);

        btn_suivant.setSelected(true);
        btn_suivant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (InternetConnection.isConnected(mActivity))
                    new UpdateParticipateDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    showToastNoNetwork();
            }
        });

        setupViews(view, true);
        participationTV.setTypeface(roboto_bold);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.salon);
    }

    private class UpdateParticipateDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private String comment;

        @Override
        protected void onPreExecute() {
            // Preset to 400 so that an exception before or during the request leaves a non-200
            // code and onPostExecute keeps the screen open.
            response = new WebResponse();
            response.code = 400;
            // Read here on the UI thread; doInBackground and onPostExecute use this copy, not the
            // EditText.
            comment = comment_edt.getText().toString().trim();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        /**
         * With loungeID 12 and memberID "34", a non-member gives lounges_url + "/12/notmembers/34"
         * and a member gives lounges_url + "/12/" + subscribers_url + "/34/participation".
         */
        public void getWebserviceDetails() {
            try {
                JSONObject params = new JSONObject();
                params.put("participation", mParticipation);
                params.put("publicComment", comment);
                String url;
                if (memberAccess == -1) {
                    url = getString(R.string.lounges_url) + "/" + loungeID + "/notmembers/" + memberID;
                } else {
                    url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.subscribers_url) + "/" + memberID + "/participation";
                }
                response = BaseWebService.getInstance().put(url, params.toString());
                switch (response.code) {
                    case 200:
                        break;
                    // After a successful re-login the same request is sent again and response
                    // holds the retry's answer; if re-login fails the 401 stays and nothing else
                    // is shown.
                    case 401:
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    // Any other code shows the server's content as a toast and leaves the screen
                    // open.
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may have been detached while the request ran; returning here avoids
            // touching the activity or views.
            if (!isAdded())
                return;
            showProgressDialog(false);
            if (response.code == 200) {
                PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
                // Only when the edited participant is the logged-in user is the hunt object
                // updated in place and the participation-updated preference set.
                if (memberID != null && memberID.equals(PreferenceManager.getUserId(mActivity))) {
                    lounges.setSubscriberparticipation(mParticipation);
                    lounges.setSubscriberPublicComment(comment);
                    PreferenceManager.setSubscriberParticipationUpdated(true, mActivity);
                }
                // Popped twice so that this step and step 1 both leave and the user lands on the
                // screen that opened step 1; on failure neither pop happens.
                onBackPress();
                onBackPress();
            }
        }
    }
}
