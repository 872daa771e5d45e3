package net.torverex.android.singlezone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fenmeto.server.MediaServer;

import net.torverex.android.singlezone.library.map.MapControlView;
import net.torverex.android.singlezone.library.service.AutoCommentaryServices;
import net.torverex.android.singlezone.library.tas.MapRoute;
import net.torverex.android.singlezone.library.tas.TasDialog;
import net.torverex.android.singlezone.library.util.CommentaryUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the device gives the app: the content server, the launcher's start, and time passing. */
final class AppHost {

	private static MediaServer server;

	static synchronized void startContentServer() throws IOException {
		if (server == null)
			server = MediaServer.start(new File("stubs/media"), 18080);
	}

	static void stopContentServer() {
		if (server != null)
			server.stop();
		server = null;
	}

	/** The content server answers the page that a WebView was given, and the page's script makes the call. */
	static void assertPageCalls(String url, String call) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(url, 200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			assertTrue(url + " calls " + call, new String(in.readAllBytes(), StandardCharsets.UTF_8).contains(call));
		}
	}

	/** Starts the app as the launcher does, in a fresh process, and lets the first page load. */
	static ActivityController<MenuActivity> launch() throws Exception {
		freshProcess();
		startContentServer();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class, launcher).setup();
		settle();
		return controller;
	}

	/** What a new process starts with: the statics the app keeps for its life (tests share one JVM). */
	private static void freshProcess() throws Exception {
		MyApplication.lstPois.clear();
		MyApplication.commentaryVsapiPois.clear();
		MyApplication.messageQueue.clear();
		AutoCommentaryServices.autoCommentary = false;
		MapControlView.action_popup = null;
		MapControlView.arAutoState = true;
		MenuActivity.mbLockAutoSwitch = false;
		MapRoute.bShow = false;
		setStatic(TasDialog.class, "instance", null);
		setStatic(CommentaryUtils.class, "commentaryUtils", null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Lets background work (tiles, POIs, downloads) finish and its results reach the screen. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}
}
