/*
 * Shows an introduction screen with a name, text and image, taken from values saved in vsapi
 * string storage when all three are available and from bundled resources otherwise, then refreshes
 * those saved values from a vsapi file record. onCreate reads the three keys and fills the views,
 * then calls getData, whose background task fills the imgUrl, text and name fields. onPostExecute
 * saves them at once when the image is already present locally, or hands off to setImage, whose
 * load callback saves them. The views are filled only in onCreate, so fetched content appears the
 * next time onCreate runs.
 */
package net.torverex.android.singlezone.library;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiContent;

import java.io.File;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.util.AsyncImageLoader;
import net.torverex.android.library.util.ImageFileHelper;

/**
 * 介绍类
 * 
 * @Description: 介绍类
 * @File: ZoneIntroductionActivity.java
 * @Package net.torverex.android.singlezone.library
 */
public class ZoneIntroductionActivity extends BaseActivity {
	private static final String TAG_TEXT = "IntroductionText";
	private static final String TAG_IMG = "IntroductionImg";
	private static final String TAG_NAME = "IntroductionName";
	private TextView tx;
	private TextView tName;
	private ImageView img;
	private String imgUrl;
	private String text;
	private String name;
	/** 控制图片缓存用 **/
	private boolean hasCachedImage = false;
	private String imgPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.information);

		tx = (TextView) this.findViewById(R.id.information_text);
		tName = (TextView) findViewById(R.id.information_name);
		img = (ImageView) this.findViewById(R.id.information_img);
		name = vsapi.getString(null, TAG_NAME, "");
		imgPath = vsapi.getString(null, TAG_IMG, "");
		text = vsapi.getString(null, TAG_TEXT, "");
		Bitmap bmp = null;
		// hasCachedImage is set only here, when a stored image path still points to an existing
		// file. setImage's callback writes the vsapi keys only when it is true.
		if (!imgPath.equals("") && new File(imgPath).exists()) {
			hasCachedImage = true;
			bmp = ImageFileHelper.read(imgPath, 384000L);
			if (bmp != null && !TextUtils.isEmpty(name)
					&& !TextUtils.isEmpty(text)) {
				img.setImageBitmap(bmp);
				tName.setText(name);
				tx.setText(text);
			}
		}
		// Falls back to the bundled image, name and text whenever any one of the cached three is
		// missing, so a partial cache is never shown; this also covers an empty stored path or a
		// file that no longer exists.
		if ((bmp == null || TextUtils.isEmpty(name) || TextUtils.isEmpty(text))) {
			img.setImageResource(R.drawable.introduction);
			tName.setText(R.string.introductionName);
			tx.setText(R.string.introductionText);
		}

		getData();
	}

	/** 从服务器上获取动态数据 **/
	public void getData() {

		new AsyncTask<String, String, String>() {

			protected String doInBackground(String... params) {
				vsapiContent vContent = new vsapiContent();
				// The record id is the ZoneIntroducttionID string resource parsed as an int; a
				// non-numeric value there makes parseInt throw inside the background task.
				vsapi.filesOpen(
						Integer.parseInt(getResources().getString(
								R.string.ZoneIntroducttionID)), 0, vContent);
				vsapi.filesClose();
				imgUrl = vContent.sPlacard;
				// 增加缩进
				text = "       " + vContent.sDescription.trim();
				name = vContent.sName;
				return null;
			}

			protected void onPostExecute(String result) {

				// Saves nothing unless all three fetched values are non-empty, which keeps the
				// stored keys in step with the all-or-nothing check in onCreate.
				if ((!TextUtils.isEmpty(name) && !TextUtils.isEmpty(text))
						&& !TextUtils.isEmpty(imgUrl)) {
					if (!ImageFileHelper.exists(imgUrl)) {
						setImage(imgUrl);
					} else {
						// TAG_IMG stores the local file name from ImageFileHelper rather than the
						// URL, because onCreate tests that value with File.exists and reads the
						// bitmap from it directly.
						String path = ImageFileHelper.getFilename(imgUrl);
						vsapi.setString(null, TAG_NAME, name);
						vsapi.setString(null, TAG_IMG, path);
						vsapi.setString(null, TAG_TEXT, text);
					}
				}

				super.onPostExecute(result);
			}

		}.execute("");
	}

	/** 设置图片 **/
	public void setImage(String url) {
		new AsyncImageLoader(this).loadDrawable(url, "",
				new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl, String id) {
						if (hasCachedImage) {
							String path = ImageFileHelper.getFilename(imageUrl);
							vsapi.setString(null, TAG_NAME, name);
							vsapi.setString(null, TAG_IMG, path);
							vsapi.setString(null, TAG_TEXT, text);
						}
					}

					@Override
					public void bmpLoaded(Bitmap bmp) {
					}
				}, false);
	}

}
