/*
 * Stand-in of io.github.lizhangqu:coreprogress for this build (no registry serves it): the
 * listener of an upload's progress. The request body reports from the thread that writes it; this
 * class hands each report on to the main thread, where the onUI* methods run, so they may touch
 * views.
 */
package io.github.lizhangqu.coreprogress;

import android.os.Handler;
import android.os.Looper;

public abstract class ProgressUIListener {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Called on the main thread before the first byte is written. */
    public void onUIProgressStart(long totalBytes) {
    }

    /**
     * Called on the main thread after each write: bytes written so far, total bytes (-1 when the
     * body does not know its length), the written share from 0 to 1, and the speed in bytes per
     * second since the start.
     */
    public abstract void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed);

    /** Called on the main thread once the whole body is written. */
    public void onUIProgressFinish() {
    }

    void progressStart(final long totalBytes) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onUIProgressStart(totalBytes);
            }
        });
    }

    void progressChanged(final long numBytes, final long totalBytes, final float percent, final float speed) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onUIProgressChanged(numBytes, totalBytes, percent, speed);
            }
        });
    }

    void progressFinish() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                onUIProgressFinish();
            }
        });
    }
}
