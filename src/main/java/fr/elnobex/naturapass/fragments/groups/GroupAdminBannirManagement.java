package fr.elnobex.naturapass.fragments.groups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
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
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The admins (isShowAdmin) or the banned members of a group. The list holds the members other
 * than the owner, ticked when admin (or banned); a tap changes it on the server:
 * PUT groups/{id}/subscribers/{user}/admin or .../ban with {"admin"|"ban": true|false}. The
 * banned ones come from groups/{id}/subscribers/banned, the others from the members' list.
 */
public class GroupAdminBannirManagement extends BaseFragment {

    private boolean isShowAdmin = true;
    private ArrayList<TousLesMembers> membersList = new ArrayList<>();
    private HashSet<String> bannedIds = new HashSet<>();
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
                if (InternetConnection.isConnected(mActivity)) {
                    new ChangeMemberDoInBackground(membersList.get(position)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();
                }
            }
        });

        if (getArguments() != null) {
            isShowAdmin = getArguments().getBoolean("isShowAdmin", true);
            groupObject = getArguments().getParcelable("groupObject");
            groupID = getArguments().getInt("groupID", groupID);
        }
        etape_title_tv.setText(isShowAdmin ? R.string.group_admin_title : R.string.group_bannir_title);
        desc_tv.setText(isShowAdmin ? R.string.group_admin_desc : R.string.group_bannir_desc);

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
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
    }

    /** Whether the member is ticked: admin (access 3) or banned. */
    private boolean isChecked(TousLesMembers member) {
        return isShowAdmin ? member.getAccess() == 3 : bannedIds.contains(member.getUserId());
    }

    private boolean isOwner(TousLesMembers member) {
        return groupObject != null && member.getUserId().equals("" + groupObject.getOwnerId());
    }

    private class MembersAdapter extends BaseAdapter {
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
            if (view == null) {
                view = inflater.inflate(R.layout.group_members_list_item2, parent, false);
                ((TextView) view.findViewById(R.id.username_tv)).setTypeface(roboto_bold);
            }
            TousLesMembers member = membersList.get(position);
            ((TextView) view.findViewById(R.id.username_tv)).setText(member.getUserFullName());
            ImageView check_box = (ImageView) view.findViewById(R.id.check_box);
            check_box.setVisibility(View.VISIBLE);
            check_box.setSelected(isChecked(member));
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + member.getUserPhoto(),
                    (ImageView) view.findViewById(R.id.user_profile_image), avatarOptions);
            return view;
        }
    }

    /**
     * The members (access 2, and 3 for the admins' list) other than the owner; for the banned
     * list, followed by the banned ones.
     */
    private class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response, loginResponse;
        private ArrayList<TousLesMembers> tmpList = new ArrayList<>();
        private HashSet<String> tmpBannedIds = new HashSet<>();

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
                membersList.clear();
                membersList.addAll(tmpList);
                bannedIds.clear();
                bannedIds.addAll(tmpBannedIds);
                adapter.notifyDataSetChanged();
                no_data_tv.setVisibility(membersList.size() == 0 ? View.VISIBLE : View.GONE);
            }
        }

        public void getWebserviceDetails() {
            try {
                tmpList.clear();
                tmpBannedIds.clear();
                String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.subscribers_url) + "/friend?all=1";
                response = BaseWebService.getInstance().get(url);
                switch (response.code) {
                    case 200:
                        JSONArray subscribers = new JSONObject(response.content).getJSONArray("subscribers");
                        for (int i = 0; i < subscribers.length(); i++) {
                            TousLesMembers member = DataParseUtils.parseTousLesGroupMember(subscribers.getJSONObject(i));
                            if (member != null && !isOwner(member)
                                    && (member.getAccess() == 2 || (isShowAdmin && member.getAccess() == 3))) {
                                tmpList.add(member);
                            }
                        }
                        if (!isShowAdmin) {
                            url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.subscribers_url) + "/banned";
                            response = BaseWebService.getInstance().get(url);
                            if (response.code == 200) {
                                JSONArray banned = new JSONObject(response.content).getJSONArray("subscribers");
                                for (int i = 0; i < banned.length(); i++) {
                                    TousLesMembers member = DataParseUtils.parseTousLesGroupMember(banned.getJSONObject(i));
                                    if (member != null) {
                                        tmpBannedIds.add(member.getUserId());
                                        tmpList.add(member);
                                    }
                                }
                            }
                        }
                        break;
                    case 401:
                        if (relogin()) {
                            getWebserviceDetails();
                        }
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    case 1000:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
        }

        /** Logs in again with the saved credentials; false when the user is logged out instead. */
        private boolean relogin() {
            if (!PreferenceManager.isSaveLogin(mActivity)) {
                PreferenceManager.setSessionID(null, mActivity);
                mActivity.deConnect();
                return false;
            }
            loginResponse = BaseWebService.getInstance().getWithoutSession(getLoginUrl());
            if (loginResponse.code == 200 && !TextUtils.isEmpty(loginResponse.content)) {
                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                return true;
            } else if (loginResponse.code == 503) {
                showMaintenance();
            } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                PreferenceManager.setSessionID(null, mActivity);
                mActivity.deConnect();
            }
            return false;
        }
    }

    /** Makes the member admin or not (isShowAdmin), banned or not (otherwise). */
    private class ChangeMemberDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response, loginResponse;
        private TousLesMembers member;
        private boolean checked;

        ChangeMemberDoInBackground(TousLesMembers member) {
            this.member = member;
            this.checked = !isChecked(member);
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
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            if (response.code == 200) {
                if (isShowAdmin) {
                    member.setAccess(checked ? 3 : 2);
                } else if (checked) {
                    bannedIds.add(member.getUserId());
                } else {
                    bannedIds.remove(member.getUserId());
                }
                adapter.notifyDataSetChanged();
                PreferenceManager.setUpdateGroupInfo(true, mActivity);
            }
        }

        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.subscribers_url) + "/"
                        + member.getUserId() + (isShowAdmin ? "/admin" : "/ban");
                JSONObject body = new JSONObject();
                body.put(isShowAdmin ? "admin" : "ban", checked);
                response = BaseWebService.getInstance().put(url, body.toString());
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (!PreferenceManager.isSaveLogin(mActivity)) {
                            PreferenceManager.setSessionID(null, mActivity);
                            mActivity.deConnect();
                        } else {
                            loginResponse = BaseWebService.getInstance().getWithoutSession(getLoginUrl());
                            if (loginResponse.code == 200 && !TextUtils.isEmpty(loginResponse.content)) {
                                DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                getWebserviceDetails();
                            } else if (loginResponse.code == 503) {
                                showMaintenance();
                            } else if (loginResponse.code == 401 || loginResponse.code == 403 || loginResponse.code == 404) {
                                PreferenceManager.setSessionID(null, mActivity);
                                mActivity.deConnect();
                            }
                        }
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
    }

    private String getLoginUrl() {
        if (PreferenceManager.isFBLogin(mActivity)) {
            return getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity)
                    + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity)
                    + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
        }
        return getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity)
                + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android)
                + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name="
                + PreferenceManager.getDeviceName(mActivity);
    }

    private void showMaintenance() {
        mActivity.finish();
        Intent intent = new Intent(mActivity, MaintenanceActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }
}
