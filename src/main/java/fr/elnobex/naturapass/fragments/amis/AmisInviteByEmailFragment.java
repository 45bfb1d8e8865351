/*
 * Shows how many addresses will be invited and which ones, with a field for the user's own
 * message, and posts both to the server when the send button is tapped while the device is
 * connected. The request runs in InviteByEmailDoInBackground, which handles the reply codes on its
 * background thread and acts on the result in onPostExecute. Only a 200 reply shows the success
 * toast, stores the refresh flag and pops this screen; any other result leaves the screen and the
 * typed message as they are.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.ConnectivityUtils;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

/**
 * Last step of the invitation by e-mail: the addresses chosen on AmisInvitePrepareEmailFragment
 * (argument "emails", separated by ';') and a message of the user's own are sent to the server
 * (v2/users/invites), which mails the invitations. Once sent, the invitation screen starts over
 * ("refresh_inviter_amis").
 */
public class AmisInviteByEmailFragment extends AmisBaseFragment {

    /**
     * "" when there are no arguments or no "emails" key, which makes the count 0.
     */
    private String emails = "";
    private EditText message_edt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emails = getArguments() != null ? getArguments().getString("emails", "") : "";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.amis_invite_by_email_layout, container, false);
        TextView title_tv = (TextView) rootView.findViewById(R.id.title_tv);
        TextView emails_tv = (TextView) rootView.findViewById(R.id.emails_tv);
        message_edt = (EditText) rootView.findViewById(R.id.message_edt);
        RelativeLayout btn_envoyer = (RelativeLayout) rootView.findViewById(R.id.btn_envoyer);

        int count = TextUtils.isEmpty(emails) ? 0 : emails.split(";").length;
        title_tv.setText(getResources().getQuantityString(R.plurals.amis_invite_email_title, count, count));
        emails_tv.setText(emails.replace(";", ", "));

        btn_envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ConnectivityUtils.isConnected(mActivity)) {
                    // The message is read and trimmed at tap time, and each tap starts a new task.
                    new InviteByEmailDoInBackground(message_edt.getText().toString().trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    showToastNoNetwork();
                }
            }
        });

        setupViews(rootView, true);
        title_tv.setTypeface(helevita_bold);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(104);
        setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);
    }

    private class InviteByEmailDoInBackground extends AsyncTask<Void, Void, Void> {

        private WebResponse response;
        private String message;

        InviteByEmailDoInBackground(String message) {
            this.message = message;
        }

        @Override
        protected void onPreExecute() {
            hideKeyboard();
            showProgressDialog(true);
            // Starting from code 400 means a request that throws before response is assigned
            // leaves a non-200 code, so onPostExecute only hides the dialog.
            response = new WebResponse();
            response.code = 400;
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                JSONObject json = new JSONObject();
                // The addresses go to the server as the single ';'-joined string received in the
                // arguments.
                json.put("emails", emails);
                json.put("message", message);
                response = BaseWebService.getInstance().post("v2/users/invites", json.toString());
                // 401 logs in again and, on success, repeats the same post; 503 opens the
                // maintenance screen; any other non-200 code shows the server's text.
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        if (reLogin()) {
                            getWebserviceDetails();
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

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            // Any code other than 200 keeps this screen open with the message still typed.
            if (response.code == 200) {
                showToast(R.string.invitation_bravo);
                // The flag is stored in preferences before the screen is popped, so it is in place
                // when the invitation screen comes back.
                PreferenceUtils.saveBoolean("refresh_inviter_amis", true, mActivity);
                onBackPress();
            }
        }
    }
}
