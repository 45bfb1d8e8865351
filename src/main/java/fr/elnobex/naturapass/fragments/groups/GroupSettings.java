/*
 * Shows the settings menu for one group and sends each row tap to a sub-screen or to a
 * subscription action. Group data reaches the inherited fields groupObject and groupID through
 * parseArguments and parseObject. The callback then hides rows according to whether the current
 * user is an admin and whether they own the group. A socket listener is registered in
 * onViewCreated and removed in onDestroyView. For non-admins it copies live permission changes
 * into groupObject and redraws the header. Renewing and cancelling both run
 * GetSubscriptionGroupTransactionTask on the thread pool, passing a different boolean, and each
 * handles the result in its own finish callback.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.task.GetSubscriptionGroupTransactionTask;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.mesdefunts.InviteToDefuntFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * Fragment that is both the screen and the click listener for every settings row, so one onClick
 * switch on the view id handles every row tap.
 */
public class GroupSettings extends BaseFragment implements View.OnClickListener {

    private RelativeLayout info_layout;
    private RelativeLayout renew_layout;
    private RelativeLayout admin_layout;
    private RelativeLayout bannir_layout;
    private RelativeLayout transfer_layout;
    private RelativeLayout limit_discussion_layout;
    private RelativeLayout limit_publication_layout;
    private RelativeLayout type_access_layout;
    private RelativeLayout invite_member_layout;
    private RelativeLayout cancel_sub_layout;
    private TextView transfer_tv;
    private TextView limit_discussion_tv;
    private TextView limit_publication_tv;
    private TextView type_access_tv;
    private TextView invite_member_tv;
    private TextView tv_notification;
    private TextView infor_tv, renew_tv, tv_setting_admin, textView4;
    /**
     * Starts from the "isAdmin" argument and is then replaced by the subscriber access of
     * groupObject. It decides which rows are hidden, what the info row opens, and whether socket
     * updates are applied.
     */
    private boolean isAdmin = false;
    private View rootView;
    private TextView tv_cencel_sub;
    /**
     * Either the activity's shared socket or one this fragment created itself in initSocketIO.
     */
    private Socket mSocket;
    /**
     * Set to true only when initSocketIO built its own socket, so destroySocketIO disconnects that
     * socket but leaves the activity's shared one connected.
     */
    private boolean isNeedToReleaseSocket = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(
                R.layout.group_settings_layout, container, false);

        // The group wall header in the shared layout is hidden on this screen.
        RelativeLayout group_mur_header = (RelativeLayout) rootView.findViewById(R.id.group_mur_header);
        group_mur_header.setVisibility(View.GONE);

        infor_tv = (TextView) rootView.findViewById(R.id.infor_tv);
        renew_tv = (TextView) rootView.findViewById(R.id.renew_tv);
        tv_setting_admin = (TextView) rootView.findViewById(R.id.tv_setting_admin);
        textView4 = (TextView) rootView.findViewById(R.id.textView4);
        tv_notification = (TextView) rootView.findViewById(R.id.tv_notification);
        transfer_tv = (TextView) rootView.findViewById(R.id.transfer_tv);
        limit_discussion_tv = (TextView) rootView.findViewById(R.id.limit_discussion_tv);
        limit_publication_tv = (TextView) rootView.findViewById(R.id.limit_publication_tv);
        type_access_tv = (TextView) rootView.findViewById(R.id.type_access_tv);
        invite_member_tv = (TextView) rootView.findViewById(R.id.invite_member_tv);
        tv_cencel_sub = (TextView) rootView.findViewById(R.id.tv_cencel_sub);

