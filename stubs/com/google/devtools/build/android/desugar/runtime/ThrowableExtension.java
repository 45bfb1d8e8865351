/*
 * Stand-in of the Android desugar runtime (Bazel/D8 "desugar") for this build. The app calls this
 * helper the way desugared bytecode does, but no artifact serves the class. It prints the stack
 * trace of the throwable it is given, as Throwable.printStackTrace() would.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
