/*
 * First screen, offering sign-in, sign-up or continuing without signing in. The activity is the
 * click listener for all three views and sends each one to LoginActivity, RegisterActivity or
 * MainActivity. It then finishes itself, so the back key does not come back here.
 */
package fr.elnobex.naturapass.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {

    private Button rlLogin, rlRegister;
    private TextView tvSiginLater;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        rlLogin = (Button) findViewById(R.id.sigin_button);
        rlRegister = (Button) findViewById(R.id.sigup_button);
        tvSiginLater = (TextView) findViewById(R.id.tv_bottom);

        findViewById(R.id.signin_later_layout).setOnClickListener(WelcomeActivity.this);
        rlLogin.setOnClickListener(WelcomeActivity.this);
        rlRegister.setOnClickListener(WelcomeActivity.this);

        // roboto_condensed is not declared in this class and comes from BaseActivity.
        rlLogin.setTypeface(roboto_condensed);
        rlRegister.setTypeface(roboto_condensed);
        tvSiginLater.setTypeface(roboto_condensed);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Each branch starts the next screen and applies the slide animation right after
        // startActivity, so the animation covers that transition, then finishes this activity; any
        // other view id does nothing.
        switch (v.getId()) {
            case R.id.sigin_button:
                intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                WelcomeActivity.this.finish();

                break;
            case R.id.sigup_button:
                intent = new Intent(WelcomeActivity.this, RegisterActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                WelcomeActivity.this.finish();

                break;
            case R.id.signin_later_layout:
                intent = new Intent(WelcomeActivity.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                WelcomeActivity.this.finish();

                break;
        }
    }
}
