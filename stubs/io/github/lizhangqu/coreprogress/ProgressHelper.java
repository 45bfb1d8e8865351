/*
 * Stand-in of io.github.lizhangqu:coreprogress for this build (no registry serves it): wraps an
 * OkHttp request body so that writing it reports progress to a listener.
 */
package io.github.lizhangqu.coreprogress;

import okhttp3.RequestBody;

public final class ProgressHelper {

    private ProgressHelper() {
    }

    /** Returns a body that sends the same bytes as the given one and reports them to the listener. */
    public static RequestBody withProgress(RequestBody body, ProgressUIListener listener) {
        return new ProgressRequestBody(body, listener);
    }
}
