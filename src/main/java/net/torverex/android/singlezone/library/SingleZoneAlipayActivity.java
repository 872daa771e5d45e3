/*
 * Adjusts the shared Alipay payment screen for the single-zone app. Its progress dialog can be
 * cancelled, and any key on the dialog stops the web view loading. An order status other than 1
 * closes the screen instead of showing a result page. Setting up the title-bar share button
 * finishes any still-open SingleZoneReserveActivity. Tapping the button copies a bundled share
 * image to local storage when needed, then opens a share menu that passes that file to
 * ShareUtil.share.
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

import net.torverex.android.library.AlipayActivity;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.library.widget.TitleLayout;
import net.torverex.android.singlezone.library.util.ShareUtil;

public class SingleZoneAlipayActivity extends AlipayActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getDialog().setCancelable(true);
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning false leaves the key to the dialog, so with cancelable set the back
				// key still dismisses it.
				getWebView().stopLoading();
				return false;
			}
		});
	}

	@Override
	public void loadResultWeb(String url, int orderStatus) {
		// 订单状态为1时加载结果页，否则直接结束
		if(orderStatus == 1){
			super.loadResultWeb(url, orderStatus);
		}else{
			finish();
		}
	}
	@Override
	public void finishReserveActivity(){
	}

	@Override
	public void addIntentData(Intent intent) {
		// Tags the intent with the configured zone id, the page versions and a fixed title string.
		intent.putExtra("id", ProjectConfig.iTicketListZoneId);
		intent.putExtra("version", ProjectConfig.iTicketListVersion);
		intent.putExtra("phone_no_version", ProjectConfig.iTicketPhoneNoVersion);
		intent.putExtra("name", "\u8d2d\u4e70\u95e8\u7968");
	}

	@Override
	public void showShareButton(final TitleLayout titleLayout){
		// This static is set in SingleZoneReserveActivity.onCreate and cleared at its destroy; it is
		// null when that screen is gone or this process was started anew.
		if (SingleZoneReserveActivity.singleZoneReserveActivity != null)
			SingleZoneReserveActivity.singleZoneReserveActivity.finish();
		titleLayout.setRightImageViewResource(R.drawable.btn_cmp_share_selector);
		titleLayout.setRightImageViewVisibility(View.VISIBLE);
		titleLayout.setRightImageViewOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The image lives at a fixed path under vsapi.sHomeDir, and
				// SingleZoneReserveActivity copies the same asset to the same file.
				File imgPath = new File(vsapi.sHomeDir + "/cache/images");
				if(!imgPath.exists())
				imgPath.mkdir();
				File imgFile = new File(vsapi.sHomeDir + "/cache/images/share_img.png");
				Log.i("path", vsapi.sHomeDir + "/cache/images/share_img.png");
				// The asset is copied only when the file is missing or empty, so later taps reuse
				// the file.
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
						// Deleting the partly written file makes the next tap copy again rather
						// than share a truncated image.
						imgFile.delete();
						Toast.makeText(getApplicationContext(), "\u590d\u5236\u6587\u4ef6\u51fa\u9519",
								1000).show();
						return;
					}
				}
				PopupWindow popup_share = ShareUtil.createSharePopupWindow(SingleZoneAlipayActivity.this,
						new ShareUtil.OnShareMenuItemClickListener() {

							@Override
							public void onShareMenuItemClick(
									AdapterView<?> parent, View view, int pos,
									long id) {
								ShareUtil.share(SingleZoneAlipayActivity.this,
										null, null, pos,vsapi.sHomeDir + "/cache/images/share_img.png");
							}
						});
				if (popup_share != null) {
					// Anchored to the top right of the layout with id parent, with offsets that
					// scale with the title bar: a 1080 by 100 bar gives x 21 and y 145 pixels.
					popup_share.showAtLocation(
							(LinearLayout) findViewById(R.id.parent),
							Gravity.RIGHT | Gravity.TOP,
							(int) (titleLayout.getWidth() * 0.02),
							(int) (titleLayout.getHeight() * 1.45f));
				}

			}
		});
	}

}
