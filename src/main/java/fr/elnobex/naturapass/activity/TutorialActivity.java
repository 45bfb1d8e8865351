/*
 * Steps through five full-screen tutorial pictures, one per STATE, with next, previous and close
 * controls. The current STATE is the only thing tracked: each click moves it by one ordinal, then
 * showState swaps the picture and the visible button group. The first page gets a next-only group,
 * the last a previous-and-close group, and the pages in between a previous-and-next group.
 */
package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;

import pl.droidsonroids.gif.GifImageView;

public class TutorialActivity extends Activity implements View.OnClickListener {

    public enum STATE {
        MUR, CARTE, DISCUSSION, GROUPE, AGENDA
    }

    private STATE currentState = STATE.MUR;
    /**
     * Indexed by STATE ordinal, so its order must match the enum's declaration order, with MUR
     * first and AGENDA last.
     */
    private final int[] pictures = {R.drawable.tutorial_mur, R.drawable.tutorial_carte, R.drawable.tutorial_discussion,
            R.drawable.tutorial_groupe, R.drawable.tutorial_agenda};

    View btn_next_mur, btn_prev_next, btn_prev_close;
    GifImageView gif_image;
    RelativeLayout btn_suiviant, btn_prev, btn_next, btn_prev_2, btn_close;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title bar supprimer
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Plein écran
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.tutorial_activity);
        gif_image = (GifImageView) findViewById(R.id.gif_image);
        btn_next_mur = findViewById(R.id.btn_next_mur);
        btn_prev_next = findViewById(R.id.btn_prev_next);
        btn_prev_close = findViewById(R.id.btn_prev_close);
        btn_suiviant = (RelativeLayout) findViewById(R.id.btn_suivant);
        btn_prev = (RelativeLayout) findViewById(R.id.btn_prev);
        btn_next = (RelativeLayout) findViewById(R.id.btn_next);
        btn_prev_2 = (RelativeLayout) findViewById(R.id.btn_prev_2);
        btn_close = (RelativeLayout) findViewById(R.id.btn_close);
        btn_suiviant.setOnClickListener(this);
        btn_prev.setOnClickListener(this);
        btn_next.setOnClickListener(this);
        btn_prev_2.setOnClickListener(this);
        btn_close.setOnClickListener(this);
        showState();
    }

    /**
     * Exactly one of the three button groups is visible in each state: MUR shows the first, AGENDA
     * the third, and CARTE through GROUPE the second.
     */
    private void showState() {
        btn_next_mur.setVisibility(currentState == STATE.MUR ? View.VISIBLE : View.GONE);
        btn_prev_next.setVisibility(currentState != STATE.MUR && currentState != STATE.AGENDA ? View.VISIBLE : View.GONE);
        btn_prev_close.setVisibility(currentState == STATE.AGENDA ? View.VISIBLE : View.GONE);
        // still pictures: GifImageView.setImageResource would first try its native GIF decoder
        gif_image.setImageDrawable(ContextCompat.getDrawable(this, pictures[currentState.ordinal()]));
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_suivant:
            case R.id.btn_next:
                // Moves to the next enum constant, e.g. CARTE (ordinal 1) becomes DISCUSSION (2);
                // there is no wrap-around.
                currentState = STATE.values()[currentState.ordinal() + 1];
                showState();
                break;
            case R.id.btn_prev:
            case R.id.btn_prev_2:
                // Steps back one ordinal, e.g. AGENDA (4) becomes GROUPE (3); there is no
                // wrap-around here either.
                currentState = STATE.values()[currentState.ordinal() - 1];
                showState();
                break;
            case R.id.btn_close:
                finish();
                break;
        }
    }
}
