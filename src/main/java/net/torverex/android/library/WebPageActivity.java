/*
 * Shared base for pages served by the ticket server. onCreate sets the layout, makes the back
 * arrow close the page, and enables JavaScript. A loading dialog is shown while each page loads
 * and dismissed when it finishes. Subclasses call super.onCreate first, then add their bridge and
 * load a URL built by pageUrl. backToTicketList plus the addIntentData hook let the pages return
 * to a list screen chosen by a resource.
 */
package net.torverex.android.library;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.torverex.android.library.widget.CustomProgressDialog2;
import net.torverex.android.library.widget.TitleLayout;
import net.torverex.android.singlezone.library.R;

/**
 * 门票服务器页面的公共部分：标题栏、WebView、加载对话框，以及页面经由 JavaScript 调用的入口。
 */
public abstract class WebPageActivity extends BaseActivity {

	protected Dialog dialog;
	protected WebView webView;
	protected TitleLayout tvTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		tvTitle = (TitleLayout) findViewById(R.id.title_view);
		tvTitle.setLeftImageViewOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// The dialog must exist before the WebViewClient is set, because its callbacks and
		// onDestroy use it.
		dialog = new CustomProgressDialog2(this, R.style.CustomProgressDialog);
		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Showing a dialog on a finishing activity would attach a window to a closing
				// page, so loads that start then show nothing.
				if (!isFinishing())
					dialog.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				if (dialog.isShowing())
					dialog.dismiss();
			}
		});
	}

	public Dialog getDialog() {
		return dialog;
	}

	public WebView getWebView() {
		return webView;
	}

	/** 页面地址：门票服务器（R.string.http）下的 page，带上参数 */
	protected String pageUrl(int page, String query) {
		// Plain concatenation, with no separator added after the server string. For example, http
		// "h/", page "p" and query "a=1" give "h/p?a=1".
		return getString(R.string.http) + getString(page) + "?" + query;
	}

	/** 回到门票列表（R.string.ticket_result_return_page），参数由 addIntentData 补上 */
	protected void backToTicketList() {
		Intent intent = new Intent();
		// The target activity is named by a string resource, so each build chooses its own list
		// screen.
		intent.setClassName(this, getString(R.string.ticket_result_return_page));
		addIntentData(intent);
		startActivity(intent);
		// finish removes this page, so Back from the list does not return to it.
		finish();
	}

	/**
	 * Empty by default; subclasses add the extras the list screen needs.
	 */
	public void addIntentData(Intent intent) {
	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before the activity is destroyed, so its window is not left
		// attached to a dead activity.
		if (dialog.isShowing())
			dialog.dismiss();
		super.onDestroy();
	}
}
