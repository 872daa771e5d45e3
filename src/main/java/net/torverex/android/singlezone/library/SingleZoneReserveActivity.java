/*
 * The single-zone reservation screen. It publishes itself in a static field so
 * SingleZoneAlipayActivity can finish it once payment is under way, and it clears that field on
 * destroy. Its title bar gets a share button that copies a bundled image to local storage and
 * shares it through ShareUtil. Both payment paths open SingleZoneAlipayActivity with the order
 * details and differ only in a web extra. addIntentData fills intents with the configured zone id,
 * the versions and a fixed title.
 */
package net.torverex.android.singlezone.library;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.torverex.android.library.ReserveActivity;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.singlezone.library.util.ShareUtil;

public class SingleZoneReserveActivity extends ReserveActivity {

    /**
     * Holds the most recently created instance until it is destroyed.
     */
    public static SingleZoneReserveActivity singleZoneReserveActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Set after super.onCreate, so a newer instance overwrites the reference to an older one.
        singleZoneReserveActivity = this;
		getDialog().setCancelable(true);
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Any key on the dialog stops the page load; returning false leaves the key to the
				// dialog, so back still cancels it.
				getWebView().stopLoading();
				return false;
			}
		});
    }

	@Override
	protected void onDestroy() {
		// Clears the field only when it still points here, so destroying an older instance does
		// not drop the reference to a newer one.
		if (singleZoneReserveActivity == this)
			singleZoneReserveActivity = null;
		super.onDestroy();
	}

	@Override
	public void showSharePopuwindow() {
		// tvTitle is the base class's title bar; the icon and click handler are set again on each
		// call.
		tvTitle.setRightImageViewResource(R.drawable.btn_cmp_share_selector);
		tvTitle.setRightImageViewVisibility(View.VISIBLE);

		tvTitle.setRightImageViewOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses the same path and asset as the share button in SingleZoneAlipayActivity, so
				// whichever screen copies first leaves the file for the other.
				File imgPath = new File(vsapi.sHomeDir + "/cache/images");
				if(!imgPath.exists())
					imgPath.mkdir();
				File imgFile = new File(vsapi.sHomeDir + "/cache/images/share_img.png");
				Log.i("path", vsapi.sHomeDir + "/cache/images/share_img.png");
				// Copies again when the file is missing or zero-length; a failed copy deletes what
				// it wrote.
				if (!imgFile.exists() || imgFile.length() == 0){
					try (OutputStream outstream = new FileOutputStream(imgFile);
							InputStream in = getAssets().open("share_img.png")) {
						imgFile.createNewFile();
						// 读取文件
						byte[] buffer = new byte[0x2000];
						int byteread;
						while ((byteread = in.read(buffer)) != -1) {
							outstream.write(buffer, 0, byteread);
						}
						outstream.flush();
					}catch (IOException e) {
						e.printStackTrace();
						imgFile.delete();
						Toast.makeText(getApplicationContext(), "\u590d\u5236\u6587\u4ef6\u51fa\u9519",
								1000).show();
						return;
					}
				}
				// The menu callback shares the copied file for the chosen position; nothing is
				// shown when the popup could not be built.
				PopupWindow popup_share = ShareUtil.createSharePopupWindow(SingleZoneReserveActivity.this,
						new ShareUtil.OnShareMenuItemClickListener() {

							@Override
							public void onShareMenuItemClick(
									AdapterView<?> parent, View view, int pos,
									long id) {
								ShareUtil.share(SingleZoneReserveActivity.this,
										null, null, pos,vsapi.sHomeDir + "/cache/images/share_img.png");
							}
						});
				if (popup_share != null) {
					popup_share.showAtLocation(
							(LinearLayout) findViewById(R.id.parent),
							Gravity.RIGHT | Gravity.TOP,
							(int) (tvTitle.getWidth() * 0.02),
							(int) (tvTitle.getHeight() * 1.45f));
				}

			}
		});
	} 

	@Override
	public void addIntentData(Intent intent){
		intent.putExtra("id", ProjectConfig.iTicketListZoneId);
		intent.putExtra("version", ProjectConfig.iTicketListVersion);
		intent.putExtra("phone_no_version", ProjectConfig.iTicketPhoneNoVersion);
		intent.putExtra("name", "\u8d2d\u4e70\u95e8\u7968");
	}

	@Override
	public void startAlipayActivity(String order_id, String order_no, String subject, String body, String fee, String client) {
		Intent intent = new Intent(SingleZoneReserveActivity.this, SingleZoneAlipayActivity.class);
		intent.putExtra("order_id", order_id);
		intent.putExtra("order_no", order_no);
		intent.putExtra("subject", subject);
		intent.putExtra("body", body);
		intent.putExtra("fee", fee);
		// version and phone_no_version come from base-class fields, not from the arguments.
		intent.putExtra("version", version);
		intent.putExtra("phone_no_version", phone_no_version);
		intent.putExtra("client", client);
		startActivity(intent);
	}

	@Override
	public void startWebAlipayActivity(String order_id, String order_no, String subject, String body, String fee, String client){
		Intent intent = new Intent(SingleZoneReserveActivity.this, SingleZoneAlipayActivity.class);
		intent.putExtra("order_id", order_id);
		intent.putExtra("order_no", order_no);
		intent.putExtra("subject", subject);
		intent.putExtra("body", body);
		intent.putExtra("fee", fee);
		intent.putExtra("version", version);
		intent.putExtra("phone_no_version", phone_no_version);
		intent.putExtra("client", client);
		// This extra is the only difference from startAlipayActivity.
		intent.putExtra("web", "web");
		startActivity(intent);
	}
}
