package net.torverex.android.singlezone.library.util;

import android.annotation.SuppressLint;

import com.android.util.File.ImageUtils;
import com.android.util.http.client.OnDownloadingFileListener;
import com.android.util.thread.EasyThreadPool;
import com.fenmeto.jni.vsapi;
import com.fenmeto.util.Misc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.torverex.android.library.util.FileUtils;

/**
 * 描	述：HTML 中图片的下载和缓存
 */
@SuppressLint("DefaultLocale")
public final class ImageTools {
	
	/**
	 * Key that vsapi is asked for when the HTML is encrypted; if it gives null, an MD5 of the HTML
	 * is used instead.
	 */
	private static final String HTML_MD5_CODE = "html_md5_code";
	/**
	 * Reset by each parse. It counts finished downloads, and each one's replacement builds on the
	 * content from the one before.
	 */
	private static int count = 0; // 到达最大的图片数目时,完全解析完毕;
	/**
	 * Holds the HTML with every URL replaced so far, and is what each callback passes to the
	 * listener.
	 */
	private static String content; // 文件的内容(已经替换好文件的路径)
	
	/**
	 * Each call gets the HTML rewritten so far, the local file just written and the remote URL it
	 * replaced.
	 */
	public interface OnDeleteCacheFileListener {
		public void createCacheFile(String content, String path, String oldPath);
		public void cacheComplate(String content, String path, String oldPath);
	}

	private static Matcher getMatcher(String data) {
		// Group 1 stops at the first quote of either kind, so <IMG alt="x" src='a/b.png'> yields
		// a/b.png; "[^>]+" needs at least one character between img and src.
		String regex =  "<img[^>]+src\\s*=\\s*['\"]([^'\"]+)['\"][^>]*>";
		// Tags match in any case, and every URL is returned as the page writes it.
		Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
		return p.matcher(data);
	}

	/**
	 * URLs come back in page order with duplicates kept, and the list is empty when no tag
	 * matches.
	 */
	public static ArrayList<String> getImgUrls(String data) {
		ArrayList<String> imgUrls = new ArrayList<String>();
		Matcher matcher = getMatcher(data);
		while(matcher.find()) {
			imgUrls.add(matcher.group(1));
		}
		return imgUrls;
	}

	/**
	 * Here the md5 argument only has to be non-empty, because downloadImage works out the md5 it
	 * actually uses.
	 */
	public static void parserHtmlFile(String md5,String data,boolean encrypt,OnDeleteCacheFileListener ondeleteCacheFileListener) {
		if (md5 == null || "".equals(md5) || data == null || "".equals(data))
			return;
		ArrayList<String> imgUrls = getImgUrls(data);
		downloadImage(imgUrls, md5, data, encrypt, ondeleteCacheFileListener);
	}

