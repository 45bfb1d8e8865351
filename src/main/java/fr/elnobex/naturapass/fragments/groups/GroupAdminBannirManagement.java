/*
 * Lists a group's subscribers and lets an admin change each one's role by tapping it. onCreateView
 * reads the arguments, sets up the list and starts GetMembersDoInBackground. That task fetches
 * every subscriber, skips the owner and fills the shared membersList, which the adapter reads
 * directly. A tap runs UpdateMemberDoInBackground: in admin mode it toggles admin status at once,
 * and in ban mode it bans only after a confirmation dialog. On success it edits membersList in
 * place and raises the group-info update flag in PreferenceManager. isShowAdmin is read before
 * either task can start, and it selects the titles, the filter, the request and the local update.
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
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A group's members for its admins ("groupID", "groupObject"): with "isShowAdmin" a tap makes a
 * member admin of the group or takes it back (PUT groups/{id}/subscribers/{user}/admin); without,
 * a tap bans the member from it, after confirming (PUT .../ban). The owner is not listed.
 */
public class GroupAdminBannirManagement extends BaseFragment {

    /**
     * Admin mode is the default when there are no arguments or no key; it is set in onCreateView
     * before any task runs.
     */
    private boolean isShowAdmin = true;
    /**
     * Shared by the adapter and both tasks; it is only replaced or edited in onPostExecute on the
     * UI thread, so the fetch fills its own tmpList in the background.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();
    private MembersAdapter adapter;
    private TextView no_data_tv;
    private DisplayImageOptions avatarOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_admin_bannir_layout, container, false);
        TextView etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
        TextView desc_tv = (TextView) view.findViewById(R.id.desc_tv);
        no_data_tv = (TextView) view.findViewById(R.id.no_data_tv);
        ListView listView = (ListView) view.findViewById(R.id.listView);

        // One options object serves every row; the same circle drawable covers loading, an empty
        // URI and a failed load, so a member without a photo still gets an avatar.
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
                // The position indexes membersList directly, which matches getItemId returning the
                // position.
                final TousLesMembers member = membersList.get(position);
                // Connectivity is checked on each tap, so neither a request nor the confirmation
                // dialog starts offline.
                if (!InternetConnection.isConnected(mActivity)) {
                    showToastNoNetwork();
                } else if (isShowAdmin) {
                    new UpdateMemberDoInBackground(member).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Only a ban asks for confirmation; on success the member leaves the list,
                    // whereas an admin toggle can be undone by tapping again.
                    CommonMethods.showConfirmMessage(mActivity, getString(R.string.group_bannir_title),
                            getString(R.string.group_bannir_confirm, member.getUserFullName()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new UpdateMemberDoInBackground(member).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                }
            }
        });

        // Arguments are read before the titles and the fetch, both of which depend on isShowAdmin
        // and groupID; groupID keeps its inherited value when the key is absent.
        if (getArguments() != null) {
            isShowAdmin = getArguments().getBoolean("isShowAdmin", true);
            groupObject = getArguments().getParcelable("groupObject");
            groupID = getArguments().getInt("groupID", groupID);
        }
        etape_title_tv.setText(isShowAdmin ? R.string.group_admin_title : R.string.group_bannir_title);
        desc_tv.setText(isShowAdmin ? R.string.group_admin_desc : R.string.group_bannir_desc);

        setupViews(view, true);
        etape_title_tv.setTypeface(helevita_bold);

        // Offline, no fetch runs, so membersList stays empty and no_data_tv keeps the visibility
        // the layout gives it.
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
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
    }

    private class MembersAdapter extends BaseAdapter {
        /**
         * Obtained when the adapter is built in onCreateView, so mActivity must already be set by
         * then.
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
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // The font and the visible check box are applied only when a row is first inflated;
            // recycled rows keep them, so only per-member values are set below.
            if (view == null) {
                view = inflater.inflate(R.layout.group_members_list_item2, parent, false);
                ((TextView) view.findViewById(R.id.username_tv)).setTypeface(roboto_bold);
                view.findViewById(R.id.check_box).setVisibility(View.VISIBLE);
            }
            TousLesMembers member = membersList.get(position);
            ((TextView) view.findViewById(R.id.username_tv)).setText(member.getUserFullName());
            // The avatar URL is the base image URL followed by the member's relative photo path.
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + member.getUserPhoto(),
                    (ImageView) view.findViewById(R.id.user_profile_image), avatarOptions);
            // Checked: an admin, or in the ban list a member who can be banned
            view.findViewById(R.id.check_box).setSelected(!isShowAdmin || member.getAccess() == 3);
            return view;
        }
    }

    /** The members (2) and, for the admins' list, the admins (3) other than the owner. */
    private class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        /**
         * Filled on the background thread and copied into membersList only in onPostExecute.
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
            // Results and views are only touched while the fragment is still attached.
            if (isAdded()) {
                showProgressDialog(false);
                membersList.clear();
                membersList.addAll(tmpList);
                adapter.notifyDataSetChanged();
                no_data_tv.setVisibility(membersList.size() == 0 ? View.VISIBLE : View.GONE);
            }
        }

        public void getWebserviceDetails() {
            try {
                // Cleared at each call, including the retry that runs after a re-login.
                tmpList.clear();
                // For group 42 this gives groupes_url + "/42/" + subscribers_url +
                // "/friend?all=1".
                String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.subscribers_url) + "/friend?all=1";
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        JSONArray subscribers = new JSONObject(response.content).getJSONArray("subscribers");
                        for (int i = 0; i < subscribers.length(); i++) {
                            TousLesMembers member = DataParseUtils.parseTousLesGroupMember(subscribers.getJSONObject(i));
                            // The owner id is turned into a string so it compares with the
                            // member's string user id; entries the parser rejects (null) are
                            // skipped as well. groupObject must have come from the arguments.
                            if (member == null || member.getUserId().equals("" + groupObject.getOwnerId()))
                                continue;
                            // Subscribers with access 1, 2 and 3 give [2, 3] in admin mode and [2]
                            // in ban mode, so the ban list never offers an admin; any other access
                            // value is never listed.
                            if (member.getAccess() == 2 || (isShowAdmin && member.getAccess() == 3))
                                tmpList.add(member);
                        }
                        break;
                    case 401:
                        // After a 401, the whole request repeats on the same background thread
                        // each time reLogin reports success.
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                // A parse error partway through the array keeps the members collected so far, and
                // onPostExecute still shows them.
                Logger.e(getClass().getName(), "", e);
            }
        }
    }

    /** Makes the member admin or not, or bans the member. */
    private class UpdateMemberDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private TousLesMembers member;

