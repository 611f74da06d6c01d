// Stand-in for the Umeng feedback SDK, written from the app's calls; not the real SDK.
package com.feedback;

import android.content.Context;

/**
 * User feedback; every call does nothing here.
 */
public class UMFeedbackService {
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Context context) {
	}
}
