/*
 * Builds the invitation step of creating or editing a lounge, with four rows that each open an
 * invite screen and a bottom button whose action depends on the "from" argument. When arguments
 * are present and the device is online, a background task counts the user's groups and fetches the
 * lounge's friend and subscriber data. The raw JSON it stores in membersJSONString is then passed
 * to every invite screen opened afterwards. The static TotalMyGroup count is read both when the
 * view is built and after the task ends, so the group label can show a count set by an earlier
 * instance.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ChasseInvitationFragment extends CreateChasseBaseFragment {

    private View rootView;
    private TextView amis_tv, invite_mes_group_tv, etape_title_tv, publier_tv;
    private RelativeLayout zone_layout, mes_group_layout, invite_non_member_layout, invite_member_layout, layout_publier;
    /**
     * Set to the length of the "myfriends" array after a successful fetch; it stays 0 if the
     * request fails or has not finished.
     */
    private int TotalFriend = 0;
    /**
     * membersJSONString holds the full response body; until the fetch succeeds it is "", and that
     * empty string is what the invite screens receive.
     */
    private String from = "", membersJSONString = "";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.create_chasse_step_invite, container,
                false);

        etape_title_tv = (TextView) rootView.findViewById(R.id.etape_title_tv);
        amis_tv = (TextView) rootView.findViewById(R.id.invite_mes_amis);
        invite_mes_group_tv = (TextView) rootView.findViewById(R.id.invite_mes_group);
        zone_layout = (RelativeLayout) rootView.findViewById(R.id.zone_layout);
        mes_group_layout = (RelativeLayout) rootView.findViewById(R.id.mes_group_layout);
        invite_non_member_layout = (RelativeLayout) rootView.findViewById(R.id.invite_non_member_layout);
        invite_member_layout = (RelativeLayout) rootView.findViewById(R.id.invite_member_layout);
        publier_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        layout_publier = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        final TextView invite_non_member_tv = (TextView) rootView.findViewById(R.id.invite_non_member_tv);
        final TextView invite_member_tv = (TextView) rootView.findViewById(R.id.invite_member_tv);


        // Without arguments the lounge id, the origin and the friend fetch are all skipped, and
        // from stays "".
        if (getArguments() != null) {
            loungeID = getArguments().getInt("chasseID");
            from = getArguments().getString("from");

            // The task sets membersJSONString and refreshes the group label later, so the rows
            // below can be tapped before that data exists.
            if (InternetConnection.isConnected(mActivity))
                new GetMyFriendsDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (from != null && from.equalsIgnoreCase("EditChasseMainFragment"))
                publier_tv.setText(R.string.termine);

        }

        // Shows a count already known from an earlier fetch; the task updates the label again once
        // it ends. With TotalMyGroup at 3 the text reads the mes_group string followed by " (3)".
        if (TotalMyGroup > 0)
            invite_mes_group_tv.setText(getString(R.string.mes_group) + " (" + TotalMyGroup + ")");

        mes_group_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showInviteGroup();
            }
        });

        zone_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showInviteAmisToGroup();
            }
        });

        invite_member_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteMemberNaturapass();
            }
        });

        invite_non_member_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteNonMemberNaturapass();
            }
        });

        layout_publier.setSelected(true);

        // From step 4 of creation it moves on to group agenda selection; from the edit screen it
        // returns straight to that screen; any other origin, null included, goes back one step.
        layout_publier.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (from != null
                        && from.equalsIgnoreCase("CreateChasseFragmentStep4")) {
                    showSelectGroupAgenda();
                } else if (from != null
                        && from.equalsIgnoreCase("EditChasseMainFragment")) {
                    mActivity.returnFragmentByName("EditChasseMainFragment");
                } else {
                    onBackPress();
                }
            }
        });


        // isStep is false only when the screen was opened from CreateChasseFragmentStep4; a null
        // or empty from, or any other value, counts as a step screen and keeps the back button.
        boolean isStep = from == null || from.equalsIgnoreCase("CreateChasseFragmentStep4") == false;

        handleHeaderBotton(rootView, isStep);

        btn_cancel.setVisibility(View.GONE);

        btn_back.setVisibility(isStep ? View.VISIBLE : View.GONE);
        setupViews(rootView, true);

        invite_mes_group_tv.setTypeface(roboto_medium);
        invite_member_tv.setTypeface(roboto_medium);
        invite_non_member_tv.setTypeface(roboto_medium);
        amis_tv.setTypeface(roboto_medium);

        // Entering from creation step 4 clears the application's alert flag to -1 and its stored
        // location.
        if(!isStep){
            ((NaturapassApplication) mActivity.getApplicationContext()).setShowAlertExist(-1);
            ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentLocation(null);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity
                .getApplicationContext())
                .setCurrentScreen(102);
        setToolbarDrawableTitle(R.drawable.group_bg_title, R.string.salon);

    }

    /**
     * Each invite screen is added on top of this one and put on the back stack, so this fragment
     * stays underneath and reappears when the user goes back. All four get the same lounge id,
     * origin and member JSON.
     */
    private void showInviteGroup() {
        Bundle b = new Bundle();
        b.putInt("chasseID", loungeID);
        b.putString("from", from);
        b.putString("membersJSONString", membersJSONString);
        FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager
                .beginTransaction();
        Fragment fragment = new ChasseInviteGroupFragment();
        fragment.setArguments(b);
        mFragmentTransaction.add(R.id.content_frame, fragment,
                "CreateChasseInviteGroupFragment");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commit();
    }

    private void showInviteAmisToGroup() {
        Bundle b = new Bundle();
        b.putInt("chasseID", loungeID);
        b.putString("from", from);
        b.putString("membersJSONString", membersJSONString);
        FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager
                .beginTransaction();
        Fragment fragment = new ChasseInviteAmisFragment();
        fragment.setArguments(b);
        mFragmentTransaction.add(R.id.content_frame, fragment,
                "CreateChasseInviteAmisFragment");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commit();

    }

    private void showInviteMemberNaturapass() {
        FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();
        Bundle b = new Bundle();
        b.putInt("chasseID", loungeID);
        b.putString("from", from);
        b.putString("membersJSONString", membersJSONString);
        Fragment fragment = new ChasseInviteMemberFragment();
        fragment.setArguments(b);
        FragmentTransaction mFragmentTransaction = mFragmentManager
                .beginTransaction();
        mFragmentTransaction
                .add(R.id.content_frame, fragment,
                        "CreateChasseInviteMemberFragment");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commit();
    }

    private void showInviteNonMemberNaturapass() {
        Bundle b = new Bundle();
        b.putInt("chasseID", loungeID);
        b.putString("from", from);
        b.putString("membersJSONString", membersJSONString);
        Fragment mFragment = new ChasseInviteNonNatiz();
        mFragment.setArguments(b);
        FragmentManager mFragmentManager = mActivity
                .getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager
                .beginTransaction();
        mFragmentTransaction.add(R.id.content_frame, mFragment,
                "ChasseInviteNonNatiz");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commit();

    }

    /**
     * Passes a fixed origin instead of this screen's own, and no member JSON, so the agenda step
     * sees this screen as its caller.
     */
    private void showSelectGroupAgenda() {
        Bundle b = new Bundle();
        b.putInt("chasseID", loungeID);
        b.putString("from", "InviteToChasseFragment");
        FragmentManager mFragmentManager = mActivity.getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = mFragmentManager
                .beginTransaction();
        Fragment fragment = new CreateChasseSelectGroupAgendaStep1();
        fragment.setArguments(b);
        mFragmentTransaction.add(R.id.content_frame, fragment, "CreateChasseSelectGroupAgendaStep1");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commit();

    }


    /**
     * Only a screen reached from creation step 4 uses the base cancel handling; every other origin
     * jumps back to level 4 of the activity's navigation.
     */
    @Override
    protected void onCancelClick() {
        if (from != null
                && from.equalsIgnoreCase("CreateChasseFragmentStep4"))
            super.onCancelClick();

        else
            mActivity.returnToLevel(4);

    }

    /**
     * Runs the database count and the network call in order on a pool thread, showing a progress
     * dialog for the duration.
     */
    private class GetMyFriendsDoInBackround extends AsyncTask<Void, Void, Void> {

        WebResponse response;

        public GetMyFriendsDoInBackround() {
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Both helpers catch their own exceptions, so a failed group count still lets the
            // friend request run.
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
            // The label update and hiding the dialog happen only while the fragment is still
            // attached, because the view and getString need a live fragment.
            if (isAdded()) {
                runPostExecute();
                showProgressDialog(false);
            }
        }


        /**
         * Builds the subscribers URL from resource strings; for lounge 42 the path is lounges_url,
         * "/42/", subscribers_url, then "/friend?all=1".
         */
        private void getMembersAndMyFriends() {

            // getString fails on a detached fragment, so the request is skipped once the user has
            // left the screen.
            if (!isAdded())
                return;
            try {
                String url = getString(R.string.lounges_url) + "/"
                        + loungeID + "/"
                        + getString(R.string.subscribers_url)
                        + "/friend?all=1";

                response = BaseWebService.getInstance().get(url);
                // A 200 keeps the whole body for the invite screens and counts the "myfriends"
                // entries. The value is read as a string and parsed again as an array. Code 1000
                // shows the returned content as a toast, and any other code is ignored.
                if (response.code == 200) {
                    membersJSONString = response.content;
                    JSONObject jsonObject = new JSONObject(response.content);
                    JSONArray jsonArray = new JSONArray(jsonObject.getString("myfriends"));
                    TotalFriend = jsonArray.length();

                } else if (response.code == 1000) {
                    showToast(response.content);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Queries the group table only while the static count is zero or negative, so a positive
         * count from an earlier run is reused and later changes to the table are not picked up.
         */
        public void getWebserviceDetails() {
            try {
                if (ChasseInvitationFragment.TotalMyGroup <= 0)
                    ChasseInvitationFragment.TotalMyGroup = GroupDB.getInstance()
                            .getTotalRowsinTable();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        /**
         * A count of zero leaves the label text as the layout set it, without a number.
         */
        public void runPostExecute() {
            try {
                if (ChasseInvitationFragment.TotalMyGroup > 0)
                    invite_mes_group_tv.setText(getString(R.string.mes_group)
                            + " (" + ChasseInvitationFragment.TotalMyGroup + ")");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


}
