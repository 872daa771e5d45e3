/*
 * Stand-in for UMFeedbackService of the old Umeng feedback SDK, which no registry serves. Feedback
 * stays on the device: openUmengFeedbackSDK opens a small local feedback screen (SendFeedback) that
 * keeps what is sent in a file of the app. No replies ever come back, so there is nothing to notify.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.Intent;

import com.umeng.fb.ui.SendFeedback;

public class UMFeedbackService {

	static boolean sGoBackButtonVisible = false;

	public static void enableNewReplyNotification(Context context, NotificationType type) {
	}

	public static void setGoBackButtonVisible() {
		sGoBackButtonVisible = true;
	}

	public static void openUmengFeedbackSDK(Context context) {
		Intent intent = new Intent(context, SendFeedback.class);
		intent.putExtra(SendFeedback.EXTRA_GO_BACK, sGoBackButtonVisible);
		context.startActivity(intent);
	}
}
