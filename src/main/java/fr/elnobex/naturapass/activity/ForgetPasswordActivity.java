/*
 * Asks the server to send a password reset e-mail to an address the user types in, which starts as
 * the saved log-in name. The send button checks the field and the connection, then runs
 * ResetPasswordDoInBackgrd. That task sends {"user":{"email":...}} as a PUT without a session, off
 * the UI thread, and handles the reply back on it. A 200 shows a toast and opens LoginActivity, a
 * 503 clears the task for MaintenanceActivity, and any other code shows an error under the field.
 * Back also leads to LoginActivity.
 */
package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;

import org.json.JSONObject;

/**
 * Opened from the log-in screen's "forgotten password" (which finishes itself): asks the server to
 * send a password reset e-mail, then goes back to the log-in screen.
 */
public class ForgetPasswordActivity extends BaseActivity {

    private Activity activity;
    private EditText email_etxt;
    private TextView error_alert_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: BaseActivity loads the Roboto typefaces there, and the setTypeface
        // calls below would otherwise get null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forget_password_layout);
        activity = this;

        TextView title = (TextView) findViewById(R.id.forget_password_title);
        TextView tv_email = (TextView) findViewById(R.id.tv_email);
        email_etxt = (EditText) findViewById(R.id.forget_email_etxt);
        error_alert_text = (TextView) findViewById(R.id.error_alert_text);
        Button send_btn = (Button) findViewById(R.id.forget_send_btn);

        title.setTypeface(roboto_condensed);
        tv_email.setTypeface(roboto_medium);
        email_etxt.setTypeface(roboto_medium);
        error_alert_text.setTypeface(roboto_regular);
        send_btn.setTypeface(roboto_condensed);

        String login_userName = PreferenceManager.getLoginUserName(activity);
        // The stored name may be the text "null" in any case, which is not put in the field.
        if (login_userName != null && !login_userName.equalsIgnoreCase("null")) {
            email_etxt.setText(login_userName);
        }

        send_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is trimmed, so blanks only count as empty. The checks run in order,
                // and only the first one that fails shows its alert.
                String email = email_etxt.getText().toString().trim();
                if (email.length() == 0) {
                    CommonMethods.showAlert(activity, getString(R.string.enter_all_fields));
                } else if (!CommonMethods.validateEmail(email)) {
                    CommonMethods.showAlert(activity, getString(R.string.enter_valid_email));
                } else if (!InternetConnection.isConnected(activity)) {
                    CommonMethods.showAlert(activity, getString(R.string.no_internet));
                } else {
                    // Each tap makes a new task. The progress dialog shown in onPreExecute cannot
                    // be cancelled, so it blocks further taps until the reply arrives.
                    new ResetPasswordDoInBackgrd(email).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        });
    }

    private void returnToLogin() {
        startActivity(new Intent(activity, LoginActivity.class));
        overridePendingTransition(R.anim.slide_in_back, R.anim.slide_out_back);
        // A new LoginActivity is started because the log-in screen finished itself. Finishing here
        // keeps this screen off the stack under it.
        finish();
    }

    @Override
    public void onBackPressed() {
        returnToLogin();
    }

    /**
     * Its callbacks other than doInBackground touch this activity's views and dialog, so the task
     * belongs to the activity that started it.
     */
    class ResetPasswordDoInBackgrd extends AsyncTask<Void, Void, Void> {

        private final String email;
        private WebResponse response;

        ResetPasswordDoInBackgrd(String email) {
            this.email = email;
        }

        @Override
        protected void onPreExecute() {
            // A fresh response is set before the request, so onPostExecute still has an object to
            // read when the request throws before assigning one.
            response = new WebResponse();
            // Hides the error left by an earlier attempt while the new one runs.
            error_alert_text.setVisibility(View.GONE);
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                JSONObject user = new JSONObject();
                user.put("email", email);
                JSONObject json = new JSONObject();
                json.put("user", user);
                // The reply's code and content decide the branch taken in onPostExecute.
                response = BaseWebService.getInstance().putWithoutSession(getString(R.string.forget_password_url), json.toString());
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The dialog is dismissed before any branch, including the ones that leave this
            // screen.
            showProgressDialog(false);
            switch (response.code) {
                case 200:
                    showToast(getString(R.string.forget_password_sent));
                    returnToLogin();
                    break;
                case 503:
                    finish();
                    Intent i = new Intent(activity, MaintenanceActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    break;
                default:
                    // 404: no account with this e-mail; the server's message says so
                    error_alert_text.setText(TextUtils.isEmpty(response.content)
                            ? getString(R.string.common_request_error) : response.content);
                    error_alert_text.setVisibility(View.VISIBLE);
            }
        }
    }
}
