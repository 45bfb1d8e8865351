package fr.elnobex.naturapass.activity;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.Logger;

/**
 * Base of the screens outside MainActivity (welcome, log-in, sign-up...): the Roboto fonts, a
 * progress dialog and toasts. The fonts are loaded in onCreate, so subclasses can use them right
 * after super.onCreate.
 */
public class BaseActivity extends AppCompatActivity {

    protected Typeface roboto_condensed, roboto_medium, roboto_regular;
    private ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        roboto_condensed = Typeface.createFromAsset(getAssets(), "Roboto-Condensed.ttf");
        roboto_medium = Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf");
        roboto_regular = Typeface.createFromAsset(getAssets(), "Roboto-Regular.ttf");
    }

    public void showProgressDialog(boolean show) {
        try {
            if (show) {
                if (mProgressDialog == null) {
                    // Created once and reused for every show. Not cancelable, so back cannot
                    // dismiss it while a task runs.
                    mProgressDialog = new ProgressDialog(this, R.style.DialogTransparent);
                    mProgressDialog.setCancelable(false);
                }
                mProgressDialog.show();
                // Must come after show(): the dialog lays out its own content when it is first
                // shown, which would replace a view set earlier.
                mProgressDialog.setContentView(R.layout.progress_bar_layout);
            } else if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }

    /** Safe to call from any thread. */
    public void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // a dialog still showing when the screen goes away would leak its window
        showProgressDialog(false);
        super.onDestroy();
    }
}
