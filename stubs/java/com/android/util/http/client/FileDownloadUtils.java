/*
 * Stand-in for FileDownloadUtils of the unpublished com.android.util helper library: file downloads
 * through EasyHttpClient, on the calling thread or on a pool thread.
 */
package com.android.util.http.client;

import com.android.util.thread.EasyRunnable;
import com.android.util.thread.EasyThreadPool;

import java.io.File;

public class FileDownloadUtils {

	/**
	 * A file already at path that is younger than maxAgeSeconds is kept and counts as downloaded.
	 */
	public static boolean syncDownloadFile(String url, String path, OnDownloadingFileListener l, long maxAgeSeconds) {
		File file = new File(path);
		if (file.isFile() && file.length() > 0
				&& System.currentTimeMillis() - file.lastModified() < maxAgeSeconds * 1000) {
			if (l != null) {
				l.onFinishingDownloadingFile(url, path, file.length(), file.length());
			}
			return true;
		}
		return download(url, path, l);
	}

	public static void asyncDownloadFile(String url, String path, OnDownloadingFileListener l, EasyThreadPool pool) {
		pool.execute(new EasyRunnable(url, path, l) {
			@Override
			protected void runBody(Object... params) {
				download((String) params[0], (String) params[1], (OnDownloadingFileListener) params[2]);
			}
		});
	}

	private static boolean download(String url, String path, OnDownloadingFileListener l) {
		EasyHttpClient client = new EasyHttpClient();
		client.setMethod(EasyHttpClient.Method.get);
		client.setUrl(url);
		client.setTargetPath(path);
		client.setOnWrittingFileListener(l);
		return client.execute();
	}
}
