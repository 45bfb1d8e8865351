/*
 * Plays the video at the "url" intent extra full screen in a VideoView with media controls,
 * showing the progress dialog while it prepares or buffers. The playback position survives
 * recreation: onSaveInstanceState stores it, onRestoreInstanceState loads it into the position
 * field, and the prepared callback seeks there. Playback starts on its own only from position 0.
 * When the video ends a replay button appears; on an error the activity shows a toast and closes.
 */
package fr.elnobex.naturapass.activity;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.common.Logger;

public class VideoActivity extends BaseActivity {
    private VideoView videoView;
    private MediaController mediaControls;
    private String url;
    private RelativeLayout mReplayButton;
    /**
     * Millisecond position to resume at; 0 means a fresh start and triggers autoplay once the
     * video is prepared.
     */
    private int position = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.video_layout);

        if (mediaControls == null) {
            mediaControls = new MediaController(this);
        }

        url = getIntent().getExtras().getString("url");
        videoView = (VideoView) findViewById(R.id.myvideoview);
        mReplayButton = (RelativeLayout) findViewById(R.id.replay_button);
        mReplayButton.setVisibility(View.GONE);
        mReplayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoView.start();
                mReplayButton.setVisibility(View.GONE);
            }
        });
        // The dialog stays up until onPrepared or one of the error paths hides it.
        showProgressDialog(true);
        try {
            videoView.setMediaController(mediaControls);
            videoView.setVideoPath(url);

        } catch (Exception e) {
            // If setting the path fails, the screen closes with a generic error toast.
            Logger.e(getClass().getName(), "", e);
            showProgressDialog(false);
            Toast.makeText(VideoActivity.this, R.string.common_request_error, Toast.LENGTH_SHORT).show();
            this.finish();
        }


        videoView.requestFocus();
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mediaPlayer) {
                showProgressDialog(false);
                // After a restore, the player is left paused at the saved position, so playback
                // resumes only when the user presses play.
                videoView.seekTo(position);
                if (position == 0) {
                    videoView.start();
                } else {
                    videoView.pause();
                }
                // Registered on the prepared MediaPlayer, so buffering events are handled only
                // after preparation.
                mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        switch (what) {
                            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                                // Pauses only if the video is playing, so buffering while paused
                                // shows no dialog.
                                if (videoView.isPlaying()) {
                                    videoView.pause();
                                    showProgressDialog(true);
                                }
                                break;
                            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                                // Buffering end always restarts playback and hides the dialog.
                                videoView.start();
                                showProgressDialog(false);
                                break;
                        }
                        return false;
                    }
                });
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // The replay button is shown only after completion; its click starts the video
                // again and hides the button.
                mReplayButton.setVisibility(View.VISIBLE);
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                showProgressDialog(false);
                Toast.makeText(VideoActivity.this, R.string.common_request_error, Toast.LENGTH_SHORT).show();
                VideoActivity.this.finish();

                return false;
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Store current position.
        savedInstanceState.putInt("Position", videoView.getCurrentPosition());
        // Pausing keeps playback from moving past the stored position while the activity is being
        // torn down.
        videoView.pause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Get saved position.
        position = savedInstanceState.getInt("Position");
        // Runs after onCreate has set the path; onPrepared applies the same position again and
        // decides between pause and play.
        videoView.seekTo(position);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
