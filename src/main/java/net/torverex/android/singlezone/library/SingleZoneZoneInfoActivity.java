/*
 * The single-zone information screen. It hides the base title bar, makes the loading dialog
 * cancellable, and routes touches through the same gesture helper as PhotoListActivity. Its script
 * bridge lets the page request tickets, open the ticket list, dial a number, open traffic
 * directions to the map centre point, or open the photo list.
 */
package net.torverex.android.singlezone.library;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import net.torverex.android.library.ZoneInfoActivity;
import net.torverex.android.library.maputils.MapUtil;
import net.torverex.android.library.util.PhoneUtil;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.singlezone.library.map.MapTool;

public class SingleZoneZoneInfoActivity extends ZoneInfoActivity {
	private IEventMotionData eventMotionWorkData;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// eventMotionWorkData is created at the end of onCreate; a true result consumes the event.
		if (eventMotionWorkData.motionListener(event)) {
			return true;
		}
		return super.dispatchTouchEvent(event);

	}
	/**
	 * Message code posted to the base handler when the page asks for tickets.
	 */
	final public int TICKET = 7;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialog.setCancelable(true);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the back key stops the load and sets isFromComment; returning false still
				// lets the dialog handle the key.
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					webView.stopLoading();
					isFromComment = true;
				}
				return false;
			}
		});
		title_view.setVisibility(View.GONE);

		eventMotionWorkData = new EventMotionWorkData(this);
	}
	
	@Override
	public void startSingleZoneTicketListActivity(){
		if (intent_ticket == null) {
			intent_ticket = new Intent(this, SingleZoneTicketListActivity.class);
		}
		// The intent is built once and reused, so each call overwrites its extras.
		intent_ticket.putExtra("id", zoneId);
		intent_ticket.putExtra("name", sName);
		intent_ticket.putExtra("version", ProjectConfig.iTicketListVersion);
		intent_ticket.putExtra("phone_no_version",ProjectConfig.iTicketPhoneNoVersion);
		// Putting name again replaces the sName value set above, so the list always receives the
		// fixed title.
		intent_ticket.putExtra("name", "\u8d2d\u4e70\u95e8\u7968");
		startActivity(intent_ticket);
	}

	@Override
	public Object getJSMethod() {
		// A new bridge object is built on each call; getJSMethodName supplies the name paired with
		// it.
		return new MyJavascriptInterface();
	}

	@Override
	public String getJSMethodName() {
		return "ZoneInfoActivity";
	}

	
	class MyJavascriptInterface {
		
		public void getTicket(String flag){
			// A non-numeric flag makes parseInt throw; only 1 posts the TICKET message.
			tiecktFlag = Integer.parseInt(flag);
			if(tiecktFlag ==1){
				Log.e("Action  getTikeckt","action  getTikeckt()------------------>");
				handler.sendEmptyMessage(TICKET);
			}
		}
		
		public void jump2TicketList() {
			startSingleZoneTicketListActivity();
		}

		public void call(String number) {
			// Blank numbers and numbers that PhoneUtil.hasChinese flags are ignored, and the
			// untrimmed text goes into the tel: URI. ACTION_DIAL only fills in the dialer and does
			// not place the call.
			if (TextUtils.isEmpty(number.trim()))
				return;
			if (PhoneUtil.hasChinese(number.trim()))
				return;
			Intent intent_call = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ number));
			startActivity(intent_call);
		}

		public void jump2Traffic() {
			// Reads the static centre point held by MapTool.
			MapUtil.goToTraffic(SingleZoneZoneInfoActivity.this, MapTool.center_cPoint.getLatitude(), MapTool.center_cPoint.getLongitude());
			Log.e("\u666f\u533a\u5b9a\u4f4d","=="+MapTool.center_cPoint.getLatitude()+"=="+MapTool.center_cPoint.getLongitude());
		}

		public void jump2Photo() {
			Intent intent = new Intent(
					SingleZoneZoneInfoActivity.this,
					PhotoListActivity.class);
			startActivity(intent);
		}
	}
}
