/*
 * Checks FileUtils cache paths under a fixed vsapi.sHomeDir. Because that field is static, it is
 * saved before each test and restored after. One test shows a URL maps to a stable file that keeps
 * its extension in lower case; the other shows an image saved under a page's md5 folder is the
 * file the page's relative src points to.
 */
package net.torverex.android.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.fenmeto.jni.vsapi;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FileUtilsTest {

	private String home;

	@Before
	public void setHome() {
		home = vsapi.sHomeDir;
		vsapi.sHomeDir = "/data/home";
	}

	@After
	public void restoreHome() {
		vsapi.sHomeDir = home;
	}

	@Test
	public void cacheFileDependsOnlyOnTheUrlAndKeepsItsExtension() {
		String a = FileUtils.getFilePath("http://127.0.0.1:18080/pic/a.PNG?w=80", FileUtils.FileType.IMAGE);
		assertTrue(a, a.startsWith("/data/home/cache/"));
		assertTrue(a, a.endsWith(".png"));
		assertEquals(a, FileUtils.getFilePath("http://127.0.0.1:18080/pic/a.PNG?w=80", FileUtils.FileType.IMAGE));
		// Only a path segment differs between the two URLs, so the name must depend on more than
		// the file name.
		assertNotEquals(a, FileUtils.getFilePath("http://127.0.0.1:18080/pic2/a.PNG?w=80", FileUtils.FileType.IMAGE));
	}

	@Test
	public void imageLinkedFromTheCachedPageIsTheDownloadedFile() {
		String url = "http://127.0.0.1:18080/intro/top.jpg";
		String md5 = "0123456789abcdef0123456789abcdef";
		// ImageTools downloads here ...
		String downloaded = vsapi.sHomeDir + "/cache/html/" + FileUtils.getFilePath(url, md5, FileUtils.FileType.IMAGE);
		// ... and writes this relative src into <page folder>/zone_introduction.html
		String src = FileUtils.getFilePath(url, null, FileUtils.FileType.IMAGE).substring(1);
		// Resolving the relative src against the page folder must land on the downloaded file.
		assertEquals(new File(downloaded), new File(FileUtils.getSaveHtmlFilePaht(md5), src));
		// the page is written into the folder its images were saved in
		assertEquals(new File(FileUtils.getSaveHtmlFilePaht(md5)), new File(downloaded).getParentFile());
		assertTrue(downloaded.endsWith(".jpg"));
	}
}
