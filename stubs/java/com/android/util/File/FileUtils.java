/*
 * Stand-in for FileUtils of the unpublished com.android.util helper library (not the app's own
 * net.torverex.android.library.util.FileUtils): recursive delete.
 */
package com.android.util.File;

import java.io.File;

public class FileUtils {

	/**
	 * Deletes the folder with everything in it, or the file itself.
	 */
	public static void deleteAllFiles(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteAllFiles(f);
			}
		}
		dir.delete();
	}
}
