/*
 * Dialog that loads the subscribers of a group or a chasse lounge, identified by ObjectId, and
 * lists them with MembersAdapter. onCreate builds the views. If the device is online, it then
 * starts a task that clears the list shared with the adapter and fetches subscribers on a worker
 * thread. The task keeps only members whose access is neither 0 nor 1, then notifies the adapter.
 * With no network, or with no member kept, the dialog dismisses itself and shows a toast.
 */
package fr.elnobex.naturapass.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.carte.BaseDialog;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MembersDialog extends BaseDialog implements View.OnClickListener {


    private TextView title;

    private RelativeLayout rl_title;

    private RelativeLayout btnClose;

    private RecyclerView mListView;

    private RecyclerView.LayoutManager mLayoutManager;

    private MembersAdapter mAdapter;

    /**
     * The same list object is handed to the adapter; the task fills it, and the adapter reads it.
     */
    private ArrayList<TousLesMembers> values;

    private MemberFilterListener listener;

    /**
     * from selects the endpoint and header colour; ObjectId is the group or lounge id placed in
     * the URL.
     */
    private int from = 0, ObjectId;

    private MainActivity context;

    public MembersDialog(int ObjectId, MainActivity context, MemberFilterListener listener, int from) {
        super(context);
        this.listener = listener;
        this.from = from;
        this.context = context;
        this.ObjectId = ObjectId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before any content is set, otherwise the window throws when the feature is
        // requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.members_dialog_layout);
        // The views and adapter are built before the task starts, because the task clears values
        // and calls mAdapter.
        setupViews();

        if (ConnectivityUtils.isConnected(context)) {
            new GetMembersDoInBackground().execute();
        } else {
            // Offline, the dialog closes at once and the task is not started.
            this.dismiss();
            Toast.makeText(mContext, mContext.getString(R.string.no_internet), Toast.LENGTH_LONG).show();
        }
        setSizeforDialog(90, 80);
    }

    public void setupViews() {
        rl_title = (RelativeLayout) findViewById(R.id.rl_title);
        title = (TextView) findViewById(R.id.title);
        btnClose = (RelativeLayout) findViewById(R.id.btn_close);
        mListView = (RecyclerView) findViewById(R.id.recycler_view);
        mLayoutManager = new LinearLayoutManager(context);
        values = new ArrayList<>();
        mAdapter = new MembersAdapter(context, values, from);
        title.setTypeface(roboto_bold_condensed);
        btnClose.setOnClickListener(this);
        // The RecyclerView's size does not depend on its items, so item changes skip a full
        // relayout.
        mListView.setHasFixedSize(true);
        mListView.setLayoutManager(mLayoutManager);
        mListView.setAdapter(mAdapter);
        // Both sources use the same header colour; any other from value keeps the layout's
        // background.
        switch (from) {
            case NPConstants.FROM_GROUP:
                rl_title.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;
            case NPConstants.FROM_CHASSE:
                rl_title.setBackgroundColor(ContextCompat.getColor(mContext, R.color.group_actionbar));
                break;
            default:
                break;
        }
    }


    public class GetMembersDoInBackground extends AsyncTask<Void, Void, Void> {

        private JSONObject jsonobj;
        private WebResponse response;

        @Override
        protected void onPreExecute() {
            showProgressDialog(true, true);
            values.clear();
            response = new WebResponse();
            // Preset to 400 so that a thrown request, or a from value matching neither constant,
            // leaves a non-200 code and nothing is parsed.
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // An empty list covers both a failed request and a response whose members were all
            // filtered out; either way the dialog closes with an error toast.
            if (values != null && values.size() > 0) {
                mAdapter.notifyDataSetChanged();
            } else {
                MembersDialog.this.dismiss();
                Toast.makeText(mContext, mContext.getString(R.string.common_request_error), Toast.LENGTH_LONG).show();
            }
            showProgressDialog(false);
        }

        public void getWebserviceDetails() {
            try {

                // For example groupes_url/ObjectId/subscribers_url/friend?all=1; the chasse branch
                // uses lounges_url in the same pattern.
                if (from == NPConstants.FROM_GROUP) {
                    String url = context.getString(R.string.groupes_url) + "/" + ObjectId + "/" + context.getString(R.string.subscribers_url) + "/friend?all=1";
                    response = BaseWebService.getInstance().get(url);
                } else if (from == NPConstants.FROM_CHASSE) {
                    String url = context.getString(R.string.lounges_url) + "/" + ObjectId + "/" + context.getString(R.string.subscribers_url) + "/friend?all=1";
                    response = BaseWebService.getInstance().get(url);
                }
                if (response.code == 200) {
                    jsonobj = new JSONObject(response.content);
                    // The body must be an object with a "subscribers" array. A JSONException part
                    // way through leaves only the members parsed before it.
                    JSONArray arrayfriend = jsonobj.getJSONArray("subscribers");
                    for (int i = 0; i < arrayfriend.length(); i++) {
                        JSONObject mJsonObject = arrayfriend.getJSONObject(i);
                        TousLesMembers tousLesMembers = DataParseUtils.parseTousLesGroupMember(mJsonObject);
                        if (tousLesMembers != null) {
                            int access = tousLesMembers.getAccess();
                            // Members with access 0 or 1 are dropped; one with access 2 is kept.
                            if (access != 1 && access != 0) values.add(tousLesMembers);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Only the close button is handled; clicks from other views are ignored.
        switch (v.getId()) {
            case R.id.btn_close:
                dismiss();
                break;
            default:
                break;
        }
    }

    public interface MemberFilterListener {
        void isFilterData(boolean isFilter, String result_title);
    }

}
