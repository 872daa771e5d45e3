package net.torverex.android.library.util;

import android.text.TextUtils;

import com.fenmeto.jni.vsapi;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 下载文件的本地缓存路径: a cached file is named by the MD5 of its URL and keeps the URL's
 * extension, so the path depends only on the URL.
 */
public class FileUtils {

	public enum FileType {
		IMAGE("images", ".jpg"),
		AUDIO("audio", ".mp3"),
		APPLICATION("apk", ".apk");

		private final String folder;
		private final String defaultExt;

		private FileType(String folder, String defaultExt) {
			this.folder = folder;
			this.defaultExt = defaultExt;
		}
	}

	/**
	 * 得到url对应的本地缓存文件: sHomeDir/cache/<type folder>/<md5(url)>.<ext>. Null when the url is
	 * empty or the engine has no home directory yet.
	 */
	public static String getFilePath(String url, FileType type) {
		if (TextUtils.isEmpty(url) || TextUtils.isEmpty(vsapi.sHomeDir)) {
			return null;
		}
		return vsapi.sHomeDir + "/cache/" + type.folder + getFilePath(url, null, type);
	}

	/**
	 * Path relative to sHomeDir/cache/html/: "/<md5(url)>.<ext>", preceded by subDir (the page's
	 * md5 folder) when it is given. The images lie beside the cached page, which links them by
	 * this path without its leading "/".
	 */
	public static String getFilePath(String url, String subDir, FileType type) {
		String path = "/" + md5(url) + extension(url, type);
		return subDir == null ? path : subDir + path;
	}

	/**
	 * 缓存网页的目录: sHomeDir/cache/html/<md5>, which holds zone_introduction.html and its images.
	 */
	public static String getSaveHtmlFilePaht(String md5) {
		return vsapi.sHomeDir + "/cache/html/" + md5;
	}

	private static String extension(String url, FileType type) {
		String name = url;
		int end = name.length();
		int q = name.indexOf('?');
		if (q >= 0) {
			end = q;
		}
		int h = name.indexOf('#');
		if (h >= 0 && h < end) {
			end = h;
		}
		name = name.substring(0, end);
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			String ext = name.substring(dot + 1).toLowerCase();
			if (ext.length() > 0 && ext.length() <= 5 && ext.matches("[a-z0-9]+")) {
				return "." + ext;
			}
		}
		return type.defaultExt;
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
}
