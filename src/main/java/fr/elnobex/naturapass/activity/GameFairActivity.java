/*
 * Shows a timed slideshow of two partner pictures and then closes itself. A tap on either picture
 * finishes with RESULT_OK, but only while a network connection is present. onCreate binds the
 * views and click listeners, then startAnimation chains alpha animations through AnimatorSet end
 * listeners and Handler delays, so each step starts only after the previous one has ended plus a
 * pause. Each time the first picture finishes fading in or out, the blink button flashes three
 * times; the shared blinkCount field keeps the count.
 */
package fr.elnobex.naturapass.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.ConnectivityUtils;

import java.util.ArrayList;

public class GameFairActivity extends BaseActivity implements View.OnClickListener {
    private ImageButton btBlink;
    private RelativeLayout rl_pic1, rl_pic2, rl_close;
    /**
     * Number of blinks in one burst; blinkCount counts up to it and is reset at the start of every
     * burst.
     */
    private int numOfBlinks = 3;
    private int blinkCount = 0;
    private static final int TIME_BLINK = 200;
    /**
     * Milliseconds a picture is held between transitions; also used as the initial delay and as
     * the wait before finish().
     */
    private static final int TIME_IN_FRAME = 5000;
    private static final int TIME_CHANGE_FRAME = 500;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.partners_adv);
        rl_pic1 = (RelativeLayout) findViewById(R.id.rl_pic1);
        rl_pic2 = (RelativeLayout) findViewById(R.id.rl_pic2);
        rl_close = (RelativeLayout) findViewById(R.id.close);
        btBlink = (ImageButton) findViewById(R.id.bt_blink);

        rl_pic1.setOnClickListener(this);
        rl_pic2.setOnClickListener(this);
        rl_close.setOnClickListener(this);

        startAnimation();


    }


    /**
     * Full timeline with 500 ms fades and 5000 ms holds: nothing until 5000 ms; picture 1 fades
     * out from 5000 to 5500 ms; picture 2 fades out while picture 1 fades in from 10500 to 11000
     * ms; picture 1 fades out while picture 2 fades in from 16000 to 16500 ms; finish() runs at
     * 21500 ms. Each step is scheduled from the end callback of the one before, so no two steps
     * overlap.
     */
    public void startAnimation() {

        ObjectAnimator fadePic1To1 = ObjectAnimator.ofFloat(rl_pic1, "alpha", 0f, 1f);
        ObjectAnimator fadePic1To0 = ObjectAnimator.ofFloat(rl_pic1, "alpha", 1f, 0f);
        fadePic1To0.setDuration(TIME_CHANGE_FRAME);


        final ObjectAnimator fadePic2To1 = ObjectAnimator.ofFloat(rl_pic2, "alpha", 0f, 1f);
        final ObjectAnimator fadePic2To0 = ObjectAnimator.ofFloat(rl_pic2, "alpha", 1f, 0f);


        AnimatorSet fadeOutSet = new AnimatorSet();
        // after(long) inserts a 5000 ms delay ahead of the fade-out, so picture 1 is held for
        // TIME_IN_FRAME before it starts to fade.
        fadeOutSet.play(fadePic1To0).after(TIME_IN_FRAME);

        fadeOutSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // The Handler binds to the thread running this callback, which is the main thread
                // where the animations were started, so the delayed runnables also run there.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        AnimatorSet bouncer = new AnimatorSet();
                        ArrayList<Animator> animatorList = new ArrayList<>();
                        animatorList.add(fadePic2To0);
                        animatorList.add(fadePic1To1);
                        // setDuration on the set overrides each child's duration, so both fades
                        // take 500 ms even though fadePic2To0 and fadePic1To1 had no duration set.
                        bouncer.setDuration(TIME_CHANGE_FRAME);
                        bouncer.playTogether(animatorList);
                        bouncer.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AnimatorSet bouncer = new AnimatorSet();
                                        ArrayList<Animator> animatorList = new ArrayList<>();
                                        // fadePic1To0 is reused here after it already ran in
                                        // fadeOutSet, so its end fires blinkListener a second
                                        // time.
                                        animatorList.add(fadePic1To0);
                                        animatorList.add(fadePic2To1);
                                        bouncer.setDuration(TIME_CHANGE_FRAME);
                                        bouncer.playTogether(animatorList);

                                        bouncer.addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);

                                                new Handler().postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Ends the activity without a result once the last
                                                        // picture has been held for TIME_IN_FRAME.
                                                        finish();
                                                    }
                                                }, TIME_IN_FRAME);
                                            }
                                        });
                                        bouncer.start();
                                    }
                                }, TIME_IN_FRAME);
                            }
                        });
                        bouncer.start();

                    }
                }, TIME_IN_FRAME);

            }
        });
        fadeOutSet.start();

        // Attached to both fades of picture 1, so a blink burst follows each of its three
        // transitions, ending at 5500, 11000 and 16500 ms.
        AnimatorListenerAdapter blinkListener = new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Reset here so every burst counts from zero, because the field is left at 3 by
                // the previous burst.
                blinkCount = 0;
                ObjectAnimator alpha1 = ObjectAnimator.ofFloat(btBlink, "alpha", 0.0f);
                ObjectAnimator alpha2 = ObjectAnimator.ofFloat(btBlink, "alpha", 1.0f);
                final AnimatorSet blink = new AnimatorSet();
                blink.playSequentially(alpha1, alpha2);
                // Applies to both children, so one blink is 200 ms to transparent and 200 ms back,
                // 400 ms in total.
                blink.setDuration(TIME_BLINK);

                blink.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                        blinkCount++;
                        // The same set restarts from its own end listener: at counts 1 and 2 it
                        // restarts, and at 3 it stops, which gives three blinks.
                        if (blinkCount < numOfBlinks) {
                            blink.start();
                        }
                    }
                });

                blink.start();
            }
        };
        fadePic1To1.addListener(blinkListener);
        fadePic1To0.addListener(blinkListener);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_pic1:
            case R.id.rl_pic2:
                // Without a connection the activity stays open and shows only a toast.
                if (ConnectivityUtils.isConnected(this)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showToast(getString(R.string.no_internet));
                }
                break;
            case R.id.close:
                // Finishes without calling setResult, so the caller receives the default
                // RESULT_CANCELED.
                finish();
                break;

        }
    }
}
