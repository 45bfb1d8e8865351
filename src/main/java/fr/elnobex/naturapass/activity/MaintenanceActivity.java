/*
 * Builds a static maintenance screen: it inflates the layout and applies the base activity's
 * typefaces to the title, message and retry button. The retry click is the one way out, and it
 * replaces the whole task with a fresh start.
 */
package fr.elnobex.naturapass.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

/**
 * Shown when the server answers 503: callers clear the task and open this screen alone, without
 * extras. "Réessayer" starts the application again from Splash.
 */
public class MaintenanceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.maintenance_layout);

        TextView tvTitle = (TextView) findViewById(R.id.maintenance_title);
        TextView tvMessage = (TextView) findViewById(R.id.maintenance_message);
        Button btnRetry = (Button) findViewById(R.id.maintenance_retry_btn);

        tvTitle.setTypeface(roboto_condensed);
        tvMessage.setTypeface(roboto_regular);
        btnRetry.setTypeface(roboto_condensed);

        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MaintenanceActivity.this, Splash.class);
                // CLEAR_TASK only works together with NEW_TASK. The pair empties the task before
                // Splash starts, so Back cannot lead to this screen again.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }
}
