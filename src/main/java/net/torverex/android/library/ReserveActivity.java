/*
 * Order form screen built on WebPageActivity. It loads the server's detail page for the product in
 * the intent and exposes the "ReserveActivity" bridge. Through that bridge the page can start
 * client or web payment, ask to share, or go back to the ticket list; the payment and share
 * actions are left to subclasses.
 */
package net.torverex.android.library;

import android.content.Intent;
import android.os.Bundle;

import net.torverex.android.singlezone.library.R;

/**
 * 订单填写页：页面经 "ReserveActivity" 提交订单、要求分享或回到门票列表。
 */
public abstract class ReserveActivity extends WebPageActivity {

	protected String version;
	protected int phone_no_version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		tvTitle.setTitle("\u586b\u5199\u8ba2\u5355");
		version = intent.getStringExtra("version");
		// A missing extra gives 0, and that 0 is sent to the page as is.
		phone_no_version = intent.getIntExtra("phone_no_version", 0);
		// pay, webPay and back2TicketList run on the JavaScript bridge thread. Only share hops to
		// the UI thread, because it shows a popup window.
		webView.addJavascriptInterface(new Object() {
			public void pay(String order_id, String order_no, String subject, String body, String fee, String client) {
				startAlipayActivity(order_id, order_no, subject, body, fee, client);
			}

			public void webPay(String order_id, String order_no, String subject, String body, String fee, String client) {
				startWebAlipayActivity(order_id, order_no, subject, body, fee, client);
			}

			public void share() {
				runOnUiThread(new Runnable() {
					public void run() {
						showSharePopuwindow();
					}
				});
			}

			public void back2TicketList() {
				backToTicketList();
			}
		}, "ReserveActivity");
		// The query carries the intent values as text. A missing isLoginFirst becomes "false", and
		// a missing pid or producttype becomes "null".
		webView.loadUrl(pageUrl(R.string.url_detail, "pid=" + intent.getStringExtra("pid")
				+ "&version=" + version + "&phone_no_version=" + phone_no_version
				+ "&isLoginFirst=" + intent.getBooleanExtra("isLoginFirst", false)
				+ "&producttype=" + intent.getStringExtra("producttype")));
	}

	public abstract void showSharePopuwindow();

	public abstract void startAlipayActivity(String order_id, String order_no, String subject, String body, String fee, String client);

	public abstract void startWebAlipayActivity(String order_id, String order_no, String subject, String body, String fee, String client);
}
