// Stand-in for the Umeng feedback SDK, written from the app's calls; not the real SDK.
package com.feedback;

import android.content.Context;
import android.content.Intent;

import com.feedback.ui.SendFeedback;

/**
 * User feedback: the feedback screen opens; nothing else is done here.
 */
public class UMFeedbackService {
	/**
	 * Does nothing here; the SDK announces new replies.
	 */
	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void openUmengFeedbackSDK(Context context) {
		context.startActivity(new Intent(context, SendFeedback.class));
	}
}
