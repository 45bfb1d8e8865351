/*
 * Drives the invitation step that follows creating or editing a deceased person's profile, or
 * creating or opening a group, all on one layout. The "from" argument picks the labels, which
 * buttons show and where the finish, back and cancel actions lead. Each invitation channel opens
 * another fragment over this one, except Facebook, which opens a share dialog. Its result comes
 * back through onActivityResult to the CallbackManager made in onCreateView. A group payment runs
 * in a web view, and its outcome is read back in onResume from a stored preference flag.
 */
package fr.elnobex.naturapass.fragments.mesdefunts;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetSubscriptionGroupTransactionTask;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.fragments.amis.AmisInviteBaseContact;
import fr.elnobex.naturapass.fragments.groups.CreateGroupSuccess;
import fr.elnobex.naturapass.fragments.groups.PaymentWebviewfragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Locale;

public class InviteToDefuntFragment extends DefunBaseFragment {

    private View rootView;
    private TextView etape_title_tv, etape_desc_tv, amis_tv, invite_mes_group_tv;
    private TextView publier_tv;
    private RelativeLayout invite_name_layout, invite_email_layout, invite_fb_layout, invite_tel_layout;
    private RelativeLayout layout_publier, btn_payment;
    /**
     * ID read from the "defuntID" argument; in the group flows it holds the group ID and must
     * parse as an integer when no group object is passed.
     */
    private String objectID = "";
    private ShareDialog shareDialog;
    private CallbackManager callbackManager;
    /**
     * Which flow opened the screen, compared against NPConstants values; stays 0 when there are no
     * arguments.
     */
    private int from = 0;
    /**
     * Set only in the profile creation and profile update flows; stays empty otherwise, so the
     * Facebook text then has no name.
     */
    private String defuntName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Clears the pending-step flag as soon as the invite step is shown.
        PreferenceUtils.remove("show_step_3_pending", mActivity);
        // The callback manager must exist before the dialog registers on it; onActivityResult
        // later forwards results to this same instance.
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(mActivity);
        shareDialog.registerCallback(callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {}

                    @Override
                    public void onCancel() {}

                    @Override
                    public void onError(FacebookException exception) {}
                });
        rootView = inflater.inflate(R.layout.create_defunt_step_invite, container, false);
        rootView.findViewById(R.id.header).setVisibility(View.GONE);
        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        etape_desc_tv = (TextView) rootView.findViewById(R.id.etape_desc_tv);

        amis_tv = (TextView) rootView.findViewById(R.id.invite_mes_amis);
        
        invite_mes_group_tv = (TextView) rootView.findViewById(R.id.invite_mes_group);
        
        invite_name_layout = (RelativeLayout) rootView
                .findViewById(R.id.invite_name_layout);
        invite_email_layout = (RelativeLayout) rootView
                .findViewById(R.id.invite_email_layout);
        invite_fb_layout = (RelativeLayout) rootView
                .findViewById(R.id.invite_fb_layout);
        invite_tel_layout = (RelativeLayout) rootView
                .findViewById(R.id.invite_tel_layout);
        
        final TextView inviteNonMemberTv = (TextView) rootView
                .findViewById(R.id.invite_non_member_tv);
        
        final TextView inviteMemberTv = (TextView) rootView
                .findViewById(R.id.invite_member_tv);

        publier_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        layout_publier = (RelativeLayout) rootView
                .findViewById(R.id.btn_suivant);
        btn_payment = (RelativeLayout) rootView
                .findViewById(R.id.btn_payment);

        // The Facebook and SMS rows share here, while the name and email rows open invite forms
        // for members and non-members.
        invite_fb_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                postMessageToFacebook();
            }
        });
        
        invite_tel_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                shareInviteBySMS();
            }
        });
        
        invite_name_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showInviteMemberNaturapass();
            }
        });

        invite_email_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showInviteNonMemberNaturapass();
            }
        });

        if (getArguments() != null) {
            objectID = getArguments().getString("defuntID");
            from = getArguments().getInt("from");
            // For FROM_CREATE_PROFIL the else branch below also runs and sets the label again, so
            // the label that stays is envoyer_low; the name lookup here is what lasts.
            if (from == NPConstants.FROM_CREATE_PROFIL) {
                publier_tv.setText(mActivity.getString(R.string.envoyer_low).toUpperCase(Locale.getDefault()));
                DefuntProfil defunt = DefuntDB.getInstance().get(objectID);
                if (defunt != null) {
                    defuntName = defunt.getFirstName()+" "+defunt.getLastName();
                }
            }
            // Example: with FROM_CREATE_GROUP the finish label is group_finish_txt and the payment
            // button shows; with FROM_GROUP the label becomes termine and the button is hidden
            // again.
            if (from == NPConstants.FROM_CREATE_GROUP || from == NPConstants.FROM_GROUP) {
                etape_title_tv.setText(mActivity.getString(R.string.group_invite_title1));
                publier_tv.setText(mActivity.getString(R.string.group_finish_txt));
                btn_payment.setVisibility(View.VISIBLE);
                groupObject = getArguments().getParcelable("groupObject");
                if (null == groupObject) {
                    groupObject = new MesGroupItem();
                    groupObject.setGroupID(Integer.valueOf(objectID));
                }
                if (from == NPConstants.FROM_GROUP) {
                    publier_tv.setText(R.string.termine);
                    btn_payment.setVisibility(View.GONE);
                }
            } else {
                //when invite_to_defunt
                etape_title_tv.setText(mActivity.getString(R.string.invite_to_defunt));
                publier_tv.setText(mActivity.getString(R.string.envoyer_low));
                btn_payment.setVisibility(View.GONE);

                if (from==NPConstants.FROM_UPDATE_PROFIL){
                    publier_tv.setText(R.string.termine);

                    DefuntProfil defunt = DefuntDB.getInstance().get(objectID);
                    if (defunt != null) {
                        defuntName = defunt.getFirstName()+" "+defunt.getLastName();
                    }
                }
            }
        }

        btn_payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Payment starts only while the group is being created, even though the button is
                // visible just in that flow.
                if (from == NPConstants.FROM_CREATE_GROUP) {
                    executePayment(groupObject);
                }
            }
        });
        layout_publier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Profile creation closes the whole flow; group creation closes it and then opens
                // the group; the other flows go back, which only acts for FROM_GROUP and
                // FROM_UPDATE_PROFIL.
                switch (from){
                    case NPConstants.FROM_CREATE_PROFIL:
                        onCancelClick();
                        break;
                    case NPConstants.FROM_CREATE_GROUP:
                        onCancelClick();
                        if (groupObject != null) {
                            enterGroup(groupObject, groupObject.getGroupID());
                        }
                        break;
                    default:
                        onBackPress();
                }

            }
        });
        // Only the profile update flow shows a back button in the header.
        boolean showBtnBack = (from==NPConstants.FROM_UPDATE_PROFIL);
        handleHeaderBotton(rootView,showBtnBack);
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Other flows go through onCancelClick, which for FROM_UPDATE_PROFIL ends in
                // onBackPress too.
                if (from == NPConstants.FROM_GROUP){
                    onBackPress();
                }else {
                    onCancelClick();
                }
            }
        });
        setupViews(rootView, true);

        amis_tv.setTypeface(roboto_medium);
        invite_mes_group_tv.setTypeface(roboto_medium);
        inviteMemberTv.setTypeface(roboto_medium);
        inviteNonMemberTv.setTypeface(roboto_medium);

        return rootView;
    }

    /**
     * Back is ignored in the creation flows, so the user leaves them only through the finish or
     * cancel actions.
     */
    @Override
    public void onBackPress() {
        if (from == NPConstants.FROM_GROUP
                || from == NPConstants.FROM_UPDATE_PROFIL) {
            super.onBackPress();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        int title_txt;
        if (from == NPConstants.FROM_CREATE_GROUP) {
            title_txt = R.string.defunt_create_group;
        } else if (from == NPConstants.FROM_GROUP) {
            title_txt = R.string.group1;
        } else {
            title_txt = R.string.defun_creat_title;
        }
        // The toolbar title follows the flow, and profile flows share one title.
        mActivity.setToolbarColorTitle(android.R.color.white, title_txt);
        // A successful payment closes this screen and opens the group
        final int invoice = PreferenceUtils.getInt(
                "PAYMENT_RESULT_INT", -1, mActivity);
        // Only the value 1 counts as a paid invoice; the default -1 and any other value leave the
        // screen as it is.
        if (invoice == 1) {
            // The flag is removed before leaving, so a later resume does not open the group a
            // second time.
            PreferenceUtils.remove("PAYMENT_RESULT_INT",
                    mActivity);
            onCancelClick();
            if (groupObject != null) {
                enterGroup(groupObject, groupObject.getGroupID());
            }
        }
    }

    /**
     * Adding rather than replacing keeps this fragment under the new one, and the back-stack entry
     * lets Back return here.
     */
    private void showInviteMemberNaturapass() {
        Bundle bundle = new Bundle();
        bundle.putString("objectID", objectID);
        bundle.putInt("from", from);
        InviteToDefuntByNameFragment inviteNPFragment = new InviteToDefuntByNameFragment();
        inviteNPFragment.setArguments(bundle);
        FragmentTransaction transcation = mActivity.getSupportFragmentManager()
                .beginTransaction();
        transcation.add(R.id.content_frame, inviteNPFragment,
                "InviteToDefuntByNameFragment");
        transcation.addToBackStack(null);
        transcation.commit();
    }

    private void showInviteNonMemberNaturapass() {
        Bundle bundle = new Bundle();
        bundle.putString("objectID", objectID);
        bundle.putInt("from", from);
        InviteToDefuntByEmailFragment inviteNPFragment = new InviteToDefuntByEmailFragment();
        inviteNPFragment.setArguments(bundle);
        FragmentTransaction transcation = mActivity.getSupportFragmentManager()
                .beginTransaction();
        transcation.add(R.id.content_frame, inviteNPFragment,
                "InviteToDefuntByEmailFragment");
        transcation.addToBackStack(null);
        transcation.commit();
    }

    /**
     * Shows the group creation success fragment over this one with its own back-stack entry.
     */
    private void showCreateSuccess() {
        CreateGroupSuccess createGroupSuccess = new CreateGroupSuccess();
        FragmentTransaction transcation = mActivity.getSupportFragmentManager()
                .beginTransaction();
        transcation.add(R.id.content_frame, createGroupSuccess,
                "CreateGroupSuccess");
        transcation.addToBackStack(null);
        transcation.commit();
    }

    /**
     * Both creation flows defer to the base cancel; every other flow falls back to onBackPress.
     */
    @Override
    protected void onCancelClick() {
        switch (from) {
            case NPConstants.FROM_CREATE_PROFIL:
            case NPConstants.FROM_CREATE_GROUP:
                super.onCancelClick();
                break;
            default:
                onBackPress();
                break;
        }
    }

    /** Starts the group subscription payment in a web view. */
    private void executePayment(final MesGroupItem groupItem) {
        // A missing session ends the session through the activity before any network call.
        if (TextUtils.isEmpty(PreferenceManager.getSessionID(mActivity))) {
            mActivity.deConnect();
            return;
        }
        if (ConnectivityUtils.isConnected(mActivity)) {
            // The task is given the group item, a false flag, and a listener that gets the payment
            // page URL.
            final GetSubscriptionGroupTransactionTask getPaymentWebPageTask = new GetSubscriptionGroupTransactionTask(
                    mActivity, groupItem, false,
                    new GetSubscriptionGroupTransactionTask.GetSubscriptionListener() {
                        @Override
                        public void finish(String webpageUrl,
                                String paypalFinishUrl, boolean isSuccess) {
                            // The web view opens only when the task reports success and a
                            // non-empty URL; any other result shows the payment-failed toast.
                            if (isSuccess && !TextUtils.isEmpty(webpageUrl)) {
                                FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                                PaymentWebviewfragment currentFragment = PaymentWebviewfragment
                                        .getInstance(webpageUrl, groupItem,
                                                true);
                                transaction.addToBackStack("PaymentWebviewfragment");
                                transaction.add(R.id.content_frame,
                                        currentFragment,
                                        "PaymentWebviewfragment");
                                transaction.commit();
                            } else {
                                Toast.makeText(mActivity,
                                        R.string.payment_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            // Runs on the shared thread pool, so it is not queued behind other AsyncTasks on the
            // serial executor.
            getPaymentWebPageTask.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        } else {
            Toast.makeText(mActivity, mActivity.getString(R.string.no_internet),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the user to confirm renewing a group before payment, in a centred DialogPlus box.
     */
    public void showPaymentDialog(final MesGroupItem groupItem) {

        String deleteMsg = mActivity.getString(R.string.renew_group_msg);
        String title = mActivity.getString(R.string.attention);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        // The content is 90% of screen width; on a screen 1080 pixels wide that is (int)(0.9f *
        // 1080) = 972 pixels.
        final DialogPlus myDialogBox = DialogPlus.newDialog(mActivity)
                .setContentHolder(new ViewHolder(R.layout.dialog_must_login))
                .setContentBackgroundResource(R.drawable.white_layout_bg)
                .setContentWidth((int) (0.9f * width)).setGravity(Gravity.CENTER)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View v) {
                        switch (v.getId()) {
                            case R.id.tv_yes:
                                // Yes starts the same payment path as the payment button, then
                                // closes the dialog.
                                executePayment(groupItem);
                                dialog.dismiss();
                                break;
                            case R.id.tv_no:
                                dialog.dismiss();
                                break;
                        }
                    }
                }).create();

        View view = myDialogBox.getHolderView();
        // Sets roboto_condensed on the dialog's text first; the title is then set to bold on its
        // own.
        overrideFonts(view, roboto_condensed);

        TextView tv_yes = (TextView) view.findViewById(R.id.tv_yes);
        TextView tv_no = (TextView) view.findViewById(R.id.tv_no);

        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_msg = (TextView) view.findViewById(R.id.content);

        tv_yes.setText(mActivity.getString(R.string.yes));
        tv_no.setText(mActivity.getString(R.string.no));

        tv_msg.setText(deleteMsg);
        tv_title.setText(title);
        tv_title.setTypeface(roboto_bold);
        myDialogBox.show();
    }

    private void postMessageToFacebook() {
        String url = "";
        try {
            // The profile link uses objectID, but in the group flows objectID is the group ID, so
            // the group's own deceased-person ID replaces it.
            url = BaseWebService.getBaseImageUrl() + "/home-profile?defunt=" + objectID;
            if (from == NPConstants.FROM_CREATE_GROUP || from == NPConstants.FROM_GROUP){
                url = BaseWebService.getBaseImageUrl() + "/home-profile?defunt=" + groupObject.getDefuntId();
            }
            // The quote joins the signed-in user's first and last name with defuntName and the
            // link.
            String text = "SEMPRITA - Retrouver un défunt\n"
                    + PreferenceManager.getFirstName(mActivity) + " "
                    + PreferenceManager.getLastName(mActivity) + " vous invite sur la page hommage de " + defuntName
                    + " : " + url
                    + "\n Semprita est également disponible sur : \nAndroid : (https://tinyurl.com/yc8lncpe) et iOS : (https://tinyurl.com/y7395cno).";
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(url)).setQuote(text).build();
            // When the share dialog cannot show link content, nothing is shown and no message
            // appears.
            if (ShareDialog.canShow(ShareLinkContent.class)) {
                shareDialog.show(linkContent);
            }
        } catch (Exception e) {
            showToast(e.getMessage());
        }
    }
    
    private void shareInviteBySMS(){
        // Like the Facebook link, the group flows pass the group's deceased-person ID instead of
        // objectID.
        AmisInviteBaseContact target = AmisInviteBaseContact.newInstance(objectID, from);
        if (from == NPConstants.FROM_CREATE_GROUP || from == NPConstants.FROM_GROUP){
            target = AmisInviteBaseContact.newInstance(groupObject.getDefuntId(), from);
        }
        FragmentTransaction transcation = mActivity.getSupportFragmentManager()
                .beginTransaction();
        transcation.add(R.id.content_frame, target,
                "AmisInviteBaseContact");
        transcation.addToBackStack(null);
        transcation.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passing the result on lets the share dialog's registered callback receive the outcome of
        // the Facebook share.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