	public static void createHtmlFile(String data, String absolutePath) {
		FileWriter fileWriter = null;
		try {
			// Any earlier file of this name is replaced, and the text is written in the platform
			// default charset; errors are printed, not thrown.
			fileWriter = new FileWriter(absolutePath + "/zone_introduction.html");
			fileWriter.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private static void downloadImage(ArrayList<String> urls, String md5, final String data, boolean encrypt, final OnDeleteCacheFileListener ondeleteCacheFileListener) {
		if (urls == null || urls.size() == 0)
			return;
		final int size = urls.size();// 图片的数目
		int httpSize = 0; // 要下载的图片的数目,不是网络路径的图片不下载
		for (String url : urls)
			if (isStartWithHttp(url))
				httpSize++;
		// Only http URLs count, so with none of them no download starts and the listener is never
		// called; a URL that appears twice is counted and downloaded twice.
		final int total = httpSize;
		// Reset before any download starts, so callbacks from this parse count from 1.
		count = 0;
		if (!encrypt)
			md5 = Misc.encode(data, "MD5"); // 得到compressed的md5-code
		else {
			md5 = vsapi.getString(null, HTML_MD5_CODE, null);
			if (md5 == null)
				md5 = Misc.encode(data, "MD5"); // 得到compressed的md5-code
		}

		EasyThreadPool easyThreadPool = new EasyThreadPool();	//创建easyThreadPool,异步多线程下载

		for (int i = 0; i < size; i++) {
			String url = urls.get(i);
			String pictruePath = vsapi.sHomeDir + "/cache/html/" + FileUtils.getFilePath(url, md5, FileUtils.FileType.IMAGE); // 得到本地图片路径
			if (isStartWithHttp(url))
				ImageUtils.asyncDownloadImage(url, pictruePath, new OnDownloadingFileListener() {

					@Override
					public boolean onDownloadingFile(String url, long fileLen, long fileWrote) {
						return true;
					}

					@Override
					public void onFinishingDownloadingFile(String url, String path,
							long fileLen, long fileWrote) {
						System.out.println("图片下载完成...");
						// The first finish starts from the original HTML, and each later one from
						// the content left before it, so replacements pile up; with 3 http images
						// the third finish sees all three replaced.
						count++;
						content = count == 1 ? replaceImageSrc(url, data) : replaceImageSrc(url, content);
						System.out.println("content" + content);
						if (ondeleteCacheFileListener != null) {
							// Reaching total only happens on the last finish, so the listener gets
							// createCacheFile total-1 times and then cacheComplate once.
							if (count == total)
								ondeleteCacheFileListener.cacheComplate(content, path, url);
							else
								ondeleteCacheFileListener.createCacheFile(content, path, url);
						}
					}
				}, easyThreadPool);
			else {
				// A non-http URL is left in the HTML just as the page wrote it.
				System.out.println("不是有效的网络图路径,下载图片失败...");
			}
		}
	}

	private static String replaceImageSrc(String imgUrl, String data) {
		String tempData;
		// An empty URL with non-null data returns the data unchanged.
		if ((imgUrl == null || "".equals(imgUrl)) && data == null)
			return null; // url和data都等于null，不解析这张图片
		if (imgUrl != null && !"".equals(imgUrl)) {
			String replaceImgUrlPath = FileUtils.getFilePath(imgUrl, null, FileUtils.FileType.IMAGE);
			// String.replace swaps every literal occurrence of the URL, not only the one inside
			// src.
			tempData = data.replace(imgUrl, replaceImgUrlPath.substring(1, replaceImgUrlPath.length())); // 去掉开头的"/"
		}
		else
			tempData = data;
		
		return tempData;
	}

	public static boolean isStartWithHttp(String str) {
		boolean flag = false;
		if (str == null || "".equals(str))
			return false;
		String regex = "http://";
		if (str.startsWith(regex))
			flag = true;
		return flag;
	}

	/**
	 * 读取文件方法
	 * 
	 * @param absolutePath
	 *            文件的的绝对路径
	 * @return
	 */
	public static String readFile(String absolutePath) {
		// Null is the result for an empty path or a file that cannot be opened.
		String content = null;
		if (absolutePath == null || "".equals(absolutePath))
			content = null;
		else {
			File file = new File(absolutePath);
			InputStream inputStream = null;
			try {
				inputStream = new FileInputStream(file);
				content = inputStreamToString(inputStream);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return content;
	}

	/**
	 * 把流转换成一个字符串
	 * 
	 * @param is
	 *            流
	 * @return 文件内容
	 */
	public static String inputStreamToString(InputStream is) {
		// A null stream gives null, while an empty stream gives "".
		if (is == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();

		try {
			char[] b = new char[4096];
			// The reader decodes UTF-8 across chunks, so no character is split. On IOException the
			// text read so far is returned.
			Reader reader = new InputStreamReader(is, "utf-8");
			for (int n; (n = reader.read(b)) != -1;) {

				buffer.append(b, 0, n);
			}
		} catch (IOException ex) {
			ex.printStackTrace();
		}

		return buffer.toString();
	}

}
