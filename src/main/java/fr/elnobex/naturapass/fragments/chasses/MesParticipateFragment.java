/*
 * Lets the user choose whether they take part in an agenda, add a public comment, and send both to
 * the server. The agenda passed in the arguments fills in the name, the comment and the current
 * choice. Each of the three option rows calls setParticipation, which stores the choice in
 * mParticipation and enables the next button. Tapping next, once a choice is made and the device
 * is online, starts a background task. That task PUTs the choice and comment, updates the local
 * record on success and then leaves the screen.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.HuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

/**
 * The user's own participation in an agenda ("chasseObject"): participates, maybe or not, with a
 * comment the other members see. Opened after an invitation is accepted and from my agendas.
 */
public class MesParticipateFragment extends BaseFragment implements View.OnClickListener {

    private RelativeLayout participate_layout, perhap_participate, non_participate_layout, btn_suivant;
    private EditText comment_edt;
    /**
     * -1 means nothing is chosen yet, so setParticipation leaves the next button unselected and
     * tapping it does nothing until a row is picked.
     */
    private int mParticipation = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mes_participate_layout, container, false);
        TextView etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
        TextView chassename_tv = (TextView) view.findViewById(R.id.chassename_tv);
        participate_layout = (RelativeLayout) view.findViewById(R.id.participate_layout);
        perhap_participate = (RelativeLayout) view.findViewById(R.id.perhap_participate);
        non_participate_layout = (RelativeLayout) view.findViewById(R.id.non_participate_layout);
        comment_edt = (EditText) view.findViewById(R.id.comment_edt);
        btn_suivant = (RelativeLayout) view.findViewById(R.id.btn_suivant);

        if (getArguments() != null) {
            loungeObject = getArguments().getParcelable("chasseObject");
        }
        if (loungeObject != null) {
            loungeID = loungeObject.getLoungeId();
            chassename_tv.setText(loungeObject.getLoungeName());
            String comment = loungeObject.getSubscriberPublicComment();
            // The saved comment may be the literal text "null", so it is copied into the field
            // only when it is non-empty and not that text.
            if (!TextUtils.isEmpty(comment) && !comment.equals("null"))
                comment_edt.setText(comment);
            // Restores the saved choice; a value outside 0 to 2 leaves all three rows and the next
            // button unselected.
            setParticipation(loungeObject.getSubscriberparticipation());
        }

        participate_layout.setOnClickListener(this);
        perhap_participate.setOnClickListener(this);
        non_participate_layout.setOnClickListener(this);
        btn_suivant.setOnClickListener(this);

        setupViews(view, true);
        etape_title_tv.setTypeface(helevita_bold);
        chassename_tv.setTypeface(roboto_bold);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.salon);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.participate_layout:
                setParticipation(1);
                break;
            case R.id.perhap_participate:
                setParticipation(2);
                break;
            case R.id.non_participate_layout:
                setParticipation(0);
                break;
            case R.id.btn_suivant:
                // The selected state set by setParticipation serves as the button's enabled flag,
                // so an open choice is never sent.
                if (!btn_suivant.isSelected())
                    break;
                if (InternetConnection.isConnected(mActivity))
                    new UpdateParticipationDoInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    showToastNoNetwork();
                break;
        }
    }

    /** 1 participates, 2 maybe, 0 does not; any other value leaves the choice open. */
    private void setParticipation(int participation) {
        mParticipation = participation;
        participate_layout.setSelected(participation == 1);
        perhap_participate.setSelected(participation == 2);
        non_participate_layout.setSelected(participation == 0);
        // Only 0, 1 or 2 enable sending; for example -1 or 3 keeps the button off.
        btn_suivant.setSelected(participation >= 0 && participation <= 2);
    }

    private class UpdateParticipationDoInBackground extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private String comment;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            // Starts at 400 so that if the request throws before any response arrives,
            // onPostExecute sees a code other than 200 and stays on this screen.
            response.code = 400;
            // The comment is read on the UI thread before the background work starts, with
            // surrounding spaces trimmed.
            comment = comment_edt.getText().toString().trim();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                // For lounge 12 and user 34 this gives
                // lounges_url/12/subscribers_url/34/participation, where both prefixes come from
                // string resources.
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.subscribers_url) + "/"
                        + PreferenceManager.getUserId(mActivity) + "/participation";
                JSONObject params = new JSONObject();
                params.put("participation", mParticipation);
                params.put("publicComment", comment);
                response = BaseWebService.getInstance().put(url, params.toString());
                switch (response.code) {
                    case 200:
                        // The agenda object and the database are changed only after the server has
                        // accepted the new values.
                        loungeObject.setSubscriberparticipation(mParticipation);
                        loungeObject.setSubscriberPublicComment(comment);
                        HuntDB.getInstance().update(loungeObject);
                        break;
                    case 401:
                        // When reLogin succeeds, the same request is sent again and its response
                        // replaces the 401 one.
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
                // Failures while building the JSON or sending the request are only logged, and
                // response keeps the last code it had.
                Logger.e(getClass().getName(), "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            // The fragment may already be detached when the task ends, so nothing touches the
            // dialog or the activity in that case.
            if (!isAdded())
                return;
            showProgressDialog(false);
            if (response.code == 200) {
                // Sets a stored flag to record that participation changed, then goes back to the
                // previous screen.
                PreferenceManager.setSubscriberParticipationUpdated(true, mActivity);
                onBackPress();
            }
        }
    }
}
