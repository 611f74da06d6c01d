// Stand-in for the Umeng feedback SDK, written from the app's calls; not the real SDK.
package com.feedback;

/**
 * How a reply to the user's feedback is announced.
 */
public enum NotificationType {
	NotificationBar
}
