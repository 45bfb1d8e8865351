/*
 * Stand-in of io.github.lizhangqu:coreprogress for this build (no registry serves it): a request
 * body that writes another one through a counting sink and reports the bytes written to its
 * listener (start, each write, finish).
 */
package io.github.lizhangqu.coreprogress;

import android.os.SystemClock;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

class ProgressRequestBody extends RequestBody {

    private final RequestBody body;
    private final ProgressUIListener listener;

    ProgressRequestBody(RequestBody body, ProgressUIListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return body.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        final long totalBytes = contentLength();
        final long startTime = SystemClock.elapsedRealtime();
        listener.progressStart(totalBytes);
        BufferedSink countingSink = Okio.buffer(new ForwardingSink(sink) {
            private long written;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                written += byteCount;
                float percent = totalBytes > 0 ? (float) written / totalBytes : 0f;
                long elapsed = Math.max(SystemClock.elapsedRealtime() - startTime, 1);
                float speed = written * 1000f / elapsed;
                listener.progressChanged(written, totalBytes, percent, speed);
            }
        });
        body.writeTo(countingSink);
        countingSink.flush();
        listener.progressFinish();
    }
}
