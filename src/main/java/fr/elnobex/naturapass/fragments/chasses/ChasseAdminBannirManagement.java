/*
 * Fetches the agenda's subscribers and filters them into membersList, which the adapter draws and
 * the click handler indexes by position. isShowAdmin is read from the arguments before anything
 * loads, and it drives the titles, the filter, the row check mark and which request a tap sends.
 * The fetch starts only inside the parseArguments callback, once loungeObject and loungeID exist,
 * because the filter drops the organiser by comparing against loungeObject's owner id. Each tap
 * sends one PUT for that member, and only a 200 reply changes the list locally, without a reload.
 * The boolean preference member_chasse_refresh is then set to true.
 */
package fr.elnobex.naturapass.fragments.chasses;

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
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An agenda's members for its admins ("chasseID" or "chasseObject"): with "isShowAdmin" a tap
 * makes a member admin of the agenda or takes it back; without, a tap bans the member from it.
 * The organiser is not listed.
 */
public class ChasseAdminBannirManagement extends BaseFragment {

    /**
     * Tag for every Logger call in both tasks.
     */
    private final String TAG = getClass().getName();
    /**
     * Defaults to true and is overwritten from the "isShowAdmin" argument when it is present. The
     * click listener reads it when a row is tapped, not when the listener is installed.
     */
    private boolean isShowAdmin = true;
    /**
     * Backing list of the adapter. It is only changed on the UI thread, in the tasks'
     * onPostExecute, so ListView positions always index it directly.
     */
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();
    private MembersAdapter membersAdapter;
    private TextView no_data_tv;
    /**
     * Built in onCreateView before the adapter is set, so getView can always use it.
     */
    private DisplayImageOptions avatarOptions;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chasse_admin_bannir_layout, container, false);
        TextView etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
        TextView desc_tv = (TextView) view.findViewById(R.id.desc_tv);
        no_data_tv = (TextView) view.findViewById(R.id.no_data_tv);
        ListView listView = (ListView) view.findViewById(R.id.listView);

        // Avatars are drawn round with one placeholder for loading, empty URL and failure, and are
        // cached in memory and on disk. RGB_565 uses two bytes per pixel instead of four.
        avatarOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle)
                .showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true).displayer(new RoundedBitmapDisplayer(90))
                .imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

        membersAdapter = new MembersAdapter();
        listView.setAdapter(membersAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Final so the confirmation callback can capture the same member object that is in
                // membersList.
                final TousLesMembers member = membersList.get(position);
                // The network is checked first. Toggling admin runs at once, while a ban waits for
                // the user to confirm the dialog.
                if (!InternetConnection.isConnected(mActivity)) {
                    showToastNoNetwork();
                } else if (isShowAdmin) {
                    new UpdateMemberDoInBackground(member).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    CommonMethods.showConfirmMessage(mActivity, getString(R.string.bannir_member_title), getString(R.string.bannir_member_msg, member.getUserFullName()),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new UpdateMemberDoInBackground(member).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            });
                }
            }
        });

        // Must run before the two setText calls below, otherwise the titles would always show
        // admin mode. When the key is missing the default stays true.
        if (getArguments() != null)
            isShowAdmin = getArguments().getBoolean("isShowAdmin", true);
        etape_title_tv.setText(isShowAdmin ? R.string.admin_management_title : R.string.bannir_management_title);
        desc_tv.setText(isShowAdmin ? R.string.admin_management_desc : R.string.bannir_management_desc);

        setupViews(view, true);
        etape_title_tv.setTypeface(helevita_bold);

        // parseArguments resolves the agenda; a non-null response is parsed into loungeObject. If
        // loungeObject stays null, nothing is fetched and the list stays empty.
        if (getArguments() != null) {
            parseArguments(0, new GetObjectListener() {
                @Override
                public void onCompleted(String response) {
                    if (response != null)
                        parseObject(0, response);
                    if (loungeObject != null) {
                        // loungeID has to be set before the task starts, because the subscribers
                        // URL is built from it.
                        loungeID = loungeObject.getLoungeId();
                        if (InternetConnection.isConnected(mActivity))
                            new GetMembersDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        else
                            showToastNoNetwork();
                    }
                }

                @Override
                public void onFailed(String error) {
                    showToast(error);
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is shown and titled again on every resume, since other screens may have
        // changed it.
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.salon);
    }

    /**
     * Reads membersList live, so notifyDataSetChanged is enough after the list changes. getItemId
     * is simply the position.
     */
    public class MembersAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MembersAdapter() {
            inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return membersList.size();
        }

        @Override
        public Object getItem(int position) {
            return membersList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Fonts are applied only when a row is first inflated; recycled rows keep them.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.chasse_admin_bannir_item, parent, false);
                overrideFonts(convertView, roboto_condensed);
            }
            TousLesMembers member = membersList.get(position);
            ((TextView) convertView.findViewById(R.id.username_tv)).setText(member.getUserFullName());
            // The avatar URL is the base image URL followed by the member's photo path.
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + member.getUserPhoto(),
                    (ImageView) convertView.findViewById(R.id.user_profile_image), avatarOptions);
            // Checked: an admin, or in the ban list a member who can be banned
            convertView.findViewById(R.id.check_box).setSelected(!isShowAdmin || member.getAccess() == 3);
            return convertView;
        }
    }

    /**
     * Parses on the background thread into its own tmpList, then swaps the result into membersList
     * on the UI thread.
     */
    private class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private ArrayList<TousLesMembers> tmpList = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            // The code is preset to 400 so that a failure before the request returns still leaves
            // a non-200 code.
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                // GET v2/hunts/{loungeID}/{subscribers path}; the reply's "subscribers" array is
                // parsed entry by entry.
                response = BaseWebService.getInstance().get("v2/hunts/" + loungeID + "/" + getString(R.string.subscribers_url));
                switch (response.code) {
                    case 200:
                        JSONArray subscribers = new JSONObject(response.content).getJSONArray("subscribers");
                        for (int i = 0; i < subscribers.length(); i++) {
                            TousLesMembers member = DataParseUtils.parseTousLesMemberV2(subscribers.getJSONObject(i));
                            // Members (2) and admins (3), the organiser apart; admins cannot be banned
                            if (member == null || member.getUserId().equals(loungeObject.getOwnerId()))
                                continue;
                            // Access 2 is always kept, and 3 only in admin mode. For example, in
                            // ban mode an admin with access 3 fails both tests and is left out;
                            // any other access value is never listed.
                            if (member.getAccess() == 2 || (isShowAdmin && member.getAccess() == 3))
                                tmpList.add(member);
                        }
                        break;
                    case 401:
                        // After a successful re-login the whole request is repeated. Nothing was
                        // parsed on the 401 pass, so tmpList is filled only by the retry.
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
                Logger.e(TAG, "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // If the fragment has been detached, its views and dialog are left alone.
            if (!isAdded())
                return;
            showProgressDialog(false);
            // Replaces the list rather than appending, so a reload never duplicates rows.
            membersList.clear();
            membersList.addAll(tmpList);
            membersAdapter.notifyDataSetChanged();
            no_data_tv.setVisibility(membersList.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    /** Makes the member admin or not, or bans the member. */
    private class UpdateMemberDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private TousLesMembers member;

        /**
         * Holds the same instance as in membersList, so setAccess and remove in onPostExecute act
         * on the row that was tapped.
         */
        UpdateMemberDoInBackground(TousLesMembers member) {
            this.member = member;
        }

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                // Built as lounges/{loungeID}/{subscribers path}/{userId}; "/admin" or "/ban" is
                // appended below.
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.subscribers_url) + "/" + member.getUserId();
                if (isShowAdmin) {
                    JSONObject params = new JSONObject();
                    // Sends the opposite of the current state: access 3 sends {"admin":0}, and
                    // anything else sends {"admin":1}. For example, a member with access 2 is made
                    // admin.
                    params.put("admin", member.getAccess() == 3 ? 0 : 1);
                    response = BaseWebService.getInstance().put(url + "/admin", params.toString());
                } else {
                    // The ban is a PUT with no body.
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
                Logger.e(TAG, "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded())
                return;
            showProgressDialog(false);
            // Any reply other than 200 leaves the list as it was; error messages were already
            // shown in the background step.
            if (response.code != 200)
                return;
            // Mirrors what was sent: 3 becomes 2 and anything else becomes 3, so the check mark in
            // getView flips on the next draw.
            if (isShowAdmin)
                member.setAccess(member.getAccess() == 3 ? 2 : 3);
            else
                membersList.remove(member);
            membersAdapter.notifyDataSetChanged();
            no_data_tv.setVisibility(membersList.size() == 0 ? View.VISIBLE : View.GONE);
            PreferenceUtils.saveBoolean("member_chasse_refresh", true, mActivity);
        }
    }
}
