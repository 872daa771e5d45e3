/*
 * Robolectric tests drive MenuActivity through its guide-app list, ticket-app, More and exit rows,
 * and check the labels, started intents, written files and stopped services that follow. Each test
 * launches through AppHost.launch and taps a row with tapMenu. The page that row shows is then
 * read from the menu's LocalActivityManager. Started activities come off the shadow application's
 * queue one at a time through nextStarted, so each test takes them in the order the app started
 * them. tearDown clears the static service.isstop flag and stops the content server, so one test's
 * exit or downloads do not reach the next. The exit tests swap in a SecurityManager that turns
 * System.exit into an exception.
 */
package net.torverex.android.singlezone.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenmeto.jni.vsapi;
import com.umeng.fb.ui.SendFeedback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;

import net.torverex.android.library.AboutActivity;
import net.torverex.android.library.service.service;
import net.torverex.android.library.util.FileUtils;
import net.torverex.android.singlezone.library.tas.aid.ZoneAidItemInfo;
import net.torverex.android.singlezone.library.tas.aid.ZoneAidListViewAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** J18, J19, J23 to J26: the guide-app list, the companion ticket app, More and the exit. */
@RunWith(RobolectricTestRunner.class)
public class MoreJobsTest {

	/**
	 * Positions in menu_listView. tapMenu uses each value as the child index, the position and the
	 * id alike, so a value must match where that entry sits in the list.
	 */
	private static final int ROW_AID = 4, ROW_TICKET_APP = 5, ROW_MORE = 6, ROW_EXIT = 7;

	@After
	public void tearDown() {
		// The exit tests leave this static flag true, and assertExited expects it true only
		// because the exit set it; without the reset, a later test would start with it already
		// true.
		service.isstop = false;
		AppHost.stopContentServer();
	}

