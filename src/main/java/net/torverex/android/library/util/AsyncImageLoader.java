/*
 * Gives the image for a URL from its local cache file when that file decodes, and otherwise
 * fetches it into that file on a new thread. A background load never returns its result. The
 * result reaches the ImageCallback through a Handler on the main looper, so the callback runs on
 * the UI thread, and a failed download or decode calls nothing.
 */
package net.torverex.android.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步加载图片: a picture already at ImageFileHelper.getFilename(url) is returned at once;
 * otherwise it is downloaded there on a background thread and handed to the callback on the
 * main thread.
 */
public class AsyncImageLoader {

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public AsyncImageLoader(Context context) {
		this.context = context;
	}

	public Drawable loadDrawable(final String imageUrl, final String id, final ImageCallback callback, boolean flag) {
		// Null when the URL is empty or no home directory is set; then nothing is loaded and no
		// callback comes.
		final String path = ImageFileHelper.getFilename(imageUrl);
		if (path == null) {
			return null;
		}
		// A file that exists but does not decode is downloaded again to the same path.
		if (new File(path).exists()) {
			Bitmap bmp = BitmapFactory.decodeFile(path);
			if (bmp != null) {
				return new BitmapDrawable(context.getResources(), bmp);
			}
		}
		new Thread() {
			public void run() {
				final Bitmap bmp = download(imageUrl, path) ? BitmapFactory.decodeFile(path) : null;
				if (bmp == null) {
					return;
				}
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(new BitmapDrawable(context.getResources(), bmp), imageUrl, id);
						callback.bmpLoaded(bmp);
					}
				});
			}
		}.start();
		return null;
	}

	private static boolean download(String imageUrl, String path) {
		File file = new File(path);
		// Bytes go to path.tmp first and reach the real path by rename only when complete, so a
		// half-written file is never taken for a cached image.
		File tmp = new File(path + ".tmp");
		file.getParentFile().mkdirs();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return tmp.renameTo(file);
		} catch (Exception e) {
			e.printStackTrace();
			tmp.delete();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl, String id);

		void bmpLoaded(Bitmap bmp);
	}
}
