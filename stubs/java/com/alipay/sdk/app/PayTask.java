package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay client SDK's PayTask: no payment service can be reached here, so every
 * payment answers unpaid (resultStatus 6001) unless a test's own call to answerPaid says otherwise.
 */
public class PayTask {

	private static volatile boolean sPaid;

	public PayTask(Activity activity) {
	}

	/** For tests only: make the next payments answer paid (true) or unpaid (false). */
	public static void answerPaid(boolean paid) {
		sPaid = paid;
	}

	public String pay(String orderInfo) {
		return sPaid ? "resultStatus={9000};memo={};result={" + orderInfo + "}"
				: "resultStatus={6001};memo={\u672a\u652f\u4ed8};result={}";
	}
}
