/*
 * Loads the native libraries once per process and exposes one static native call.
 */
package com.sydanor.pdf.core;

import android.util.Log;

public final class SPJNIInitializer {
	private static boolean initialized = false;
	private static final String LOG_TAG = "SPJNIInitializer";

	public static void load() {
		// initialized becomes true only after all four loads succeed, so after a failure the next
		// call retries from the first library.
		if (!initialized)
			try {
				System.loadLibrary("crypto");
				System.loadLibrary("ssl");
				System.loadLibrary("istylepdfengine");
				System.loadLibrary("istylepdfengine-jni");
				initialized = true;
			} catch (Throwable e) {
				Log.e(LOG_TAG, "Native library cannot be loaded: ", e);
				throw new RuntimeException(e);
			}
	}

	public static native boolean nativeJNICopyRight(String name, String org);
}
