/*
 * Scenery introduction screen. It shows the text extra right away, downloads the image at the
 * "image" address on a worker thread, then hands the decoded bitmap to the image view.
 */
package net.torverex.android.library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import net.torverex.android.library.widget.TitleLayout;
import net.torverex.android.singlezone.library.R;

/**
 * 景点介绍：extras "text" 为介绍文字，"image" 为图片地址
 */
public class SceneryInformation extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sceneryinformation);
		TitleLayout titleView = (TitleLayout) findViewById(R.id.sceneryinformation_titleView);
		titleView.setLeftImageViewOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.sceneryinformation_text)).setText(getIntent().getStringExtra("text"));
		// img and image are final because the anonymous thread and Runnable below read them.
		final ImageView img = (ImageView) findViewById(R.id.sceneryinformation_img);
		final String image = getIntent().getStringExtra("image");
		// 图片在后台线程下载，解码后回到界面线程显示
		new Thread() {
			public void run() {
				try {
					InputStream in = new URL(image).openStream();
					// If the data can't be decoded, decodeStream returns null, and the view is
					// then set to no image.
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					// img.post runs the Runnable on the UI thread, which is the only thread
					// allowed to change the view.
					img.post(new Runnable() {
						public void run() {
							img.setImageBitmap(bitmap);
						}
					});
				} catch (IOException e) {
					// A bad address (MalformedURLException is an IOException) or a failed download
					// is only printed, and the image stays empty.
					e.printStackTrace();
				}
			}
		}.start();
	}
}
