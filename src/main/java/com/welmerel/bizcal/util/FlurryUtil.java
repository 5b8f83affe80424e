/*
 * Static hooks for initialization, screen views, events and non-fatal exceptions; every method
 * body is empty, so calls have no effect.
 */
package com.welmerel.bizcal.util;

import android.app.Activity;
import android.content.Context;

public abstract class FlurryUtil {

	public static void initFlurry(Context context) {
	}

	public static void logActivityScreenView(Activity activity) {
	}

	public static void sendEvent(String category, String action, String label) {
	}

	public static void logNonFatalException(String userMessage,
											String thisClassName, Exception throwable, Context context) {
	}
}
