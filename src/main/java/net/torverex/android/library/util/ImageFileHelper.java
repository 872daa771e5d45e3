/*
 * Maps image URLs to their cache files and reads such files scaled down to a pixel budget.
 */
package net.torverex.android.library.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class ImageFileHelper {

	/**
	 * 读取图片, subsampled by powers of two until it has at most maxPixels pixels
	 */
	public static Bitmap read(String path, long maxPixels) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		// Example: 4000x3000 with maxPixels 1000000 tries 1 (12M) and 2 (3M), then stops at 4
		// (1000x750). The long cast keeps the product from overflowing int.
		while ((long) (opts.outWidth / sample) * (opts.outHeight / sample) > maxPixels) {
			sample *= 2;
		}
		// A fresh Options, so this decode returns pixels rather than bounds only.
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}

	/**
	 * url对应的图片是否已下载到本地
	 */
	public static boolean exists(String url) {
		String path = getFilename(url);
		return path != null && new File(path).exists();
	}

	/**
	 * url对应的本地图片文件
	 */
	public static String getFilename(String url) {
		return FileUtils.getFilePath(url, FileUtils.FileType.IMAGE);
	}
}
