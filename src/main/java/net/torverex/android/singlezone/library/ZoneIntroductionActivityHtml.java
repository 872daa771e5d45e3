/*
 * Displays an HTML introduction page in a WebView, using either the copy bundled in assets or a
 * cached copy whose images were saved locally. initWebView hashes the bundled page text and
 * compares the result with the hash stored under HTML_MD5_CODE in vsapi storage to choose what to
 * load and whether to rebuild the cache. Caches sit in sHomeDir/cache/html/<md5>/ and are built by
 * ImageTools.parserHtmlFile, which reports through CacheFileListener; the listener writes pages,
 * can delete the previous cache folder, and records image URLs in the "urls" preference that later
 * runs read back.
 */
package net.torverex.android.singlezone.library;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.fenmeto.jni.vsapi;
import com.fenmeto.util.Misc;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.util.FileUtils;
import net.torverex.android.singlezone.library.util.ImageTools;

public class ZoneIntroductionActivityHtml extends BaseActivity {

	// 默认读取的网页
	private static String defaultLoadPath = null;
	private String mLoadHtmlPath = null;
	private IEventMotionData eventMotionWorkData;
	/** 记录网页图片的来源内容 */
	private SharedPreferences sharedPreferences;
	private final static String HTML_MD5_CODE = "html_md5_code";// 网页修改后的值
	private SharedPreferences.Editor editor = null;
	protected WebView webView = null;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Gives EventMotionWorkData the first look at every touch; when it reports the event
		// handled, the normal dispatch to the WebView is skipped.
		if (eventMotionWorkData.motionListener(ev)) {
			return true;
		} else{
			return super.dispatchTouchEvent(ev);
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.zone_introduction);
		eventMotionWorkData = new EventMotionWorkData(this);
		sharedPreferences = getSharedPreferences("urlContent", 0);
		// The editor is shared with CacheFileListener, which commits the collected image URL list
		// under the "urls" key of this "urlContent" preferences file.
		editor = sharedPreferences.edit();
		mLoadHtmlPath = new StringBuilder(
				getResources().getString(R.string.html_folder)).append("/")
				.append(getResources().getString(R.string.html_name))
				.toString();
		// mLoadHtmlPath is relative to assets (html_folder/html_name) for getAssets().open; this
		// prefixed form lets the WebView load the same file.
		defaultLoadPath = "file:///android_asset/" + mLoadHtmlPath;
		findView();
		initWebView();

	}

	private void findView() {
		webView = (WebView) findViewById(R.id.web_view);
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch to the WebView's own handling.
				return false;
			}
		});
	}

	/**
	 * 加载网页,当服务器上有更新的网页的时候，加载新的网页，当新的网页的图片缓存为空的时候，加载内置网页
	 */
	private void initWebView() {
		// text is null when the asset cannot be read. Its hash names the cache folder, e.g. a hash
		// "abc" maps to sHomeDir/cache/html/abc/zone_introduction.html.
		String text = htmlToCharacter();
		String newMd5 = Misc.encode(text, "MD5");
		String oldMd5 = vsapi.getString(null, HTML_MD5_CODE, null);
		// Three cases follow: no stored hash, a stored hash equal to the current one, and a
		// different stored hash, meaning the bundled page changed after the cache was made.
		if (oldMd5 != null && !"".equals(oldMd5)) {
			if (newMd5.equals(oldMd5)) {
				System.out.println("\u6709\u65e7\u7f51\u9875\u7684MD5\u7801,\u4e14\u4e24\u8005\u76f8\u540c");
				String loadPath = new StringBuilder(String.valueOf(vsapi.sHomeDir)).append(
						"/cache/html/").append(oldMd5)
						.append("/zone_introduction.html").toString();
				String content = ImageTools.readFile(loadPath);
				// 检查文件是否存在
				if (content == null) {
					htmlCacheNotExists(text, oldMd5, loadPath, content);
				} else {
					// A cached page that still references http image URLs has not had its images
					// saved locally, so the bundled page is shown and the cache is rebuilt in the
					// same folder; oldMd5 equals newMd5 here, so nothing is deleted.
					if (isContainUrl(content)) {// 如果有路径信息,加载内置网页
						System.out.println("\u6587\u672c\u4e2d\u5305\u542b\u7f51\u7edc\u8def\u5f84...\u52a0\u8f7d\u5185\u7f6e\u6587\u4ef6");
						loadDefaultAndCreateCacheFile(text, oldMd5, newMd5, false);
					} else {
						System.out.println("\u6587\u672c\u4e2d\u4e0d\u5305\u542b\u7f51\u7edc\u8def\u5f84...\u52a0\u8f7d\u7f13\u5b58\u6587\u4ef6");
						// Image URLs come from the bundled text here, which matches the cached
						// page because the two hashes are equal.
						ArrayList<String> urls = ImageTools.getImgUrls(text);
						boolean fileIntegrityFlag = checkImageFileIntegrity(
								oldMd5, urls);
						// 文件完整就加载缓存文件，不完整加载内置网页，或者网络图片出现问题，只加载有的图片显示就行了
						if (fileIntegrityFlag) {// 到缓存地址查看文件是否存在
							System.out.println("\u6587\u4ef6\u5b58\u5728\uff0c\u52a0\u8f7d\u7f13\u5b58\u6587\u4ef6");
							webView.loadUrl("file://" + loadPath);
						} else {
							System.out.println("\u6587\u4ef6\u4e0d\u5b8c\u6574\u6216\u4e0d\u5b58\u5728\uff0c\u52a0\u8f7d\u5185\u7f6e\u6587\u4ef6");
							// Shows the bundled page and regenerates the cache under the current
							// hash without a listener, so neither the "urls" preference nor the
							// stored hash changes.
							this.webView.loadUrl(defaultLoadPath);
							ImageTools.parserHtmlFile(
									FileUtils.getSaveHtmlFilePaht(newMd5),
									text, false, null);
						}
					}
				}
			} else {
				System.out.println("\u6709\u65e7\u7f51\u9875\u7684MD5\u7801\uff0c\u4e14\u4e24\u8005\u4e0d\u76f8\u540c\uff0c\u7f13\u5b58\u65b0\u7684\u7f51\u9875");
				String htmlPath = FileUtils.getSaveHtmlFilePaht(newMd5);
				String loadPath = new StringBuilder(String.valueOf(vsapi.sHomeDir)).append(
						"/cache/html/").append(oldMd5)
						.append("/zone_introduction.html").toString();
				String content = ImageTools.readFile(loadPath);
				if (content == null) {
					htmlCacheNotExists(text, oldMd5, loadPath, content);
				} else {
					if (isContainUrl(content)) {
						System.out.println("\u6587\u672c\u4e2d\u5305\u542b\u7f51\u7edc\u8def\u5f84...\u52a0\u8f7d\u5185\u7f6e\u6587\u4ef6");
						loadDefaultAndCreateCacheFile(text, oldMd5, newMd5, true);
					} else {
						System.out.println("\u6587\u672c\u4e2d\u4e0d\u5305\u542b\u7f51\u7edc\u8def\u5f84...\u52a0\u8f7d\u7f13\u5b58\u6587\u4ef6");
						// The bundled text has changed, so the old cache's image list is read from
						// the saved "urls" preference instead; getOldHtmlImageUrls throws if that
						// preference was never written.
						ArrayList<String> urlsList = getOldHtmlImageUrls();
						boolean fileIntegrityFlag = checkImageFileIntegrity(
								oldMd5, urlsList);
						System.out.println(fileIntegrityFlag ? "\u7f13\u5b58\u6587\u4ef6\u5b8c\u6574"
								: "\u7f13\u5b58\u6587\u4ef6\u4e0d\u5b8c\u6574");
						// 文件完整就加载缓存文件，不完整加载内置网页，或者网络图片出现问题，只加载有的图片显示就行了
						if (fileIntegrityFlag) {// 到缓存地址查看文件是否存在
							System.out.println("\u52a0\u8f7d\u7f13\u5b58\u6587\u4ef6");
							webView.loadUrl("file://" + loadPath);
						} else {
							System.out.println("\u52a0\u8f7d\u5185\u7f6e\u6587\u4ef6");
							webView.loadUrl(defaultLoadPath);
						}
						// Whether or not the old cache was complete, a new cache is built under
						// the new hash; its listener deletes the old folder once caching
						// completes, while the stored hash switches to newMd5 straight away.
						ImageTools.parserHtmlFile(htmlPath, text, false,
								new CacheFileListener(oldMd5, true));
						vsapi.setString(null, HTML_MD5_CODE, newMd5);
					}
				}
			}
		} else {
			// The html_folder resource name is compared with the page hash, so a bundled folder
			// named after its page's MD5 needs no cache; any other name loads the bundled page and
			// starts building one.
			String defaultMd5 = getResources().getString(R.string.html_folder);// 读取一下默认的网页的MD5的值
			if (defaultMd5.equals(newMd5)) {
				System.out.println("\u65b0\u7f51\u9875\u7684MD5\u7801\u4e0e\u9ed8\u8ba4\u7f51\u9875\u7684MD5\u7801\u76f8\u540c\uff0c\u52a0\u8f7d\u5185\u7f6e\u7f51\u9875");
				webView.loadUrl(defaultLoadPath);
			} else {
				System.out.println("\u65b0\u65e7\u7f51\u9875\u7684MD5\u7801\u4e0e\u9ed8\u8ba4\u7684\u7f51\u9875\u7684MD5\u503c\u4e0d\u76f8\u540c\uff0c\u7f13\u5b58\u7f51\u9875\uff0c\u52a0\u8f7d\u5185\u7f6e\u8089\u9875");
				loadDefaultAndCreateCacheFile(text, oldMd5, newMd5, false);
			}
		}
	}

	/**
	 * Used when the stored hash's folder has no readable page: clears that folder, rebuilds it
	 * under the same hash with a listener that deletes nothing, and shows the bundled page
	 * meanwhile. The content parameter is not read.
	 */
	private void htmlCacheNotExists(String text, String oldMd5,
			String loadPath, String content) {
		String htmlPath = FileUtils.getSaveHtmlFilePaht(oldMd5);
		File file = new File(loadPath);
		com.android.util.File.FileUtils.deleteAllFiles(file.getParentFile());
		ImageTools.parserHtmlFile(htmlPath, text, false,
				new CacheFileListener(null, false));
		webView.loadUrl(defaultLoadPath);
	}

	/**
	 * Shows the bundled page at once, then builds a cache. The target folder is the old hash
	 * unless a non-null old hash differs from the new one; e.g. old "A" and new "B" write under B,
	 * and with isDeleteOldCacheFile true the listener removes A afterwards. Deleting requires a
	 * non-empty oldMd5, otherwise a RuntimeException is thrown before caching starts. The stored
	 * hash becomes newMd5 without waiting for caching to finish.
	 */
	private void loadDefaultAndCreateCacheFile(String text, String oldMd5,
			String newMd5, boolean isDeleteOldCacheFile) {
		// 加载内置网页
		webView.loadUrl(defaultLoadPath);
		if (isDeleteOldCacheFile) {
			if (oldMd5 == null || "".equals(oldMd5)) {
				throw new RuntimeException("\u5220\u9664\u65e7\u7f13\u5b58\uff0c\u5fc5\u987b\u4f20\u5165\u65e7\u7f13\u5b58\u5b58\u653e\u7684\u6587\u4ef6\u5939oldMd5");
			}
		}
		String htmlPath = FileUtils.getSaveHtmlFilePaht(oldMd5);
		if (oldMd5 != null && !oldMd5.equals(newMd5)) {
			if (newMd5 == null) {
				throw new RuntimeException("\u7f13\u5b58\u65b0\u7f13\u5b58\uff0c\u5fc5\u987b\u4f20\u5165\u65b0\u7f13\u5b58\u5b58\u653e\u7684\u6587\u4ef6\u5939newMd5");
			}
			htmlPath = FileUtils.getSaveHtmlFilePaht(newMd5);
		}
		ImageTools.parserHtmlFile(htmlPath, text, false, new CacheFileListener(
				isDeleteOldCacheFile ? oldMd5 : null, isDeleteOldCacheFile));
		vsapi.setString(null, HTML_MD5_CODE, newMd5);// 跟新MD5码
	}

	/**
	 * 判断是否包含网络路径
	 * 
	 * @param content
	 * 
	 * @return
	 */
	private boolean isContainUrl(String content) {
		boolean isExists = false;
		// True as soon as any image URL in the page passes ImageTools.isStartWithHttp; an empty
		// list gives false.
		ArrayList<String> imgUrls = ImageTools.getImgUrls(content);
		for (int i = 0; i < imgUrls.size(); i++) {
			String url = imgUrls.get(i);
			if (ImageTools.isStartWithHttp(url)) {
				isExists = true;
				break;
			}
		}
		return isExists;
	}

	private ArrayList<String> getOldHtmlImageUrls() {
		String urls = sharedPreferences.getString("urls", null);
		System.out.println("urls=" + urls);
		if (urls == null) {
			throw new RuntimeException("urls\u4e3a\u7a7a");
		}
		// Reverses the "#" join done by CacheFileListener; e.g. "a.png#b.png" gives two entries.
		String[] urlsStr = urls.split("#");
		ArrayList<String> urlsList = new ArrayList<String>();
		for (String url : urlsStr) {
			urlsList.add(url);
		}
		return urlsList;
	}

	private boolean checkImageFileIntegrity(String oldMd5,
			ArrayList<String> urls) {
		// A missing or empty URL list counts as incomplete, so the caller falls back to the
		// bundled page.
		if (urls == null || urls.size() == 0) {
			return false;
		}
		String saveFilePath = new StringBuilder(String.valueOf(vsapi.sHomeDir)).append(
				"/cache/html/").append(oldMd5).toString();
		boolean complete = true;
		for (String url : urls) {
			// Each image is expected at the hash folder plus the relative path
			// FileUtils.getFilePath derives from its URL; the first file that fails checkFile ends
			// the loop with false.
			File imageFile = new File(saveFilePath
					+ FileUtils.getFilePath(url, null, FileUtils.FileType.IMAGE));
			if (!checkFile(imageFile)) {
				complete = false;
				break;
			}
		}

		return complete;
	}

	/**
	 * A plain file passes only if it exists and its name ends with .html, .gif, .jpg, .png or bmp,
	 * the last checked without a dot.
	 */
	private boolean checkFile(File file) {
		boolean flag = false;
		if (file == null) {
		} else {
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (File f : files) {
					checkFile(f);
				}
			} else if (file.isFile()) {
				String fileName = file.getName();
				if (file.exists()
						&& (fileName.endsWith(".html")
								|| fileName.endsWith(".gif")
								|| fileName.endsWith(".jpg")
								|| fileName.endsWith(".png") || fileName
									.endsWith("bmp"))) {

					flag = true;
				}
			}
		}
		return flag;
	}

	/**
	 * 将assets文件中的网页读入字符串
	 * 
	 * @return
	 */
	private String htmlToCharacter() {
		InputStream inputStream = null;
		String content = null;
		try {
			// Any failure to open or read the asset is only logged, and null is returned.
			inputStream = getAssets().open(mLoadHtmlPath);
			content = ImageTools.inputStreamToString(inputStream);
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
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
		return content;
	}

	/** 控制Back键 **/
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: instead of finishing, the activity asks MenuActivity's handler,
		// when one exists, to return to the menu.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 退出handler
			if (MenuActivity.m_handler != null) {
				MenuActivity.m_handler.sendEmptyMessage(MenuActivity.MSG_RETURN_TO_MENU);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Each createCacheFile call writes a page to its path and appends its URL plus a "#"
	 * separator. cacheComplate writes its page, optionally deletes the old cache folder, appends
	 * the final URL, strips the trailing "#" and commits the list. E.g. calls for a and b followed
	 * by completion with c store "a#b#c".
	 */
	public class CacheFileListener implements ImageTools.OnDeleteCacheFileListener {

		/** 记录网页图片的来源内容 */
		private String urlContent = "";
		private String oldMd5;
		private boolean isDeleteOldCacheFile;

		public CacheFileListener(String oldMd5, boolean isDeleteOldCacheFile) {
			this.oldMd5 = oldMd5;
			this.isDeleteOldCacheFile = isDeleteOldCacheFile;
		}

		@Override
		public void cacheComplate(String content, String path, String url) {
			ImageTools.createHtmlFile(content, path);
			if (isDeleteOldCacheFile) {
				if (oldMd5 == null) {
					throw new RuntimeException("\u5220\u9664\u7f13\u5b58\u6587\u4ef6\uff0c\u5fc5\u987b\u6709\u65e7\u7f13\u5b58\u7684\u6587\u4ef6\u5939\u540d oldMd5");
				}
				File file = new File(new StringBuilder(String.valueOf(vsapi.sHomeDir)).append(
						"/cache/html/").append(oldMd5)
						.append("/zone_introduction.html").toString());
				if (file.exists()) {
					file.delete();
				}
				// After the page file, the whole old hash folder is removed, including the images
				// saved there.
				if (file.getParentFile().exists()) {
					File folder = file.getParentFile();
					com.android.util.File.FileUtils.deleteAllFiles(folder);
				}
				System.out.println("\u5220\u9664\u65e7\u7f13\u5b58\u6210\u529f");
			}
			urlContent += url + "#";
			System.out.println(urlContent);
			urlContent = urlContent.substring(0, urlContent.length() - 1);
			editor.putString("urls", urlContent).commit();
		}

		@Override
		public void createCacheFile(String content, String path, String url) {
			ImageTools.createHtmlFile(content, path);
			urlContent += url + "#";
		}
	}
}
