/*
 * Shows the settings screen of one hunt lounge, where three rows open the notification settings,
 * the lounge info and the admin/banned management screen, each added on top of content_frame with
 * a back-stack entry. onCreateView first takes isAdmin from the arguments, then parseArguments
 * fills loungeObject, recomputes isAdmin from the subscriber access and shows or hides the admin
 * row. The inherited header bar is drawn with the settings tab marked, and its tab callbacks call
 * onBackPress before opening the chosen tab. A socket.io listener added in onCreateView and
 * removed in onDestroyView copies new allow flags into loungeObject for non-admins and refreshes
 * the header and the chat menu item.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.net.URISyntaxException;

import org.json.JSONObject;

/**
 * This class shows the group settings
 *
 */
public class ChasseSettings extends BaseFragment {
    /**
     * Kept as a field so the socket callback can redraw the header bar after the view has been
     * built.
     */
    private View rootView;
    private TextView email_tv, notification_tv, admin_tv;
    /**
     * Captured in onCreateOptionsMenu so the socket callback can toggle it later; it stays null
     * until the menu has been created, which is why the callback checks it.
     */
    private MenuItem menu_chat_group;
    /**
     * Starts false, is set from the "isAdmin" argument and is then overwritten from the parsed
     * lounge; every child screen receives its current value in its bundle.
     */
    private boolean isAdmin = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilds the activity's options menu so onCreateOptionsMenu runs again and applies this
        // screen's item visibility.
        getActivity().supportInvalidateOptionsMenu();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.chasse_settings_layout, container, false);
        TextView etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        RelativeLayout info_layout = (RelativeLayout) rootView.findViewById(R.id.info_layout);
        RelativeLayout admin_layout = (RelativeLayout) rootView.findViewById(R.id.admin_layout);
        RelativeLayout notification_layout = (RelativeLayout) rootView.findViewById(R.id.notification_layout);
        email_tv = (TextView) rootView.findViewById(R.id.email_tv);
        admin_tv = (TextView) rootView.findViewById(R.id.admin_tv);
        notification_tv = (TextView) rootView.findViewById(R.id.notification_tv);

        setupViews(rootView, true);

        etape_title_tv.setTypeface(helevita_bold);
        email_tv.setTypeface(roboto_medium);
        admin_tv.setTypeface(roboto_medium);
        notification_tv.setTypeface(roboto_medium);

        notification_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showNotification();
            }
        });

        info_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showGroupInfo();
            }
        });
        admin_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The row from this screen always passes true as isShowAdmin.
                showAdminBannirManage(true);
            }
        });


        // Without arguments isAdmin stays false and the admin row keeps its layout default, since
        // only the callback below changes its visibility.
        if (getArguments()!=null){
            isAdmin=getArguments().getBoolean("isAdmin");

            // Index 0 is used both to fetch and to parse the lounge; a null response skips
            // parsing, but any loungeObject already held is still applied below.
            parseArguments(0, new GetObjectListener() {

                @Override
                public void onCompleted(String response) {
                    if (response != null) {
                        parseObject(0, response);
                    }

                    // loungeID is refreshed from the parsed object so every bundle built later
                    // carries it.
                    if (loungeObject != null) {
                        loungeID = loungeObject.getLoungeId();

                        // access level 3 means the subscriber is an admin
                        isAdmin = (loungeObject.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS);
                        // Only admins see the admin row; for example, an access value other than
                        // ADMIN_ACCESS hides it with GONE, so it takes no space.
                        if(isAdmin){
                            admin_layout.setVisibility(View.VISIBLE);
                        }else {
                            admin_layout.setVisibility(View.GONE);
                        }
                    }

                }

                @Override
                public void onFailed(String error) {

                }
            });
        }

        // Uses isAdmin as it stands at this point, and prefers the id from loungeObject, falling
        // back to the loungeID field when there is no object.
        if(loungeObject!=null){
            handleInsideChasseHeaderBar(rootView, isAdmin, loungeObject.getLoungeId());
        }else{
            handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);
        }

        // Only the settings tab indicator is visible, which marks this screen as the current tab
        // of the header bar.
        v_agenda_carte_selected.setVisibility(View.INVISIBLE);
        v_agenda_discussion_selected.setVisibility(View.INVISIBLE);
        v_agenda_invite_selected.setVisibility(View.INVISIBLE);
        v_agenda_mur_selected.setVisibility(View.INVISIBLE);
        v_agenda_param_selected.setVisibility(View.VISIBLE);
        v_agenda_info_selected.setVisibility(View.INVISIBLE);

        // All tab labels are grey except settings, which takes the group action-bar colour,
        // matching the indicator above.
        tv_chasse_mur.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_map.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_chat.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_member.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_info.setTextColor(ContextCompat.getColor(mActivity, R.color.grey));
        tv_chasse_setting.setTextColor(ContextCompat.getColor(mActivity, R.color.group_actionbar));


        // Registered here and removed in onDestroyView, so the listener lives exactly as long as
        // this view.
        initSocketIO();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.salon);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Removing the listener here stops socket events from redrawing a header whose views are
        // gone.
        destroySocketIO();

    }

    /**
     * This method shows chasse Mur screen . user can go to chasse mur screen
     *
     */

    @Override
    protected void showMurTab() {
        // If a mur fragment is already in the manager, onBackPress is called instead of adding a
        // second one; otherwise a new one is added with back-stack name "ChasseMurFragment".
        ChasseMurFragment mChasseMurFragment = (ChasseMurFragment) mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMurFragment");
        if (mChasseMurFragment == null) {
            Bundle bundle = new Bundle();
            bundle.putInt("chasseID", loungeID);
            bundle.putBoolean("isAdmin", isAdmin);
            FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
            mChasseMurFragment = new ChasseMurFragment();
            mChasseMurFragment.setArguments(bundle);
            ft.add(R.id.content_frame, mChasseMurFragment, "ChasseMurFragment");
            ft.addToBackStack("ChasseMurFragment");
            ft.commit();
        }else{
            onBackPress();
        }
    }

    @Override
    protected void showCarteTab() {
        // Unlike the settings rows, switching tabs calls onBackPress before the new fragment is
        // added.
        onBackPress();

        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);

        ChasseMapFragment mapFragment = (ChasseMapFragment)mActivity.getSupportFragmentManager().findFragmentByTag("ChasseMapFragment");
        // An existing map fragment gets clearMapInstance before a new one is added under the same
        // tag.
        if(mapFragment!=null){
            mapFragment.clearMapInstance();
        }

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        mapFragment = new ChasseMapFragment();
        mapFragment.setArguments(bundle);
        ft.add(R.id.content_frame, mapFragment, "ChasseMapFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * This method shows discussion screen . user can go to discussion screen
     *
     */
    @Override
    protected void showDiscussion() {
        // This bundle sends "from" as "GroupMur", while the other screens opened here send
        // "GroupSettings".
        onBackPress();

        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupMur");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseDiscussionFragment loungeDiscussionFragment = new ChasseDiscussionFragment();
        loungeDiscussionFragment.setArguments(bundle);
        ft.add(R.id.content_frame, loungeDiscussionFragment, "ChasseDiscussionFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * This method shows Notification screen . user can change the notification
     * settings from this layout
     *
     */
    private void showNotification() {

        // Added without onBackPress, so going back from the notification screen returns to this
        // one.
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);
        AgendaNotificationFragment agendaNotificationFragment = new AgendaNotificationFragment();
        agendaNotificationFragment.setArguments(bundle);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, agendaNotificationFragment, "AgendaNotificationFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * This method show group information , user can go to group information
     * screen
     */
    private void showGroupInfo() {

        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);
        ChassseInfoFragment mChassseInfoFragment = new ChassseInfoFragment();
        mChassseInfoFragment.setArguments(bundle);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.content_frame, mChassseInfoFragment, "ChassseInfoFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    protected void showMembers() {
        onBackPress();

        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putString("from", "GroupSettings");
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();

        // Admins get the members management screen and others get the non-admin info screen, both
        // with the same bundle.
        if(isAdmin) {
            ChasseMembersManagement chasseMembersManagement = new ChasseMembersManagement();
            chasseMembersManagement.setArguments(bundle);
            ft.add(R.id.content_frame, chasseMembersManagement, "ChasseMembersManagement");
            ft.addToBackStack(null);
            ft.commit();
        }else{
            ChasseNonAdminInfoFragment mChasseInfoFragment = new ChasseNonAdminInfoFragment();
            mChasseInfoFragment.setArguments(bundle);
            ft.add(R.id.content_frame, mChasseInfoFragment, "ChasseNonAdminInfoFragment");
            ft.addToBackStack(null);
            ft.commit();
        }
    }

    /**
     * This method shows Admin bannir screen . user can go to Admin bannir
     *
     */
    protected void showAdminBannirManage(boolean isShowAdmin) {
        Bundle bundle = new Bundle();
        bundle.putInt("chasseID", loungeID);
        bundle.putBoolean("isShowAdmin", isShowAdmin);
        bundle.putParcelable("chasseObject", loungeObject);
        bundle.putBoolean("isAdmin", isAdmin);

        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        ChasseAdminBannirManagement loungeAdminBannirManagement = new ChasseAdminBannirManagement();
        loungeAdminBannirManagement.setArguments(bundle);
        ft.add(R.id.content_frame,loungeAdminBannirManagement, "ChasseAdminBannirManagement");
        ft.addToBackStack(null);
        ft.commit();

    }

    //----- Socket IO --------------------------------

    private Socket mSocket;
    /**
     * True only when initSocketIO had to create its own socket; destroySocketIO then disconnects
     * it, while a socket borrowed from the activity is left connected.
     */
    private boolean isNeedToReleaseSocket = false;


    //---------- Socket listen callback ---------------
    private Emitter.Listener onHuntChangedEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // An event with no arguments throws here and ends in the catch block.
                Object arg = args[0];
                Log.i("npevent-lounge:change ", arg.toString());
                if(arg instanceof JSONObject){
                    JSONObject jsonObject = (JSONObject)arg;
                    int huntID = jsonObject.getInt("id");
                    int allow_add = jsonObject.getInt("allow_add");
                    final int allow_show_chat = jsonObject.getInt("allow_show_chat");
                    final int allow_show = jsonObject.getInt("allow_show");
                    int allow_add_chat = jsonObject.getInt("allow_add_chat");
                    // Events for other lounges are ignored, and so are all events for admins,
                    // whose view does not depend on these flags.
                    if(huntID==loungeID && !isAdmin){
                        loungeObject.setAllowAdd(allow_add);
                        loungeObject.setAllowAddChat(allow_add_chat);
                        loungeObject.setAllowshow(allow_show);
                        loungeObject.setAllowshowChat(allow_show_chat);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                handleInsideChasseHeaderBar(rootView, isAdmin, loungeID);

                                // For example, allow_show_chat 0 hides the group chat item for a
                                // non-admin, and 1 shows it.
                                if(menu_chat_group!=null){
                                    if(allow_show_chat == 1 || isAdmin)
                                        menu_chat_group.setVisible(true);
                                    else
                                        menu_chat_group.setVisible(false);
                                }

                            }
                        });

                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

    /**
     * Prefers the activity's shared socket; if there is none, one is created from the base chat
     * URL, and a malformed URL leaves mSocket null so no listener is registered.
     */
    private void initSocketIO(){
        mSocket = mActivity.getSocketIO();
        if(mSocket == null){
            //create new socket
            try {
                mSocket = IO.socket(BaseWebService.getBaseChatUrl());
                isNeedToReleaseSocket = true;
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }

        if(mSocket == null) return;

        mSocket.on("npevent-lounge:change-allow", onHuntChangedEvent);
    }

    private void destroySocketIO(){
        // Covers the case where initSocketIO could not obtain a socket.
        if(mSocket == null) return;

        if(isNeedToReleaseSocket){
            mSocket.disconnect();
        }

        // Removes only this fragment's listener for the event, leaving other listeners on a shared
        // socket in place.
        mSocket.off("npevent-lounge:change-allow", onHuntChangedEvent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The generic settings and chat items are hidden on this screen; only the group chat item
        // can show.
        MenuItem menu_setting = menu.findItem(R.id.menu_setting);
        if (menu_setting != null) {
            menu_setting.setVisible(false);
        }

        MenuItem menu_chat_sozet = menu.findItem(R.id.menu_chat);
        if (menu_chat_sozet != null) {
            menu_chat_sozet.setVisible(false);        }

        menu_chat_group = menu.findItem(R.id.menu_chat_group);
        if (menu_chat_group != null) {
            // The group chat item is shown when the lounge allows chat display (value 1) or the
            // user is admin, and it stays hidden until a lounge object exists.
            if(loungeObject!=null){
                if( loungeObject.getAllowshowChat() == 1|| isAdmin)
                    menu_chat_group.setVisible(true);
                else
                    menu_chat_group.setVisible(false);
            }
            else{
                menu_chat_group.setVisible(false);
            }
        }
        LinearLayout linearLayout = (LinearLayout) MenuItemCompat.getActionView(menu_chat_group);
        if (linearLayout != null) {

            // Tapping the custom action view opens the discussion through showDiscussion, which
            // calls onBackPress first.
            linearLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showDiscussion();
                }
            });
        }
    }

}
