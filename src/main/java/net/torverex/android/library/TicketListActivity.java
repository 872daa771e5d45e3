/*
 * Ticket list screen. It titles the page with the "name" extra and loads the product page for the
 * zone "id". Through the "TicketListActivity" bridge, the page passes the chosen product, and that
 * moves on to the subclass's reserve screen.
 */
package net.torverex.android.library;

import android.content.Intent;
import android.os.Bundle;

import net.torverex.android.singlezone.library.R;

/**
 * 门票列表页：页面选定产品后经 "TicketListActivity" 调用 reserve。
 */
public abstract class TicketListActivity extends WebPageActivity {

	protected String version;
	protected int phone_no_version;
	protected String productId;
	protected String isLoginFirst;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		tvTitle.setTitle(intent.getStringExtra("name"));
		// 调用方以 int 放入版本号
		version = String.valueOf(intent.getIntExtra("version", 0));
		phone_no_version = intent.getIntExtra("phone_no_version", 0);
		webView.addJavascriptInterface(new Object() {
			// pid and loginFirst are stored in fields first, so startReserveActivity can read
			// them. This method runs on the JavaScript bridge thread.
			public void reserve(String pid, String loginFirst) {
				productId = pid;
				isLoginFirst = loginFirst;
				startReserveActivity();
			}
		}, "TicketListActivity");
		// A missing id is sent as "id=0".
		webView.loadUrl(pageUrl(R.string.url_product, "id=" + intent.getIntExtra("id", 0)
				+ "&version=" + version + "&phone_no_version=" + phone_no_version));
	}

	public abstract void startReserveActivity();
}
