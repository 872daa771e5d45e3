/*
 * Runs payment for one order inside the shared web page screen. With a "web" extra, it loads the
 * server's web payment page, and that page reports back through the "AlipayActivity" bridge.
 * Without it, the client pay call runs on a worker thread. Both paths end in payFinished, which
 * loads the result page and, on success, lets the subclass close the reserve page and show
 * sharing.
 */
package net.torverex.android.library;

import android.content.Intent;
import android.os.Bundle;

import com.alipay.sdk.app.PayTask;

import net.torverex.android.library.widget.TitleLayout;
import net.torverex.android.singlezone.library.R;

/**
 * 支付页：客户端支付后加载结果页；带 "web" 时加载网页支付页，由页面经 "AlipayActivity" 报告结果。
 */
public abstract class AlipayActivity extends WebPageActivity {

	private String orderNo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		tvTitle.setTitle("\u8ba2\u5355\u652f\u4ed8");
		orderNo = intent.getStringExtra("order_no");
		// Bridge methods are called from the WebView's JavaScript thread, so payResult posts to
		// the UI thread before it touches views. back2TicketList calls backToTicketList directly.
		webView.addJavascriptInterface(new Object() {
			public void payResult(final int orderStatus) {
				runOnUiThread(new Runnable() {
					public void run() {
						payFinished(orderStatus);
					}
				});
			}

			public void back2TicketList() {
				backToTicketList();
			}
		}, "AlipayActivity");
		// The web branch returns here, so the client pay call below is never started for web
		// payment.
		if (intent.getStringExtra("web") != null) {
			webView.loadUrl(pageUrl(R.string.web_page, "order_id=" + intent.getStringExtra("order_id")
					+ "&order_no=" + orderNo + "&fee=" + intent.getStringExtra("fee")));
			return;
		}
		final String orderInfo = "out_trade_no=" + orderNo + "&subject=" + intent.getStringExtra("subject")
				+ "&body=" + intent.getStringExtra("body") + "&total_fee=" + intent.getStringExtra("fee");
		// The pay call blocks until the payment flow ends, so it runs off the UI thread and posts
		// its result back.
		new Thread() {
			public void run() {
				String result = new PayTask(AlipayActivity.this).pay(orderInfo);
				// resultStatus 9000: 支付成功
				final int orderStatus = result.contains("resultStatus={9000}") ? 1 : 0;
				runOnUiThread(new Runnable() {
					public void run() {
						payFinished(orderStatus);
					}
				});
			}
		}.start();
	}

	/**
	 * The result page is loaded for every outcome. For example, a successful order "A1" loads
	 * pageUrl(url_result, "order_no=A1") + "&status=1".
	 */
	private void payFinished(int orderStatus) {
		loadResultWeb(pageUrl(R.string.url_result, "order_no=" + orderNo), orderStatus);
		// Success follow-ups are skipped if the activity is already finishing, so the subclass
		// never acts on a closing page.
		if (orderStatus == 1 && !isFinishing()) {
			finishReserveActivity();
			showShareButton(tvTitle);
		}
	}

	public void loadResultWeb(String url, int orderStatus) {
		webView.loadUrl(url + "&status=" + orderStatus);
	}

	public abstract void finishReserveActivity();

	public abstract void showShareButton(TitleLayout titleLayout);
}
