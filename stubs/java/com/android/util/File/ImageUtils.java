/*
 * Stand-in for ImageUtils of the unpublished com.android.util helper library: decoding of cached
 * images with subsampling and scaling, and image downloads on a pool thread.
 */
package com.android.util.File;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.android.util.http.client.EasyHttpClient;
import com.android.util.http.client.OnDownloadingFileListener;
import com.android.util.thread.EasyRunnable;
import com.android.util.thread.EasyThreadPool;

import java.io.File;

public class ImageUtils {

	public enum LoadType {
		/** Natural size, only subsampled while it stays at least reqWidth x reqHeight. */
		AUTO,
		/** Subsampled and then scaled down to fit within reqWidth x reqHeight. */
		FIT_WIDTH_HEIGHT
	}

	/**
	 * Returns null when the file is missing or does not decode. A size of 0 or less means no bound.
	 */
	public static Bitmap LoadImage(String path, int reqWidth, int reqHeight, LoadType type) {
		BitmapFactory.Options opts = decodeBounds(path);
		if (opts == null) {
			return null;
		}
		boolean bounded = reqWidth > 0 && reqHeight > 0;
		int sample = 1;
		if (bounded) {
			while (opts.outWidth / (sample * 2) >= reqWidth && opts.outHeight / (sample * 2) >= reqHeight) {
				sample *= 2;
			}
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap b = BitmapFactory.decodeFile(path, opts);
		if (b == null || !bounded || type != LoadType.FIT_WIDTH_HEIGHT) {
			return b;
		}
		float scale = Math.min(reqWidth / (float) b.getWidth(), reqHeight / (float) b.getHeight());
		if (scale >= 1) {
			return b;
		}
		Bitmap scaled = Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * scale)),
				Math.max(1, Math.round(b.getHeight() * scale)), true);
		if (scaled != b) {
			b.recycle();
		}
		return scaled;
	}

	public static boolean isValidCache(String path) {
		if (TextUtils.isEmpty(path)) {
			return false;
		}
		File file = new File(path);
		return file.isFile() && file.length() > 0;
	}

	/**
	 * Downloads url to path on a pool thread unless a decodable image is already there. The listener
	 * (may be null) gets progress, and at the end the folder the image is saved in; finish calls
	 * come one at a time.
	 */
	public static void asyncDownloadImage(String url, String path, OnDownloadingFileListener l, EasyThreadPool pool) {
		pool.execute(new EasyRunnable(url, path, l) {
			@Override
			protected void runBody(Object... params) {
				String url = (String) params[0];
				String path = (String) params[1];
				final OnDownloadingFileListener l = (OnDownloadingFileListener) params[2];
				final String folder = new File(path).getAbsoluteFile().getParent();
				if (isValidCache(path) && decodeBounds(path) != null) {
					long len = new File(path).length();
					finish(l, url, folder, len, len);
					return;
				}
				EasyHttpClient client = new EasyHttpClient();
				client.setMethod(EasyHttpClient.Method.get);
				client.setUrl(url);
				client.setTargetPath(path);
				client.setOnWrittingFileListener(new OnDownloadingFileListener() {
					@Override
					public boolean onDownloadingFile(String url, long fileLen, long fileWrote) {
						return l == null || l.onDownloadingFile(url, fileLen, fileWrote);
					}

					@Override
					public void onFinishingDownloadingFile(String url, String path, long fileLen, long fileWrote) {
						finish(l, url, folder, fileLen, fileWrote);
					}
				});
				client.execute();
			}
		});
	}

	private static void finish(OnDownloadingFileListener l, String url, String folder, long fileLen, long fileWrote) {
		if (l == null) {
			return;
		}
		synchronized (ImageUtils.class) {
			l.onFinishingDownloadingFile(url, folder, fileLen, fileWrote);
		}
	}

	private static BitmapFactory.Options decodeBounds(String path) {
		if (!isValidCache(path)) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		return (opts.outWidth > 0 && opts.outHeight > 0) ? opts : null;
	}
}
