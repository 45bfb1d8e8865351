/*
 * Shows one hunt member and lets the user change that member's participation, validate a pending
 * invitation or remove the member. onCreateView reads the member and the hunt from the fragment
 * arguments and wires the three participation rows to showNextStep. showNextStep hands the choice
 * and the member data to ModificationParticipateStep2 on the back stack. Two AsyncTasks do the
 * network work: each sends one request off the UI thread, handles a 401 by logging in again and
 * retrying, and on 200 sets the member_chasse_refresh preference before updating the screen. Both
 * tasks are started only from click listeners set in onCreateView, so the member fields they read
 * are already filled.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

public class ModificationParticipateStep1 extends BaseFragment {

    private RelativeLayout valider_invitee;
    private RelativeLayout rl_owner;
    private RelativeLayout non_participate_layout;
    private RelativeLayout perhap_participate;
    private RelativeLayout participate_layout;

    private RelativeLayout btn_back, btn_cancel, delete_non_member;

    private TextView non_participate_tv, participate_tv, perhap_participate_tv;
    /**
     * Built once in onCreateView and used only for the member avatar.
     */
    private DisplayImageOptions avatarOptions;

    private MesLounges lounges;
    private LinearLayout participant_option_layout;

    /**
     * Participation code: 0 not participating, 1 participating, 2 maybe. The three choice rows set
     * it, and it picks which label is drawn bold.
     */
    private int mParticipation;
    private String memberID = "", memberName, memberPhoto, memberComment;
    boolean memberAdmin = false;
    /**
     * -1, which is also the default when the argument is absent, marks a non-member and 0 a
     * pending invitation. Any other value takes the regular member path.
     */
    private int memberAccess = -1;

    private String userTag;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.modify_participate_layout, container, false);
        participate_layout = (RelativeLayout) view.findViewById(R.id.participate_layout);

        perhap_participate = (RelativeLayout) view.findViewById(R.id.perhap_participate);
        participant_option_layout = (LinearLayout) view.findViewById(R.id.participant_option_layout);
        participate_tv = (TextView) view.findViewById(R.id.participate_tv);
        perhap_participate_tv = (TextView) view.findViewById(R.id.perhap_participate_tv);
        non_participate_tv = (TextView) view.findViewById(R.id.non_participate_tv);
        rl_owner = (RelativeLayout) view.findViewById(R.id.owner_layout);
        btn_cancel = (RelativeLayout) view.findViewById(R.id.btn_cancel);
        delete_non_member = (RelativeLayout) view.findViewById(R.id.delete_non_member);
        valider_invitee = (RelativeLayout) view.findViewById(R.id.valider_invitee);
        btn_back = (RelativeLayout) view.findViewById(R.id.btn_previous);
        non_participate_layout = (RelativeLayout) view.findViewById(R.id.non_participate_layout);

        ImageView imgAvatar = (ImageView) view.findViewById(R.id.owner_avatar);
        ImageView img_crow = (ImageView) view.findViewById(R.id.img_crow);
        TextView tvTitle = (TextView) view.findViewById(R.id.etape_title_tv);
        TextView memberNameTV = (TextView) view.findViewById(R.id.owner_name);
        // While loading, for an empty URI and on failure, the avatar falls back to the circle
        // placeholder. Memory and disk caching are both on, and bitmaps are drawn rounded with a
        // radius of 90 in RGB_565.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle)
                .cacheInMemory(true).displayer(new RoundedBitmapDisplayer(90)).imageScaleType(ImageScaleType.EXACTLY)
                .cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
        // Without arguments every member field keeps its default (memberID empty, memberAccess -1,
        // mParticipation 0) and lounges stays null, so no click listener below is attached.
        if (getArguments() != null) {
            lounges = getArguments().getParcelable("chasseObject");

            memberID = getArguments().getString("MemberID");
            memberName = getArguments().getString("MemberName");
            memberPhoto = getArguments().getString("MemberPhoto");
            memberComment = getArguments().getString("Comment");
            memberAdmin = getArguments().getBoolean("MemberAdmin", false);
            memberAccess = getArguments().getInt("MemberAccess", -1);
            mParticipation = getArguments().getInt("MemberParticipate", 0);
            userTag = getArguments().getString("UserTag");

            // For a non-member only the title changes; no avatar is loaded and the name keeps its
            // layout color.
            if (memberAccess == -1) {
                tvTitle.setText(R.string.modify_non_member);
            } else {

                memberNameTV.setTextColor(Color.parseColor("#825e41"));
                // The stored photo value is a path appended to the base image URL.
                imageLoader.displayImage(BaseWebService.getBaseImageUrl() + memberPhoto, imgAvatar, avatarOptions);
                // a pending invitation must be validated before participation can be changed
                if (memberAccess == 0) {
                    // The validate button replaces the participation options until
                    // ValidateInviteeDoInBackground succeeds and swaps them back.
                    valider_invitee.setVisibility(View.VISIBLE);
                    participant_option_layout.setVisibility(View.GONE);
                    valider_invitee.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            ValidateInviteeDoInBackground task = new ValidateInviteeDoInBackground();
                            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                }
            }
            // The name is shown for members and non-members alike.
            memberNameTV.setText(memberName);

        }

        // The crown image marks an admin member.
        if (memberAdmin) {
            img_crow.setVisibility(View.VISIBLE);
        } else {
            img_crow.setVisibility(View.GONE);
        }
        // Every click handler depends on the hunt object. loungeID is set here because
        // ValidateInviteeDoInBackground builds its URL from it rather than from lounges.
        if (lounges != null) {

            loungeID = lounges.getLoungeId();
            // Back and cancel both leave through onBackPress without sending anything.
            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPress();
                }
            });

            btn_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPress();
                }
            });

            non_participate_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Each choice row stores its code and moves straight to step two; nothing is
                    // sent to the server from this screen.
                    mParticipation = 0;
                    showNextStep();

                }
            });

            participate_layout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mParticipation = 1;
                    showNextStep();

                }
            });

            perhap_participate.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    mParticipation = 2;
                    showNextStep();

                }
            });
            // Removal is offered only for a member who is neither an admin nor the hunt owner.
            // TextUtils.equals compares the IDs even when either one is null.
            if (!memberAdmin && !TextUtils.equals(memberID, lounges.getOwnerId())) {
                delete_non_member.setVisibility(View.VISIBLE);
                delete_non_member.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String text = getString(R.string.delete_hunt_member_msg, memberName);
                        String title = getString(R.string.delete_hunt_member_title);
                        // A pending invitee (0) or a non-member (-1) gets the invitee title, while
                        // the message text stays the same.
                        if (memberAccess == 0 || memberAccess == -1) {
                            title = getString(R.string.delete_hunt_invitee_title);
                        }

                        // The delete request starts only after the user confirms in the dialog.
                        CommonMethods.showConfirmMessage(mActivity, title, text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DeleteMemberDoInBackground task = new DeleteMemberDoInBackground();
                                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                    }
                });

            } else {
                delete_non_member.setVisibility(View.GONE);
            }

        }

        setupViews(view, true);

        // Bolds the label of the current choice. A value outside 0 to 2 falls to the default case
        // and leaves all three labels regular.
        switch (mParticipation) {
            case 0:
                non_participate_tv.setTypeface(roboto_bold);
                break;

            case 1:
                participate_tv.setTypeface(roboto_bold);

                break;
            case 2:
                perhap_participate_tv.setTypeface(roboto_bold);
                break;

            default:
                break;
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Shows the action bar again on every resume, with a white title for the hunt screen.
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.salon);
    }

    /**
     * Builds the arguments for ModificationParticipateStep2 from the current fields; the choice is
     * passed as Participation, not MemberParticipate. The new fragment is added over this one
     * rather than replacing it and goes on the back stack, so pressing back returns to this view
     * unchanged.
     */
    private void showNextStep() {

        Bundle bundle = new Bundle();
        bundle.putParcelable("chasseObject", lounges);
        bundle.putInt("Participation", mParticipation);
        bundle.putString("MemberID", memberID);
        bundle.putString("MemberName", memberName);
        bundle.putString("MemberPhoto", memberPhoto);
        bundle.putBoolean("MemberAdmin", memberAdmin);
        bundle.putString("Comment", memberComment);
        bundle.putInt("MemberAccess", memberAccess);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ModificationParticipateStep2 modificationParticipateStep2 = new ModificationParticipateStep2();
        modificationParticipateStep2.setArguments(bundle);
        ft.add(R.id.content_frame, modificationParticipateStep2, "ModificationParticipateStep2");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Removes the member from the hunt. On success it flags the member list for refresh and leaves
     * this screen.
     */
    public class DeleteMemberDoInBackground extends AsyncTask<Void, Integer, Void> {
        private WebResponse response, sessionResponse;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Presetting 400 means that if the request throws before response is reassigned,
            // showDetails sees a failure and does nothing.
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
            // Skips all UI work if the fragment was detached while the request ran.
            if (isAdded()) {
                showProgressDialog(false);
                showDetails();
            }
        }

        /**
         * Non-members and members use different endpoints. With hunt 12 and member 34,
         * memberAccess -1 gives <lounges_url>/12/notmembers/34, and any other value gives
         * <lounges_url>/34/joins/12.
         */
        public void getWebserviceDetails() {

            try {
                String url = "";
                if (memberAccess == -1) {
                    url = getString(R.string.lounges_url) + "/" + lounges.getLoungeId() + "/notmembers/" + memberID;
                    response = BaseWebService.getInstance().delete(url);

                } else {
                    url = getString(R.string.lounges_url) + "/" + memberID + "/joins/" + lounges.getLoungeId();
                    response = BaseWebService.getInstance().delete(url);
                }
                // Only 200 is a success; showDetails later acts on the same response.code.
                switch (response.code) {
                    case 200:
                        break;

                    case 401:
                        // Without a saved login the session cannot be renewed, so it is cleared
                        // and the user is disconnected on the UI thread.
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // get new session from webservice
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                // The login request is built from the stored credentials, device
                                // token and device name and is sent without the expired session.
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                sessionResponse = BaseWebService.getInstance().getWithoutSession(url);

                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                sessionResponse = BaseWebService.getInstance().getWithoutSession(url);
                            }

                            // A 503 on login means maintenance, handled the same way as a 503 on
                            // the main request.
                            if (sessionResponse.code == 503) {

                                mActivity.finish();
                                Intent i = new Intent(mActivity, MaintenanceActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else if (sessionResponse.code == 200) {
                                // After a successful login the profile data is saved and the whole
                                // request runs again; its new response replaces the 401 one, so
                                // showDetails sees the retried result. If the content is empty,
                                // response stays 401 and nothing more happens.
                                if (!TextUtils.isEmpty(sessionResponse.content)) {
                                    DataParseUtils.saveUserProfileData(sessionResponse.content, mActivity);

                                    getWebserviceDetails();
                                }
                            } else if (sessionResponse.code == 401 || sessionResponse.code == 403 || sessionResponse.code == 404) {
                                // A login refused with 401, 403 or 404 clears the session and
                                // disconnects the user.
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                // Any other login status shows the server's message.
                                showToast(sessionResponse.content);
                            }
                        }
                        break;

                    case 503:

                        // NEW_TASK together with CLEAR_TASK makes the maintenance screen the only
                        // activity left in the task.
                        mActivity.finish();
                        Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;
                    default:
                        // Any other status shows the server's message, and the screen stays open.
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        public void showDetails() {

            try {
                // Only a 200 leaves the screen; the refresh flag tells the member list to reload.
                if (response.code == 200) {
                    PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
                    onBackPress();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Accepts a pending invitation for the member. On success it keeps this screen open and
     * reveals the participation options.
     */
    public class ValidateInviteeDoInBackground extends AsyncTask<Void, Integer, Void> {
        private WebResponse response, sessionResponse;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Same preset as the delete task, so an exception is treated as a failure.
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
            if (isAdded()) {
                showProgressDialog(false);
                showDetails();
            }
        }

        public void getWebserviceDetails() {

            try {
                String url = "";

                // With loungeID 12 and member 34 this gives
                // <lounges_url>/12/<users_url>/34/<join_url1>.
                url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.users_url) + "/" + memberID + "/" + getString(R.string.join_url1);

                // Sent as a PUT with no body.
                response = BaseWebService.getInstance().put(url, null);

                // Status handling follows the delete task: 401 renews the session and retries, 503
                // opens the maintenance screen, and any other failure shows the server's message.
                switch (response.code) {
                    case 200:
                        break;

                    case 401:
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // get new session from webservice
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid="
                                        + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                                        + PreferenceManager.getDeviceName(mActivity);
                                sessionResponse = BaseWebService.getInstance().getWithoutSession(url);

                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password="
                                        + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                                        + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                sessionResponse = BaseWebService.getInstance().getWithoutSession(url);
                            }


                            if (sessionResponse.code == 503) {

                                mActivity.finish();
                                Intent i = new Intent(mActivity, MaintenanceActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            } else if (sessionResponse.code == 200) {
                                if (!TextUtils.isEmpty(sessionResponse.content)) {
                                    DataParseUtils.saveUserProfileData(sessionResponse.content, mActivity);

                                    // The retry overwrites response, so showDetails acts on the
                                    // retried status.
                                    getWebserviceDetails();
                                }
                            } else if (sessionResponse.code == 401 || sessionResponse.code == 403 || sessionResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.runOnUiThread(new Runnable() {
                                    public void run() {
                                        mActivity.deConnect();
                                    }
                                });
                            } else {
                                showToast(sessionResponse.content);
                            }
                        }
                        break;

                    case 503:

                        mActivity.finish();
                        Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        public void showDetails() {
            try {
                // After validation the invitee can choose a participation right away; the swap
                // undoes the visibility set in onCreateView for memberAccess 0.
                if (response.code == 200) {
                    PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
                    participant_option_layout.setVisibility(View.VISIBLE);
                    valider_invitee.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
