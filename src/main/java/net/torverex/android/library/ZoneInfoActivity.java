/*
 * Zone information screen. It loads the server's zone page with id, spot and coordinates, and
 * exposes the subclass's bridge object under the subclass's name. When a message with what == 7
 * reaches the handler, it starts the single zone ticket list.
 */
package net.torverex.android.library;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import net.torverex.android.singlezone.library.R;

/**
 * 景区信息页：页面经 getJSMethodName() 名下的 getJSMethod() 调用本地功能。
 */
public abstract class ZoneInfoActivity extends WebPageActivity {

	protected View title_view;
	protected boolean isFromComment;
	protected Intent intent_ticket;
	protected int zoneId;
	protected String sName;
	protected int tiecktFlag;

	/**
	 * The Handler is created during construction on the main thread, so handleMessage runs on the
	 * UI thread. Messages with any other what are ignored.
	 */
	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 7: 景区有门票出售
			if (msg.what == 7)
				startSingleZoneTicketListActivity();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// title_view holds the same TitleLayout as tvTitle.
		title_view = tvTitle;
		Intent intent = getIntent();
		zoneId = intent.getIntExtra("id", 0);
		sName = intent.getStringExtra("name");
		webView.addJavascriptInterface(getJSMethod(), getJSMethodName());
		// Missing extras take their defaults. For example, with no latitude the query gets
		// "latitude=0.0".
		webView.loadUrl(pageUrl(R.string.zoneinfo_activity, "id=" + zoneId
				+ "&spot=" + intent.getIntExtra("spot", 0)
				+ "&latitude=" + intent.getDoubleExtra("latitude", 0)
				+ "&longitude=" + intent.getDoubleExtra("longitude", 0)));
	}

	public abstract void startSingleZoneTicketListActivity();

	public abstract Object getJSMethod();

	public abstract String getJSMethodName();
}
