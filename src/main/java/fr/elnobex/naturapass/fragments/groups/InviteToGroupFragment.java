/*
 * Runs the invite step of creating or editing a group: four tiles each open a child invite screen,
 * and a continue button either finishes creation or goes back. Each child screen gets the group
 * id, the "from" origin tag and the raw member JSON in its arguments. When online, a background
 * task fills in the group count from the local database if it is still unknown, then fetches the
 * group's subscriber and friend data, storing the response text in membersJSONString. That string
 * is filled in asynchronously, so a tile tapped before the task ends passes an empty string.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class InviteToGroupFragment extends CreateGroupBaseFragment {

    private TextView etape_title_tv;
    private TextView etape_desc_tv;
    private TextView invite_mes_group_tv;
    private TextView amis_tv;

    private RelativeLayout amis_layout;
    private RelativeLayout mes_group_layout;

    private View rootView;
    /**
     * Group id from the "groupID" argument; stays 0 when there are no arguments, and Bundle.getInt
     * also gives 0 when the key is absent.
     */
    private int objectID = 0;
    private RelativeLayout layout_publier;
    private TextView publier_tv;
    private int TotalFriend = 0;
    /**
     * Origin tag that drives navigation; starts empty but becomes null if arguments exist without
     * a "from" key, so every check on it must tolerate null.
     */
    private String from = "";
    /**
     * Raw body of the last successful subscriber request, passed unchanged to every child invite
     * screen.
     */
    private String membersJSONString = "";

    private RelativeLayout invite_non_member_layout;
    private RelativeLayout invite_member_layout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.create_group_step_invite, container, false);
        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        etape_desc_tv = (TextView) rootView.findViewById(R.id.etape_desc_tv);
        amis_tv = (TextView) rootView.findViewById(R.id.invite_mes_amis);
        invite_mes_group_tv = (TextView) rootView.findViewById(R.id.invite_mes_group);
        amis_layout = (RelativeLayout) rootView.findViewById(R.id.amis_layout);
        mes_group_layout = (RelativeLayout) rootView.findViewById(R.id.mes_group_layout);

        //Member
        invite_non_member_layout = (RelativeLayout)rootView.findViewById(R.id.invite_non_member_layout);
        invite_member_layout = (RelativeLayout)rootView.findViewById(R.id.invite_member_layout);

        TextView inviteNonMemTextView = (TextView)rootView.findViewById(R.id.invite_non_member_tv);
        TextView inviteMemTextView = (TextView)rootView.findViewById(R.id.invite_member_tv);

        publier_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        // A count of -1 means not yet loaded and 0 means none, so the number is appended only when
        // positive, e.g. 3 gives the label followed by " (3)"; the background task repeats this
        // once the count is known.
        if (TotalMyGroup > 0) {
            invite_mes_group_tv.setText(getString(R.string.mes_group_natura) + " (" + TotalMyGroup + ")");
        }

        mes_group_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteGroup();
            }
        });

        amis_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteAmisToGroup();
            }
        });

        invite_member_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInviteMemberNaturapass();
            }
        });

        invite_non_member_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInviteNonMemberNaturapass();
            }
        });

        layout_publier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TextUtils.isEmpty also covers null, so a missing origin falls back to plain back
                // navigation.
                if(TextUtils.isEmpty(from)) {
                    onBackPress();
                    return;
                }

                // Only the creation flow ends on the success screen; the edit flow, e.g. from
                // "EditGroupListFragment", just goes back.
                if(from.equalsIgnoreCase("CreateGroupOptionTypeFragment")){
                    showCreateSuccess();
                }else{
                    onBackPress();
                }
            }
        });

        if (getArguments() != null) {
            objectID = getArguments().getInt("groupID");
            from = getArguments().getString("from");

            // In the edit flow the continue button reads the uppercased "termine" string instead
            // of its default text.
            if(!TextUtils.isEmpty(from) && from.equalsIgnoreCase("EditGroupListFragment")){
                publier_tv.setText(mActivity.getString(R.string.termine).toUpperCase(Locale.getDefault()));
            }
        }


        // Offline, no task runs, so membersJSONString stays empty and the group label keeps
        // whatever count was already known.
        if (InternetConnection.isConnected(mActivity)) {
            GetMyFriendsDoInBackround g = new GetMyFriendsDoInBackround();
            g.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // from may be null when no arguments were passed or the "from" key is missing; this check
        // is null-safe, like the checks used elsewhere in this class.
        boolean isUpdateVisible = !"CreateGroupOptionTypeFragment".equalsIgnoreCase(from);

        // The update header and the back button are shown for every origin except the creation
        // flow, which hides back so the user moves forward through continue.
        handleHeaderBotton(rootView,isUpdateVisible);
        btn_cancel.setVisibility(View.GONE);
        btn_back.setVisibility(isUpdateVisible ? View.VISIBLE : View.GONE);
        setupViews(rootView, true);
        // Outside group updates the application-wide alert flag is reset to -1 before the user
        // continues.
        if (!isUpdateGroup) {
            ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
        }
        invite_mes_group_tv.setTypeface(roboto_medium);

        inviteMemTextView.setTypeface(roboto_medium);
        inviteNonMemTextView.setTypeface(roboto_medium);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Uses add rather than replace, so this screen stays underneath, and addToBackStack lets back
     * return to it with its state intact.
     */
    private void showInviteGroup() {
        Bundle bundle = new Bundle();
        bundle.putInt("objectID", objectID);
        bundle.putString("from", from);
        bundle.putString("membersJSONString", membersJSONString);
        CreateGroupInviteGroupFragment mInviteToGroupGroup = null;
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();

        mInviteToGroupGroup = new CreateGroupInviteGroupFragment();

        mInviteToGroupGroup.setArguments(bundle);
        fragmentTransaction.add(R.id.content_frame, mInviteToGroupGroup, "CreateGroupInviteGroupFragment");
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }

    private void showInviteAmisToGroup() {
        Bundle bundle = new Bundle();
        bundle.putInt("objectID", objectID);
        bundle.putString("from", from);
        bundle.putString("membersJSONString", membersJSONString);
        CreateGroupInviteAmisFragment invite_amis = null;
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();

        invite_amis = new CreateGroupInviteAmisFragment();

        invite_amis.setArguments(bundle);
        fragmentTransaction.add(R.id.content_frame, invite_amis, "CreateGroupInviteAmisFragment");
        fragmentTransaction.addToBackStack(null);

        fragmentTransaction.commit();
    }

    /**
     * Same argument bundle as the other invite screens, so all four children see identical group
     * id, origin and member data.
     */
    private void showInviteMemberNaturapass() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = null;
        Bundle bundle = new Bundle();
        bundle.putInt("objectID", objectID);
        bundle.putString("from", from);
        bundle.putString("membersJSONString", membersJSONString);
        ft = fm.beginTransaction();
        CreateGroupInviteMemberFragment fragment = new CreateGroupInviteMemberFragment();
        fragment.setArguments(bundle);
        ft.add(R.id.content_frame, fragment, "CreateGroupInviteMemberFragment");
        ft.addToBackStack(null);
        ft.commit();

    }

    private void showInviteNonMemberNaturapass() {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = null;
        Bundle bundle = new Bundle();
        bundle.putInt("objectID", objectID);
        bundle.putString("from", from);
        bundle.putString("membersJSONString", membersJSONString);
        ft = fm.beginTransaction();

        CreateGroupInviteNonMemberFragment fragment = new CreateGroupInviteNonMemberFragment();
        fragment.setArguments(bundle);

        ft.add(R.id.content_frame, fragment, "CreateGroupInviteNonMemberFragment");
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * The success screen is pushed without arguments, on top of this one and onto the back stack.
     */
    private void showCreateSuccess() {
        CreateGroupSuccess fr = new CreateGroupSuccess();
        FragmentTransaction fragmentTransaction = mActivity.getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.content_frame, fr, "CreateGroupSuccess");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    protected void onCancelClick() {
        // In the creation flow cancel keeps the base behavior; in any other flow, including a null
        // origin, the activity returns to level 4.
        if(from != null && from.equalsIgnoreCase("CreateGroupOptionTypeFragment")){
            super.onCancelClick();
        }else{
            mActivity.returnToLevel(4);
        }
    }





    /**
     * The order is fixed: onPreExecute resets the response and shows progress on the UI thread,
     * doInBackground loads the count and then calls the network on a worker thread, and
     * onPostExecute updates the label back on the UI thread.
     */
    private class GetMyFriendsDoInBackround extends AsyncTask<Void, Void, Void> {
        WebResponse response;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                getWebserviceDetails();
                getMembersAndMyFriends();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment was detached while the request ran, touching its views or resources
            // would fail, so the label update is skipped.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }

        private void getMembersAndMyFriends() {
            // getString needs an attached fragment, so a detached fragment returns early and keeps
            // the old member data.
            if (!isAdded()) {
                return;
            }
            try {
                // With objectID 12 the path is the groups URL, "/12/", the subscribers URL, then
                // "/friend?all=1"; the all=1 query is sent on every call.
                String getmembersurl = getString(R.string.groupes_url) + "/" + objectID + "/" + getString(R.string.subscribers_url) + "/friend?all=1";
                response = BaseWebService.getInstance().get(getmembersurl);
                if (response.code == 200) {
                    // The raw text is stored before parsing, so a body without a "myfriends" key
                    // still reaches the child screens even though counting fails.
                    membersJSONString = response.content;
                    JSONObject jsonObject = new JSONObject(response.content);
                    // The "myfriends" value is read as a string and parsed again, so it works
                    // whether the server sends an array or an array encoded as text.
                    JSONArray array = new JSONArray(jsonObject.getString("myfriends"));
                    TotalFriend = array.length();
                } else if (response.code == 1000) {
                    showToast(response.content);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void getWebserviceDetails() {

            try {
                // The database is queried only while the count is still unknown (-1), so a count
                // set earlier is reused rather than recounted.
                if (TotalMyGroup == -1) {
                    TotalMyGroup = GroupDB.getInstance().getTotalRowsinTable();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void runPostExecute() {

            try {

                // Repeats the creation-time label rule now that the count may have been loaded,
                // e.g. 5 groups gives the label followed by " (5)".
                if (TotalMyGroup > 0) {
                    invite_mes_group_tv.setText(getString(R.string.mes_group_natura) + " (" + TotalMyGroup + ")");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
