/*
 * Lists the group's subscribers who can receive ownership and transfers the group to the one the
 * user picks. onCreateView reads groupObject and groupID from the arguments and starts
 * GetMembersDoInBackground. That task fetches the subscribers off the main thread and swaps them
 * into membersList on the main thread, where MembersAdapter reads them. A row tap opens a
 * confirmation, and accepting starts TransferDoInBackground for that member. On HTTP 200 it
 * rewrites the owner fields of groupObject, saves them to GroupDB and sets the update-group-info
 * preference. Both tasks repeat their request after a successful re-login on 401.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The owner gives the group to one of its members (PUT groups/{id}/subscribers/{user}/owner),
 * after confirming; the group then has its new owner, here and in GroupDB.
 */
public class GroupTransferOwnerFragment extends BaseFragment {

    /**
     * Backing list of the adapter; it is only replaced in GetMembersDoInBackground.onPostExecute
     * on the main thread, so the adapter and the click handler index the list that was last shown.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();
    private MembersAdapter adapter;
    private TextView no_data_tv;
    /**
     * Built once per view creation and passed to every avatar load in getView.
     */
    private DisplayImageOptions avatarOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_transfer_owner_layout, container, false);
        TextView etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
        no_data_tv = (TextView) view.findViewById(R.id.no_data_tv);
        ListView listView = (ListView) view.findViewById(R.id.listView);

        // The same circular placeholder is used while loading, for an empty photo path and on
        // failure; RGB_565 uses 2 bytes per pixel instead of 4, halving the memory of each cached
        // avatar.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.avatar_circle)
                .showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
                .displayer(new RoundedBitmapDisplayer(90))
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        adapter = new MembersAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position maps straight into membersList because the rows are that list in
                // order; the member is final so the dialog listener can hand it to the task.
                final TousLesMembers member = membersList.get(position);
                CommonMethods.showConfirmMessage(mActivity, getString(R.string.group_transfer_title),
                        getString(R.string.group_transfer_confirm, member.getUserFullName(), groupObject.getGroupName()),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Connectivity is checked when the user confirms, not when the row
                                // is tapped, so a connection lost while the dialog is open is
                                // still caught.
                                if (InternetConnection.isConnected(mActivity)) {
                                    new TransferDoInBackground(member).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    showToastNoNetwork();
                                }
                            }
                        });
            }
        });

        // Must run before the member fetch below, whose URL uses groupID and whose owner filter
        // uses groupObject; getInt falls back to the current groupID when the key is absent.
        if (getArguments() != null) {
            groupObject = getArguments().getParcelable("groupObject");
            groupID = getArguments().getInt("groupID", groupID);
        }

        setupViews(view, true);
        etape_title_tv.setTypeface(helevita_bold);

        if (InternetConnection.isConnected(mActivity)) {
            new GetMembersDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            showToastNoNetwork();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the action bar is shown and retitled again when returning from
        // a screen that hid or changed it.
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
    }

    private class MembersAdapter extends BaseAdapter {
        /**
         * Created along with the adapter, so mActivity must already be set when onCreateView
         * builds it.
         */
        private LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        @Override
        public int getCount() {
            return membersList.size();
        }

        @Override
        public Object getItem(int i) {
            return membersList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id; rows carry no separate stable id.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row already has its typeface and hidden check box, so those are set only
            // when inflating; name and avatar are set every time because a recycled row may have
            // shown another member.
            if (view == null) {
                view = inflater.inflate(R.layout.group_members_list_item2, parent, false);
                ((TextView) view.findViewById(R.id.username_tv)).setTypeface(roboto_bold);
                view.findViewById(R.id.check_box).setVisibility(View.GONE);
            }
            TousLesMembers member = membersList.get(position);
            ((TextView) view.findViewById(R.id.username_tv)).setText(member.getUserFullName());
            // The stored photo value is appended as is to the image base URL.
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + member.getUserPhoto(),
                    (ImageView) view.findViewById(R.id.user_profile_image), avatarOptions);
            return view;
        }
    }

    /** The members and admins of the group other than its owner. */
    private class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        /**
         * Filled on the worker thread and copied into membersList only in onPostExecute, so the
         * list the adapter reads is not changed off the main thread.
         */
        private ArrayList<TousLesMembers> tmpList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skipped when the fragment is no longer added, since its views and resources are then
            // not usable.
            if (isAdded()) {
                showProgressDialog(false);
                membersList.clear();
                membersList.addAll(tmpList);
                adapter.notifyDataSetChanged();
                // Shows the empty-state text when no candidate is left, for example when the owner
                // is the only subscriber with access 2 or 3, or when the request failed.
                no_data_tv.setVisibility(membersList.size() == 0 ? View.VISIBLE : View.GONE);
            }
        }

        public void getWebserviceDetails() {
            try {
                // Cleared first because a 401 followed by a successful re-login calls this method
                // again, and members added by an earlier attempt must not appear twice.
                tmpList.clear();
                String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.subscribers_url) + "/friend?all=1";
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        JSONArray subscribers = new JSONObject(response.content).getJSONArray("subscribers");
                        for (int i = 0; i < subscribers.length(); i++) {
                            TousLesMembers member = DataParseUtils.parseTousLesGroupMember(subscribers.getJSONObject(i));
                            // Keeps only parsed members with access 2 or 3 and drops the current
                            // owner; the int owner id is turned into a string to compare with
                            // getUserId, so 42 becomes "42".
                            if (member != null && (member.getAccess() == 2 || member.getAccess() == 3)
                                    && !member.getUserId().equals("" + groupObject.getOwnerId())) {
                                tmpList.add(member);
                            }
                        }
                        break;
                    case 401:
                        // After a successful re-login the same request is repeated and response is
                        // overwritten, so onPostExecute sees the last attempt; if re-login fails
                        // the list stays empty.
                        if (reLogin()) {
                            getWebserviceDetails();
                        }
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    // For code 1000 the response content is shown as the message text.
                    case 1000:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                // A parse or network exception leaves tmpList with the members added so far, and
                // onPostExecute shows them.
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    private class TransferDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        /**
         * The member chosen in the confirmation dialog; its id, name and photo become the group's
         * owner fields.
         */
        private TousLesMembers member;

        TransferDoInBackground(TousLesMembers member) {
            this.member = member;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isAdded()) {
                showProgressDialog(false);
                // Only a 200 brings the success alert; other codes are handled inside
                // getWebserviceDetails.
                if (response.code == 200) {
                    showAlert(R.string.group_transfer_success, true);
                }
            }
        }

        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.subscribers_url) + "/"
                        + member.getUserId() + "/owner";
                // PUT with no body; the new owner is named only in the path.
                response = BaseWebService.getInstance().put(url, null);
                switch (response.code) {
                    case 200:
                        // The full name is split at the first space only: "A B C" gives first name
                        // "A" and last name "B C", and a one-word name leaves the last name empty.
                        String[] names = member.getUserFullName().split(" ", 2);
                        groupObject.setOwnerId(Integer.parseInt(member.getUserId()));
                        groupObject.setOwnerFirstName(names[0]);
                        groupObject.setOwnerLastName(names.length > 1 ? names[1] : "");
                        groupObject.setOwnerUserPhoto(member.getUserPhoto());
                        // Persists the new owner locally and flags the group info for update, so
                        // code reading GroupDB or that preference sees the change without
                        // refetching.
                        GroupDB.getInstance().update(groupObject);
                        PreferenceManager.setUpdateGroupInfo(true, mActivity);
                        break;
                    case 401:
                        if (reLogin()) {
                            getWebserviceDetails();
                        }
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    // Unlike the member fetch, any other code shows the response content as a
                    // toast.
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }
    }
}