	@Test
	public void j18GuideListDownloadsInstallsAndOpens() throws Exception {
		ActivityController<MenuActivity> controller = AppHost.launch();
		MenuActivity menu = controller.get();
		// The guide list opens as the page embedded in the menu, and guideRow looks up its rows by
		// the guide_name text.
		tapMenu(menu, ROW_AID);
		View row = guideRow(menu, "象鼻山导游");
		assertEquals("距离：1.87公里", text(row, R.id.distance));
		assertEquals("门票：0.00元", text(row, R.id.ticket));
		assertEquals("大小：0.00MB", text(row, R.id.apk_size));
		assertEquals("门票：3.00元", text(guideRow(menu, "漓江导游"), R.id.ticket));

		Button button = (Button) row.findViewById(R.id.download);
		assertEquals("下载", button.getText().toString());
		// The first click starts a download, and the label changes to the cancel label at once,
		// before any data arrives.
		button.performClick();
		assertEquals("取消", button.getText().toString());
		// Settling lets the download run to its end, and only then does the label change to the
		// install label.
		AppHost.settle();
		assertEquals("安装", button.getText().toString());
		button.performClick();
		// The install click starts a view intent carrying the package-archive MIME type, and its
		// data path is the downloaded file. That file is compared byte for byte with the stub the
		// content server sent.
		Intent install = nextStarted();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(new File("stubs/media/apk/guide.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));

		// This stands in for the system installer finishing, so that a query for the package's
		// launcher activity now resolves.
		installPackage("com.example.guide.xiangbishan");
		controller.pause().resume();	// back from the installer
		AppHost.settle();
		row = guideRow(menu, "象鼻山导游");
		button = (Button) row.findViewById(R.id.download);
		// Once the package is on the device, the same button offers to open it, and the click
		// starts a component in that package.
		assertEquals("打开", button.getText().toString());
		button.performClick();
		Intent open = nextStarted();
		assertEquals("com.example.guide.xiangbishan", open.getComponent().getPackageName());

		// Downloads that finished or were cancelled give their places back: a sixth one still starts.
		Button other = (Button) guideRow(menu, "漓江导游").findViewById(R.id.download);
		// One finished download and four cancelled ones add up to five. The start at the next
		// click is therefore the sixth, and it only happens if every one of those five gave its
		// place back.
		for (int i = 0; i < 4; i++) {
			other.performClick();
			assertEquals("取消", other.getText().toString());
			other.performClick();
		}
		other.performClick();
		assertEquals("取消", other.getText().toString());
		AppHost.settle();	// the downloads end here, not in the next test
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // a real decoder, which gives nothing for a cut-short file
	public void j18GuideListFetchesASpoiltIconAgainAndKeepsRowsNotYetBuilt() throws Exception {
		ActivityController<MenuActivity> controller = AppHost.launch();
		MenuActivity menu = controller.get();
		tapMenu(menu, ROW_AID);
		GuideListActivity guides = (GuideListActivity) page(menu);
		// The icon's cache path is derived from the first entry's iconUrl, through the same
		// FileUtils mapping that the list's own fetches use.
		File icon = new File(FileUtils.getFilePath(guides.zoneInfoList.get(0).iconUrl, FileUtils.FileType.IMAGE));
		Files.write(icon.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G' }); // cut short
		controller.pause().resume();	// the list refreshes its rows
		AppHost.settle();
		guideRow(menu, "象鼻山导游");
		// After the refresh, the file again holds the full served icon: the four-byte stub could
		// not be decoded, so it was fetched anew.
		assertArrayEquals(Files.readAllBytes(new File("stubs/media/apk/guide_icon.png").toPath()), Files.readAllBytes(icon.toPath()));

		// a refresh before any row is built keeps every entry
		ZoneAidListViewAdapter rows = new ZoneAidListViewAdapter(guides, new ArrayList<ZoneAidItemInfo>(guides.zoneInfoList), null, null);
		rows.refresh();
		// Two entries remain, the same two guides the list showed, so nothing was dropped for lack
		// of a built row.
		assertEquals(2, rows.getCount());
	}

	@Test
	public void j19TicketAppIsDownloadedAndInstalledWhenMissingAndOpenedWhenInstalled() throws Exception {
		MenuActivity menu = AppHost.launch().get();
		// The URL is read before the tap, so it can be compared with the request the download
		// manager received.
		String url = menu.getString(R.string.downloadAppUrl);
		tapMenu(menu, ROW_TICKET_APP);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(menu.getString(R.string.more_ticket_text), text(dialog.getWindow().getDecorView(), R.id.message));
		// btn_right confirms the dialog and queues the download.
		dialog.findViewById(R.id.btn_right).performClick();
		ShadowDownloadManager downloads = shadowOf((DownloadManager) menu.getSystemService(Activity.DOWNLOAD_SERVICE));
		// The app keeps the download manager's id in the default preferences under "downloadId".
		// With -1, no request would be found.
		long id = PreferenceManager.getDefaultSharedPreferences(menu).getLong("downloadId", -1);
		DownloadManager.Request request = downloads.getRequest(id);
		assertEquals(url, shadowOf(request).getUri().toString());
		assertEquals("门票打折", shadowOf(request).getTitle().toString());

		// The request is marked successful and the completion broadcast is sent. Idling the looper
		// lets the receiver run, and it starts the installer on ticket.apk in the public Downloads
		// folder.
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		menu.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		shadowOf(Looper.getMainLooper()).idle();
		String apk = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/ticket.apk";
		assertEquals(apk, nextStarted().getData().getPath());

		// the installer was left without installing: the entry offers the downloaded file again
		tapMenu(menu, ROW_TICKET_APP);
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(apk, nextStarted().getData().getPath());
		// The shadow download manager still holds exactly one request, so the second confirmation
		// reused the file it already had instead of downloading again.
		assertEquals(1, downloads.getRequestCount());

		String ticketApp = menu.getString(R.string.packageName);
		installPackage(ticketApp);
		// With the package named by R.string.packageName installed, the tap opens that app
		// directly, and nextStarted finds no dialog in between.
		tapMenu(menu, ROW_TICKET_APP);
		assertEquals(ticketApp, nextStarted().getComponent().getPackageName());
	}

	@Test
	public void j23AboutShowsVersionAndContacts() throws Exception {
		MenuActivity menu = AppHost.launch().get();
		tapMenu(menu, ROW_MORE);
		page(menu).findViewById(R.id.lay_about).performClick();
		// Robolectric only records the intent for the about screen, so the activity is built from
		// that recorded intent to check what it shows.
		Activity about = Robolectric.buildActivity(AboutActivity.class, nextStarted()).setup().get();
		assertEquals("版本：1.0", text(about.getWindow().getDecorView(), R.id.version_name));
		assertEquals("service@torverex.net", text(about.getWindow().getDecorView(), R.id.mail));
		assertEquals("http://www.torverex.net/", text(about.getWindow().getDecorView(), R.id.web));
	}

	@Test
	public void j24FeedbackIsSentAndKept() throws Exception {
		MenuActivity menu = AppHost.launch().get();
		tapMenu(menu, ROW_MORE);
		page(menu).findViewById(R.id.lay_feedback).performClick();
		Intent intent = nextStarted();
		assertEquals(SendFeedback.class.getName(), intent.getComponent().getClassName());
		Activity feedback = Robolectric.buildActivity(SendFeedback.class, intent).setup().get();
		View screen = feedback.getWindow().getDecorView();
		// find searches the window's view tree and returns the first EditText it meets. The send
		// button is picked out by its label.
		find(screen, EditText.class, null).setText("码头的指示牌太小了");
		find(screen, Button.class, "发送").performClick();
		assertTrue(feedback.isFinishing());
		// The sent text is expected in feedback.txt under the activity's files directory after the
		// screen finishes.
		String kept = new String(Files.readAllBytes(new File(feedback.getFilesDir(), "feedback.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(kept, kept.contains("码头的指示牌太小了"));
	}

	@Test
	public void j25UpdateCheckSaysNoUpdate() throws Exception {
		MenuActivity menu = AppHost.launch().get();
		tapMenu(menu, ROW_MORE);
		Activity more = page(menu);
		shadowOf(more).setParent(menu);	// an embedded page's getParent() is its ActivityGroup; Robolectric's shadow answers null
		more.findViewById(R.id.lay_renew).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(menu.getString(R.string.no_update), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void j26ExitFromMenuStopsLocationAndEngine() throws Exception {
		MenuActivity menu = AppHost.launch().get();
		tapMenu(menu, ROW_EXIT);
		// btn_right confirms the exit dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		// runUntilExit is true only if System.exit was called before its rounds ran out.
		assertTrue(runUntilExit());
		assertTrue(menu.isFinishing());
		assertExited();
	}

	@Test
	public void j26ExitFromMoreStopsLocationAndEngine() throws Exception {
		MenuActivity menu = AppHost.launch().get();
		tapMenu(menu, ROW_MORE);
		page(menu).findViewById(R.id.lay_exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
		assertTrue(runUntilExit());
		assertExited();
	}

	/**
	 * Exit is checked through three effects: the static flag, a stop of the location service, and
	 * the engine no longer opening contents.
	 */
	private static void assertExited() throws InterruptedException {
		assertTrue(service.isstop);
		boolean stopped = false;
		// Every stopped-service intent is drained from the queue. Any one of them naming the
		// service class is enough.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null;)
			stopped |= service.class.getName().equals(i.getComponent().getClassName());
		assertTrue("location service stopped", stopped);
		int open = 0;
		// The engine is probed up to 20 times, 100 ms apart, for about 2 s in all. Each probe is
		// closed at once, so the probe itself leaves nothing open. The loop ends on the first
		// negative answer, and the assertion below wants exactly -1.
		for (int i = 0; i < 20 && open >= 0; i++) {	// the engine is stopped on a thread of its own
			Thread.sleep(100);
			open = vsapi.contentsOpen(55, 0, 0, 0, 10, 0, 0);
			vsapi.contentsClose();
		}
		assertEquals("engine stopped", -1, open);
	}

	/** Runs the main looper (3 s at most) until the app calls System.exit, which is kept from ending the JVM. */
	private static boolean runUntilExit() throws InterruptedException {
		// The current manager is saved so that the finally block can put it back whatever happens
		// in the loop.
		SecurityManager keep = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			// This override leaves every other permission check passing, so only exit is
			// intercepted while the looper runs.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Throwing here aborts System.exit, so the JVM keeps running. The exception
				// travels up through idleFor to the catch below.
				throw new ExitCalled();
			}
		});
		try {
			// There are 40 rounds. In each, the looper clock moves 100 ms and the test thread
			// sleeps 100 ms of real time, so work on other threads can post back to the main
			// looper.
			for (int i = 0; i < 40; i++) {
				try {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				} catch (ExitCalled e) {
					return true;
				}
				Thread.sleep(100);
			}
			return false;
		} finally {
			System.setSecurityManager(keep);
		}
	}

	/**
	 * A type of its own lets the catch above react to the exit alone and not to any other
	 * SecurityException. Since it is unchecked, it can leave checkExit freely.
	 */
	private static final class ExitCalled extends SecurityException {
	}

	private static void tapMenu(MenuActivity menu, int row) throws InterruptedException {
		ListView list = (ListView) menu.findViewById(R.id.menu_listView);
		// The row's child index is used as its position, which holds only while the list is
		// unscrolled and child 0 is row 0.
		list.performItemClick(list.getChildAt(row), row, row);
		AppHost.settle();
	}

	/** The page shown in the menu shell (its views are in a window of their own). */
	private static Activity page(MenuActivity menu) {
		// The shell hosts its pages through a LocalActivityManager, so the page's views are not
		// reachable through menu.findViewById.
		return menu.getLocalActivityManager().getCurrentActivity();
	}

	private static Intent nextStarted() {
		// Each call takes one intent off the queue and returns null once the queue is empty.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Puts a package with a launcher activity on the device, as an installer would. */
	private static void installPackage(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.installPackage(info);
		// The launcher activity is named after the package with ".MainActivity" added, and it gets
		// a MAIN/LAUNCHER filter, so that a lookup of the package's launcher activity resolves to
		// it.
		ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
		packages.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		packages.addIntentFilterForActivity(main, filter);
	}

	private static View guideRow(MenuActivity menu, String name) {
		ListView list = (ListView) page(menu).findViewById(R.id.guide_list);
		// Only rows already built as children are scanned. A guide that is scrolled out of view
		// reports as missing.
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.equals(text(list.getChildAt(i), R.id.guide_name)))
				return list.getChildAt(i);
		throw new AssertionError("no row " + name + " among " + list.getChildCount());
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * This is a depth-first, pre-order search that returns the first view of the given type whose
	 * text matches. A null text matches any text.
	 */
	private static <T extends TextView> T find(View view, Class<T> type, String text) {
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString())))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

}
