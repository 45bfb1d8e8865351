/*
 * Stand-in of the Flurry analytics SDK (com.flurry.android) for this build: the SDK is not served
 * by any registry this build can use, and its reporting server can't be had. It keeps the calls
 * the app makes (session set-up through the Builder, timed events) and reports nothing.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    /** Starts a timed event; nothing is recorded. */
    public static void logEvent(String eventId, boolean timed) {
    }

    /** Ends a timed event; nothing is recorded. */
    public static void endTimedEvent(String eventId) {
    }

    /** Session callbacks the builder accepts; this stand-in never calls them. */
    public interface Listener {
    }

    /** Takes the session settings and starts no session. */
    public static class Builder {

        public Builder withListener(Listener listener) {
            return this;
        }

        public Builder withLogEnabled(boolean enabled) {
            return this;
        }

        public Builder withLogLevel(int logLevel) {
            return this;
        }

        public Builder withContinueSessionMillis(long millis) {
            return this;
        }

        public Builder withCaptureUncaughtExceptions(boolean capture) {
            return this;
        }

        public Builder withPulseEnabled(boolean enabled) {
            return this;
        }

        public void build(Context context, String apiKey) {
        }
    }
}