        UpdateMemberDoInBackground(TousLesMembers member) {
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

        public void getWebserviceDetails() {
            try {
                // The member's subscriber URL, groupes/{groupID}/subscribers/{userId}, which gets
                // a /admin or /ban suffix below.
                String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.subscribers_url) + "/" + member.getUserId();
                if (isShowAdmin) {
                    JSONObject params = new JSONObject();
                    // The request asks for the opposite of the current state: access 3 sends admin
                    // 0, and any other access sends 1.
                    params.put("admin", member.getAccess() == 3 ? 0 : 1);
                    response = BaseWebService.getInstance().put(url + "/admin", params.toString());
                } else {
                    response = BaseWebService.getInstance().put(url + "/ban", null);
                }
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
                        break;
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
            if (!isAdded())
                return;
            showProgressDialog(false);
            // The local list changes only on a 200; any other code leaves it as it was, after the
            // toast or maintenance screen.
            if (response.code != 200)
                return;
            // This mirrors the request: access 3 becomes 2 and anything else becomes 3, which
            // flips the row's check box. A banned member is removed from the list as the same
            // object that was tapped.
            if (isShowAdmin)
                member.setAccess(member.getAccess() == 3 ? 2 : 3);
            else
                membersList.remove(member);
            adapter.notifyDataSetChanged();
            no_data_tv.setVisibility(membersList.size() == 0 ? View.VISIBLE : View.GONE);
            // Flags group info as changed in preferences so other screens reading that flag can
            // reload it.
            PreferenceManager.setUpdateGroupInfo(true, mActivity);
        }
    }
}
