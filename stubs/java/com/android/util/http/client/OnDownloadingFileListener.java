/*
 * Stand-in for OnDownloadingFileListener of the unpublished com.android.util helper library. Both
 * calls come on the downloading thread.
 */
package com.android.util.http.client;

public interface OnDownloadingFileListener {

	/**
	 * Called after each block written; fileLen is -1 while the length is unknown. Returning false
	 * cancels the download.
	 */
	boolean onDownloadingFile(String url, long fileLen, long fileWrote);

	/**
	 * Called once at the end, whatever happened. The download succeeded when fileWrote == fileLen;
	 * after a failure or a cancel fileLen is -1.
	 */
	void onFinishingDownloadingFile(String url, String path, long fileLen, long fileWrote);
}