        info_layout = (RelativeLayout) rootView.findViewById(R.id.info_layout);
        renew_layout = (RelativeLayout) rootView.findViewById(R.id.renew_layout);
        admin_layout = (RelativeLayout) rootView.findViewById(R.id.admin_layout);
        bannir_layout = (RelativeLayout) rootView.findViewById(R.id.bannir_layout);
        transfer_layout = (RelativeLayout) rootView.findViewById(R.id.transfer_layout);
        limit_discussion_layout = (RelativeLayout) rootView.findViewById(R.id.limit_discussion_layout);
        limit_publication_layout = (RelativeLayout) rootView.findViewById(R.id.limit_publication_layout);
        type_access_layout = (RelativeLayout) rootView.findViewById(R.id.type_access_layout);
        invite_member_layout = (RelativeLayout) rootView.findViewById(R.id.invite_member_layout);
        // notification_layout is declared further down in the class but is wired up with the other
        // rows here.
        notification_layout = (RelativeLayout) rootView.findViewById(R.id.notification_layout);
        cancel_sub_layout = (RelativeLayout) rootView.findViewById(R.id.cancel_sub_layout);

        info_layout.setOnClickListener(this);
        renew_layout.setOnClickListener(this);
        admin_layout.setOnClickListener(this);
        bannir_layout.setOnClickListener(this);
        transfer_layout.setOnClickListener(this);
        limit_discussion_layout.setOnClickListener(this);
        limit_publication_layout.setOnClickListener(this);
        type_access_layout.setOnClickListener(this);
        invite_member_layout.setOnClickListener(this);
        notification_layout.setOnClickListener(this);
        cancel_sub_layout.setOnClickListener(this);
        setupViews(rootView,true);

