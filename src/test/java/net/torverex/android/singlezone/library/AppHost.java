package net.torverex.android.singlezone.library;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fenmeto.server.MediaServer;

import java.io.File;
import java.io.IOException;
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

	/** Starts the app as the launcher does and lets the first page load. */
	static ActivityController<MenuActivity> launch() throws Exception {
		startContentServer();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		ActivityController<MenuActivity> controller = Robolectric.buildActivity(MenuActivity.class, launcher).setup();
		settle();
		return controller;
	}

	/** Lets background work (tiles, POIs, downloads) finish and its results reach the screen. */
	static void settle() throws InterruptedException {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}
}
