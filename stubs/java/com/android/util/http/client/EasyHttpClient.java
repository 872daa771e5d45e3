/*
 * Stand-in for EasyHttpClient of the unpublished com.android.util helper library: a synchronous
 * HTTP GET (HttpURLConnection, redirects followed) that streams the body to a file and reports
 * progress, cancel and the finish through an OnDownloadingFileListener. The body goes to a
 * temporary file that is renamed to the target only when complete, so a file at the target path
 * is always whole.
 */
package com.android.util.http.client;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class EasyHttpClient {

	public enum Method {
		get
	}

	private Method method = Method.get;
	private String url;
	private String targetPath;
	private OnDownloadingFileListener listener;

	public void setMethod(Method method) {
		this.method = method;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setTargetPath(String targetPath) {
		this.targetPath = targetPath;
	}

	public void setOnWrittingFileListener(OnDownloadingFileListener listener) {
		this.listener = listener;
	}

	/**
	 * Runs on the calling thread. Returns true when the whole body is at the target path.
	 */
	public boolean execute() {
		long fileLen = -1;
		long fileWrote = 0;
		boolean ok = false;
		File target = new File(targetPath);
		File tmp = null;
		HttpURLConnection conn = null;
		try {
			File dir = target.getAbsoluteFile().getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Two downloads of the same target may run at once, so each writes its own file.
			tmp = File.createTempFile("dl_" + target.getName(), ".tmp", dir);
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod(method.name().toUpperCase());
			conn.setInstanceFollowRedirects(true);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code);
			}
			fileLen = conn.getContentLengthLong();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			boolean cancelled = false;
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
					fileWrote += n;
					if (listener != null && !listener.onDownloadingFile(url, fileLen, fileWrote)) {
						cancelled = true;
						break;
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (!cancelled && (fileLen < 0 || fileLen == fileWrote)) {
				target.delete();
				ok = tmp.renameTo(target);
			}
		} catch (Exception e) {
			Log.w("EasyHttpClient", "下载失败 " + url + ": " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (tmp != null) {
				tmp.delete();
			}
		}
		if (ok) {
			fileLen = fileWrote;
		} else {
			fileLen = -1;
		}
		if (listener != null) {
			listener.onFinishingDownloadingFile(url, targetPath, fileLen, fileWrote);
		}
		return ok;
	}
}