        infor_tv.setTypeface(roboto_bold);
        renew_tv.setTypeface(roboto_bold);
        tv_setting_admin.setTypeface(roboto_bold);
        textView4.setTypeface(roboto_bold);
        transfer_tv.setTypeface(roboto_bold);
        limit_discussion_tv.setTypeface(roboto_bold);
        limit_publication_tv.setTypeface(roboto_bold);
        type_access_tv.setTypeface(roboto_bold);
        invite_member_tv.setTypeface(roboto_bold);
        tv_notification.setTypeface(roboto_bold);
        tv_cencel_sub.setTypeface(roboto_bold);
        // Without arguments, isAdmin stays false and nothing in this method hides any row.
        if (getArguments() != null) {
            isAdmin = getArguments().getBoolean("isAdmin");
            // The callback gets the group as a string, and parseObject fills groupObject from it.
            // If the string is null, groupObject keeps whatever value it already had. onFailed is
            // empty, so on failure the rows keep their inflated visibility.
            parseArguments(1, new GetObjectListener() {
                @Override
                public void onCompleted(String object) {
                    if(object != null){
                        parseObject(1, object);
                    }
                    // Visibility rules, traced case by case. An admin who is not the owner loses
                    // renew, admin, transfer and cancel but keeps ban, limits, access type, invite
                    // and notification. An owner admin with subscription 1 keeps every row, and
                    // with subscription 0 loses only cancel. A non-admin keeps only info and
                    // notification.
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        // The access level in groupObject overrides the argument flag, so an admin
                        // flag passed in the arguments is dropped if the stored access is not
                        // ADMIN_ACCESS.
                        isAdmin = groupObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;
                        // Ownership is decided by comparing the integer user id stored in
                        // preferences with the group's owner id.
                        boolean isOwner = PreferenceManager.getIntegerUserId(mActivity) == groupObject.getOwnerId();
                        if (isAdmin) {
                            infor_tv.setText(mActivity.getString(R.string.chasse_setting_info));
                            if (!isOwner) {
                                renew_layout.setVisibility(View.GONE);
                                admin_layout.setVisibility(View.GONE);
                                transfer_layout.setVisibility(View.GONE);
                                cancel_sub_layout.setVisibility(View.GONE);
                            } else {
                                // The cancel row needs an active subscription, meaning the value
                                // 1. Any other value hides it even for the owner.
                                if (groupObject.getSubscription() != 1) {
                                    cancel_sub_layout.setVisibility(View.GONE);
                                }
                            }
                        } else {
                            infor_tv.setText(mActivity.getString(R.string.group_setting_info));
                            renew_layout.setVisibility(View.GONE);
                            admin_layout.setVisibility(View.GONE);
                            bannir_layout.setVisibility(View.GONE);
                            transfer_layout.setVisibility(View.GONE);
                            limit_discussion_layout.setVisibility(View.GONE);
                            limit_publication_layout.setVisibility(View.GONE);
                            type_access_layout.setVisibility(View.GONE);
                            invite_member_layout.setVisibility(View.GONE);
                            cancel_sub_layout.setVisibility(View.GONE);
                        }
                    }
                }
                @Override
                public void onFailed(String error) {
                }
            });
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.showBackButton(true, R.drawable.ic_group_back);
        mActivity.setToolbarColorTitle(android.R.color.white,R.string.group1);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The socket listener is registered only once the view exists, because the event handler
        // redraws rootView.
        super.onViewCreated(view, savedInstanceState);
        initSocketIO();
    }

    @Override
    public void onDestroyView() {
        // Unregistering here matches initSocketIO in onViewCreated, so the listener never outlives
        // the view it redraws.
        super.onDestroyView();
        destroySocketIO();
        // Puts the menu icon back in place of the group back arrow set in onResume.
        mActivity.showBackButton(false, R.drawable.ic_menu);
    }


    /**
     * Opens the notification settings for this group. add plus addToBackStack keeps this fragment
     * underneath, so Back pops back to the settings list.
     */
    private void showNotification() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        GroupNotificationFragment groupNotificationFragment = new GroupNotificationFragment();
        groupNotificationFragment.setArguments(bundle);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, groupNotificationFragment, "GroupNotificationFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    //show group info fragment
    private void showGroupInfo() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        GroupInfoFragment groupInfoFragment = new GroupInfoFragment();
        groupInfoFragment.setArguments(bundle);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, groupInfoFragment, "GroupInfoFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }


    /**
     * Builds the same argument bundle as the other helpers for the member management screen.
     * onClick in this class does not call it.
     */
    private void showMemberSettings() {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        GroupMembersManagement groupMembersManagement = new GroupMembersManagement();
        groupMembersManagement.setArguments(bundle);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.content_frame, groupMembersManagement, "GroupMembersManagement");
        transaction.addToBackStack(null);
        transaction.commit();

    }

    /**
     * One screen serves two lists. The admin row passes true and the ban row passes false, and the
     * flag travels as "isShowAdmin".
     */
    protected void showAdminBannirManage(boolean isShowAdmin) {
        Bundle bundle = new Bundle();
        bundle.putInt("groupID", groupID);
        bundle.putBoolean("isShowAdmin", isShowAdmin);
        bundle.putParcelable("groupObject", groupObject);
        bundle.putBoolean("isAdmin", isAdmin);
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        GroupAdminBannirManagement adminBannirManagement = new GroupAdminBannirManagement();
        adminBannirManagement.setArguments(bundle);
        transaction.add(R.id.content_frame, adminBannirManagement, "GroupAdminBannirManagement");
        transaction.addToBackStack(null);
        transaction.commit();
    }


    /**
     * Reuses the activity's socket when one exists. Otherwise it builds one from the chat base URL
     * and marks it as owned so destroySocketIO will disconnect it.
     */
    private void initSocketIO() {
        mSocket = mActivity.getSocketIO();
        if (mSocket == null) {
            try {
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                isNeedToReleaseSocket = true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        if (mSocket == null) {
            return;
        }
        // Only the "npevent-group:change-allow" event is handled on this screen.
        mSocket.on("npevent-group:change-allow", onGroupChangedEvent);
    }


    private void destroySocketIO() {
        if (mSocket == null) {
            return;
        }
        // Only a socket this fragment created is disconnected, so the activity's shared socket
        // stays usable for other screens.
        if (isNeedToReleaseSocket) {
            mSocket.disconnect();
        }
        // The listener is removed even from the shared socket, so it stops firing after this view
        // is gone.
        mSocket.off("npevent-group:change-allow", onGroupChangedEvent);
    }

    /**
     * Applies live permission changes pushed by the server. The call arrives off the main thread,
     * which is why the header redraw is posted with runOnUiThread.
     */
    private Emitter.Listener onGroupChangedEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // Any failure is caught and printed: an empty args array, a non-JSON payload, or a
            // missing key that makes getInt throw JSONException. In each case groupObject is left
            // unchanged.
            try {
                Object arg = args[0];
                Log.i("npevent-group:change ", arg.toString());
                if (arg instanceof JSONObject) {
                    JSONObject object = (JSONObject) arg;
                    // All four allow fields are read before anything is written, so a payload
                    // missing any key updates none of them.
                    int groupId = object.getInt("id");
                    int allowAdd = object.getInt("allow_add");
                    int allowShowChat = object.getInt("allow_show_chat");
                    int allowshow = object.getInt("allow_show");
                    int allowAddChat = object.getInt("allow_add_chat");
                    int id = groupId;
                    // Example: with groupID 12, a payload with id 12 is applied for a non-admin,
                    // while id 13 or an admin viewer is ignored. Admins do not take these pushed
                    // flags here.
                    if (id == groupID && !isAdmin) {
                        groupObject.setAllowAdd(allowAdd);
                        groupObject.setAllowAddChat(allowAddChat);
                        groupObject.setAllowshow(allowshow);
                        groupObject.setAllowshowChat(allowShowChat);

                        // The header views can only be touched on the UI thread.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleInsideGroupHeaderBar(rootView);
                            }
                        });
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    };

    private RelativeLayout notification_layout;


    /**
     * Reuses the invite screen for groups. The group id is sent as a string under the "defuntID"
     * key, and from is set to FROM_GROUP.
     */
    private void showInviteMemberNaturapass() {

        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("defuntID", "" + groupObject.getGroupID());
        bundle.putParcelable("groupObject", groupObject);
        bundle.putInt("from", NPConstants.FROM_GROUP);
        InviteToDefuntFragment inviteDefunt = new InviteToDefuntFragment();
        inviteDefunt.setArguments(bundle);
        transaction.add(R.id.content_frame, inviteDefunt, "InviteToDefuntFragment");
        transaction.addToBackStack(null);
        transaction.commit();

    }

    @Override
    public void onClick(View view) {

        // A transaction and a bundle are created for every tap. Branches that use helper methods
        // leave them uncommitted and unused.
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        switch (view.getId()) {
            case R.id.info_layout:
                // Non-admins get the read-only info screen. Admins get CreateGroupFragmentStep1
                // with the current groupObject.
                if (!isAdmin)
                    showGroupInfo();
                else {
                    bundle.putParcelable("groupObject", groupObject);
                    CreateGroupFragmentStep1 createfragment = new CreateGroupFragmentStep1();
                    createfragment.setArguments(bundle);
                    transaction.add(R.id.content_frame, createfragment, "CreateGroupFragmentStep1");
                    transaction.addToBackStack(null);
                    transaction.commit();
                }

                break;
            case R.id.renew_layout:
                // Renewal starts the payment request right away. showPaymentDialog, which asks
                // first, is not used from here.
                executePayment(groupObject);
                break;
            case R.id.admin_layout:
                showAdminBannirManage(true);
                break;
            case R.id.bannir_layout:
                showAdminBannirManage(false);
                break;
            case R.id.transfer_layout:
                // Only the transfer screen also receives groupID explicitly. The option screens
                // below receive only groupObject.
                bundle.putInt("groupID", groupID);
                bundle.putParcelable("groupObject", groupObject);
                GroupTransferOwnerFragment transferOwnerFragment = new GroupTransferOwnerFragment();
                transferOwnerFragment.setArguments(bundle);
                transaction.add(R.id.content_frame, transferOwnerFragment, "GroupTransferOwnerFragment");
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.limit_discussion_layout:
                bundle.putParcelable("groupObject", groupObject);
                CreateGroupOptionShowFragment createGroupOptionShowFragment = new CreateGroupOptionShowFragment();
                createGroupOptionShowFragment.setArguments(bundle);
                transaction.add(R.id.content_frame, createGroupOptionShowFragment, "CreateGroupOptionShowFragment");
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.limit_publication_layout:
                bundle.putParcelable("groupObject", groupObject);
                CreateGroupOptionPostFragment createGroupOptionpostFragment = new CreateGroupOptionPostFragment();
                createGroupOptionpostFragment.setArguments(bundle);
                transaction.add(R.id.content_frame, createGroupOptionpostFragment, "CreateGroupOptionPostFragment");
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.type_access_layout:
                bundle.putParcelable("groupObject", groupObject);
                CreateGroupOptionTypeFragment createGroupOptionTypeFragment = new CreateGroupOptionTypeFragment();
                createGroupOptionTypeFragment.setArguments(bundle);
                transaction.add(R.id.content_frame, createGroupOptionTypeFragment, "CreateGroupOptionTypeFragment");
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.invite_member_layout:
                showInviteMemberNaturapass();

                break;
            case R.id.notification_layout:
                showNotification();
                break;
            case R.id.cancel_sub_layout:
                // Cancelling asks for confirmation first, unlike renewal.
                showCancelSubscriptionDialog(groupObject);
                break;
        }

    }

    /**
     * The confirmation dialog reuses the dialog_must_login layout, with its title, message and
     * buttons relabelled after it is created.
     */
    public void showCancelSubscriptionDialog(final MesGroupItem groupItem) {
        String message_group = mActivity.getString(R.string.cancel_content);
        String title = mActivity.getString(R.string.cancel_title);
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // The content width is 90% of the screen width, truncated to an int. For example, 1080 px
        // gives 972.
        int width = dm.widthPixels;

        // Buid the dialog view.
        final DialogPlus dialog = DialogPlus.newDialog(mActivity)
                .setContentHolder(new ViewHolder(R.layout.dialog_must_login))
                .setContentBackgroundResource(R.drawable.white_layout_bg)
                .setContentWidth((int) (0.90f * width))
                .setGravity(Gravity.CENTER).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {

                        switch (view.getId()) {

                            case R.id.tv_yes:
                                // With no session id the user is logged out through deConnect.
                                // This return happens before dismiss, so the dialog is not
                                // dismissed on this path.
                                if (TextUtils.isEmpty(PreferenceManager
                                        .getSessionID(mActivity))) {
                                    mActivity.deConnect();
                                    return;
                                }
                                if (ConnectivityUtils.isConnected(mActivity)) {
                                    // Passing true asks the task for a cancellation.
                                    // executePayment passes false for renewal.
                                    new GetSubscriptionGroupTransactionTask(mActivity, groupItem, true, new GetSubscriptionGroupTransactionTask.GetSubscriptionListener() {
                                        @Override
                                        public void finish(String url, String paypalID, boolean status) {
                                            // Success needs both a true status and a non-empty
                                            // paypalID. A true status with an empty id still
                                            // counts as a failure.
                                            if (status && !TextUtils.isEmpty(paypalID)) {
// succes
                                                showAlert(R.string.cancel_subs_sucess, true);
                                                // After success the local state is updated in
                                                // several places: the item's subscription goes to 0,
                                                // the database payment status is updated, the cancel
                                                // row is hidden and a preference flag is saved.
                                                if (groupItem != null) {
                                                    groupItem.setSubscription(0);
                                                    GroupDB.getInstance().updatePaymentStatus(groupItem.getGroupID(), -1, 0);

                                                    cancel_sub_layout.setVisibility(View.GONE);
                                                    // update flag
                                                    PreferenceUtils.saveInt("PAYMENT_RESULT_INT", 2, mActivity);
                                                }

                                            } else {
                                                //erorr
                                                showAlert(R.string.cancel_subs_failed, false);
                                            }

                                        }
                                    }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

                                } else {
                                    Toast.makeText(mActivity, mActivity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                                }
                                // The dialog closes as soon as the task is started, or after the
                                // offline toast. The result arrives later through finish.
                                dialog.dismiss();
                                break;
                            case R.id.tv_no:
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                })
                .create();

        // The holder view exists only after create(), so the fonts and labels are applied before
        // show().
        View holderView = dialog.getHolderView();
        // The condensed font is applied to the whole holder view, then the title is switched to
        // bold on its own.
        overrideFonts(holderView, roboto_condensed);
        final TextView tvSubmit = (TextView) holderView
                .findViewById(R.id.tv_yes);
        final TextView tvNoAcount = (TextView) holderView
                .findViewById(R.id.tv_no);
        final TextView tvTitle = (TextView) holderView
                .findViewById(R.id.tv_title);
        final TextView tvMessage = (TextView) holderView
                .findViewById(R.id.content);
        tvSubmit.setText(mActivity.getString(R.string.valider));
        tvNoAcount.setText(mActivity.getString(R.string.annuler));
        tvMessage.setText(message_group);
        tvTitle.setText(title);
        tvTitle.setTypeface(roboto_bold);
        dialog.show();

    }

    /**
     * Starts renewal. It needs a session id and a connection, then asks the task for a payment
     * URL.
     */
    private void executePayment(final MesGroupItem groupItem) {
        if (TextUtils.isEmpty(PreferenceManager
                .getSessionID(mActivity))) {
            mActivity.deConnect();
            return;
        }
        if (ConnectivityUtils.isConnected(mActivity)) {
            new GetSubscriptionGroupTransactionTask(mActivity, groupItem, false, new GetSubscriptionGroupTransactionTask.GetSubscriptionListener() {
                @Override
                public void finish(String url, String paypalID, boolean status) {
                    // The payment page opens only when status is true and the URL is non-empty.
                    // Anything else shows a payment failure toast.
                    if (status && !TextUtils.isEmpty(url)) {
                        // go to webviews
                        PaymentWebviewfragment f = PaymentWebviewfragment.getInstance(url, groupItem, false);
                        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
                        transaction.addToBackStack("PaymentWebviewfragment");
                        transaction.add(R.id.content_frame, f, "PaymentWebviewfragment");
                        transaction.commit();

                    } else {
                        //erorr
                        Toast.makeText(mActivity, R.string.payment_failed, Toast.LENGTH_SHORT).show();
                    }

                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        } else {
            Toast.makeText(mActivity, mActivity.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A yes/no dialog in front of executePayment. It uses the same layout and 90% width as the
     * cancellation dialog, with renewal texts.
     */
    public void showPaymentDialog(final MesGroupItem groupItem) {
        String message_group = mActivity.getString(R.string.renew_group_msg);
        String title = mActivity.getString(R.string.attention);
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        // Buid the dialog view.
        final DialogPlus dialog = DialogPlus.newDialog(mActivity)
                .setContentHolder(new ViewHolder(R.layout.dialog_must_login))
                .setContentBackgroundResource(R.drawable.white_layout_bg)
                .setContentWidth((int) (0.90f * width))
                .setGravity(Gravity.CENTER).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(DialogPlus dialog, View view) {

                        switch (view.getId()) {

                            case R.id.tv_yes:
                                // Payment starts before the dismiss. Its result is handled later
                                // in executePayment's callback, after the dialog has closed.
                                executePayment(groupItem);
                                dialog.dismiss();
                                break;
                            case R.id.tv_no:
                                dialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                })
                .create();

        View holderView = dialog.getHolderView();
        overrideFonts(holderView, roboto_condensed);
        final TextView tvSubmit = (TextView) holderView
                .findViewById(R.id.tv_yes);
        final TextView tvNoAcount = (TextView) holderView
                .findViewById(R.id.tv_no);
        final TextView tvTitle = (TextView) holderView
                .findViewById(R.id.tv_title);
        final TextView tvMessage = (TextView) holderView
                .findViewById(R.id.content);
        tvSubmit.setText(mActivity.getString(R.string.yes));
        tvNoAcount.setText(mActivity.getString(R.string.no));
        tvMessage.setText(message_group);
        tvTitle.setText(title);
        tvTitle.setTypeface(roboto_bold);
        dialog.show();

    }


}
