package fr.elnobex.naturapass.activity;

import android.app.Activity;
import android.os.Bundle;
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
        btn_next_mur = (View) findViewById(R.id.btn_next_mur);
        btn_prev_next = (View) findViewById(R.id.btn_prev_next);
        btn_prev_close = (View) findViewById(R.id.btn_prev_close);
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
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_suivant:
                break;
            case R.id.btn_prev:
                break;
            case R.id.btn_next:
                break;
            case R.id.btn_prev_2:
                break;
        }
    }
}
