// Stand-in for the billing (payment) service client: answers unpaid; only a test's setAnswerPaid(true) makes it answer paid.
package com.payservice;

import android.content.Context;

public class PayClient {
	private static volatile boolean answerPaid = false;

	public static boolean pay(Context ctx, String orderId, String amount) {
		return answerPaid;
	}

	public static void setAnswerPaid(boolean paid) {
		answerPaid = paid;
	}
}
