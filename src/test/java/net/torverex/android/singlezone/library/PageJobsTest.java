/*
 * Robolectric tests for the pages reached from the menu: the slide-open menu pane, the cached
 * intro HTML, the zone-info JavaScript bridge, the paged photo wall and viewer, and sharing. Most
 * tests open a page through openPage, which taps a menu row, settles, and fetches the embedded
 * activity by its LocalActivityManager id. touch and dragUp feed synthetic MotionEvents, advancing
 * the looper frame by frame. settlePane draws the screen so that scroll animations move on. Which
 * photo a view shows is found by albumPhotoOf, which follows a bitmap back to the stub album file
 * it was decoded from. The wall and viewer assertions rest on it. tearDown stops the content
 * server each test may have started.
 */
package net.torverex.android.singlezone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fenmeto.jni.vsapi;
import com.fenmeto.util.Misc;
import com.huewu.pla.lib.MultiColumnListView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.torverex.android.library.entity.Photo;
import net.torverex.android.library.util.FileUtils;
import net.torverex.android.singlezone.library.adapter.ZonePhotoListAdapter;
import net.torverex.android.singlezone.library.util.ImageTools;
import net.torverex.android.singlezone.library.util.ShareUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowBitmap;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;

/** The content pages reached from the menu: J2, J13 to J17. */
@RunWith(RobolectricTestRunner.class)
public class PageJobsTest {

	/**
	 * The shadow application records started activities and popups, and the tests drain and read
	 * them from here.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		AppHost.stopContentServer();
	}

	@Test
	public void j2_dragFromLeftEdgeOpensMenu() throws Exception {
		MenuActivity menu = AppHost.launch().get();
		// Row 6 opens the "setting" page. With the overlay gone, the menu pane is closed.
		openPage(menu, 6, "setting");
		assertEquals(View.GONE, MenuActivity.overlayView.getVisibility());
		int width = menu.getWindow().getDecorView().getWidth();
		int y = menu.getWindow().getDecorView().getHeight() / 2;

		// A drag shorter than a third of the screen snaps back.
		long t = SystemClock.uptimeMillis();
		// The finger goes down at x = 10 and is lifted at x = 50: a 40 px drag, well short of a
		// third of any usual screen width.
		touch(menu, t, MotionEvent.ACTION_DOWN, 10, y);
		touch(menu, t, MotionEvent.ACTION_MOVE, 30, y);
		touch(menu, t, MotionEvent.ACTION_MOVE, 50, y);
		touch(menu, t, MotionEvent.ACTION_UP, 50, y);
		settlePane(menu);
		assertEquals(View.GONE, MenuActivity.overlayView.getVisibility());
		// A scroll of 0 means the page slid back to where it started.
		assertEquals(0, MenuActivity.homeCenterLayout.getScrollX());

		// A longer one carries the page with the finger and opens the menu on release.
		t = SystemClock.uptimeMillis();
		touch(menu, t, MotionEvent.ACTION_DOWN, 10, y);
		// Moves go in steps of 30 px from x = 40 up to half the width. At each step the scroll
		// must be -(x - 10), so the page follows the finger one to one from the down point: at x =
		// 70, for example, the scroll is -60.
		for (int x = 40; x <= width / 2; x += 30) {
			touch(menu, t, MotionEvent.ACTION_MOVE, x, y);
			assertEquals(-(x - 10), MenuActivity.homeCenterLayout.getScrollX());
		}
		touch(menu, t, MotionEvent.ACTION_UP, width / 2, y);
		settlePane(menu);
		assertEquals(View.VISIBLE, MenuActivity.overlayView.getVisibility());
		// When the menu is open, the centre layout rests scrolled by menuWidth minus the screen
		// width, which is negative when the menu is narrower than the screen.
		assertEquals(MenuActivity.homeCenterLayout.menuWidth - width, MenuActivity.homeCenterLayout.getScrollX());
	}

	@Test
	public void j13_introPageCachesItsImagesAndTheNextStartShowsTheCopy() throws Exception {
		ActivityController<MenuActivity> first = AppHost.launch();
		Activity intro = openPage(first.get(), 1, "Introduction");
		String folder = app.getString(R.string.html_folder);
		// On the first visit the page loads straight from the assets.
		assertEquals("file:///android_asset/" + folder + "/" + app.getString(R.string.html_name), lastUrl(intro));

		String text = ImageTools.inputStreamToString(app.getAssets().open(folder + "/" + app.getString(R.string.html_name)));
		// The cache folder is named by the MD5 of the page text, so different page text means a
		// different folder.
		String cacheDir = vsapi.sHomeDir + "/cache/html/" + Misc.encode(text, "MD5");
		File page = new File(cacheDir + "/zone_introduction.html");
		assertTrue("localised copy written", page.isFile());
		String copy = new String(Files.readAllBytes(page.toPath()), "UTF-8");
		List<String> urls = ImageTools.getImgUrls(text);
		assertEquals(2, urls.size());
		for (String url : urls) {
			// Passing null as the middle argument gives a name with a leading slash. It is used
			// as-is under cacheDir, and without its first character as the src written into the
			// copy.
			String name = FileUtils.getFilePath(url, null, FileUtils.FileType.IMAGE);
			byte[] served = Files.readAllBytes(new File("stubs/media" + Uri.parse(url).getPath()).toPath());
			byte[] cached = Files.readAllBytes(new File(cacheDir + name).toPath());
			// Each image file in the cache must hold exactly the bytes the content server serves
			// for that URL's path.
			assertTrue(url + " fetched from the content server", java.util.Arrays.equals(served, cached));
			assertTrue(copy.contains("src=\"" + name.substring(1) + "\""));
			assertFalse(copy.contains(url));
		}
		// The first launch is torn down so that the second one starts the page afresh, in the same
		// process and with the same cache folder.
		first.pause().stop().destroy();

		Activity again = openPage(AppHost.launch().get(), 1, "Introduction");
		// A later start loads the local copy through a file URL in place of the asset.
		assertEquals("file://" + page.getPath(), lastUrl(again));
	}

	@Test
	public void j14_zoneInfoBridgeOpensTicketsDialerTrafficAndPhotos() throws Exception {
		MenuActivity menu = AppHost.launch().get();
		Activity info = openPage(menu, 2, "ZoneInfo");
		// The bridge is registered under the JavaScript name "ZoneInfoActivity", and the test
		// calls its methods by reflection, as the page's script would.
		Object bridge = shadowOf((WebView) info.findViewById(R.id.webview)).getJavascriptInterface("ZoneInfoActivity");
		assertNotNull(bridge);
		String page = shadowOf((WebView) info.findViewById(R.id.webview)).getLastLoadedUrl();
		// Intents started while the page opened are drained, so each assertion below sees only the
		// intent its bridge call started.
		while (shadowOf(app).getNextStartedActivity() != null)
			;

		AppHost.assertPageCalls(page, "ZoneInfoActivity.getTicket('1')");
		js(bridge, "getTicket", "1");
		Intent tickets = shadowOf(app).getNextStartedActivity();
		assertEquals(SingleZoneTicketListActivity.class.getName(), tickets.getComponent().getClassName());
		// The tickets screen gets the zone id from the tickets_list_zone_id integer resource,
		// under the extra "id".
		assertEquals(app.getResources().getInteger(R.integer.tickets_list_zone_id), tickets.getIntExtra("id", 0));

		AppHost.assertPageCalls(page, "ZoneInfoActivity.call('0773-5814506')");
		js(bridge, "call", "0773-5814506");
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0773-5814506", dial.getDataString());
		// A number with text in front of it starts no dial intent at all.
		js(bridge, "call", "景区电话0773-5814506");
		assertNull(shadowOf(app).getNextStartedActivity());

		AppHost.assertPageCalls(page, "ZoneInfoActivity.jump2Traffic()");
		js(bridge, "jump2Traffic");
		Intent traffic = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, traffic.getAction());
		// A geo URI's scheme-specific part reads "lat,lon" followed by an optional "?query", so it
		// is split at '?' and then at ','. The checks allow 0.01 degrees either way.
		String[] latLon = traffic.getData().getSchemeSpecificPart().split("\\?")[0].split(",");
		assertEquals("geo", traffic.getData().getScheme());
		assertEquals(25.2765, Double.parseDouble(latLon[0]), 0.01);
		assertEquals(110.313, Double.parseDouble(latLon[1]), 0.01);

		AppHost.assertPageCalls(page, "ZoneInfoActivity.jump2Photo()");
		js(bridge, "jump2Photo");
		assertEquals(PhotoListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void j15_photoWallShowsAlbumAndLoadsNextPageAtItsEnd() throws Exception {
		MenuActivity menu = AppHost.launch().get();
		Activity wall = openPage(menu, 3, "photo");
		MultiColumnListView list = (MultiColumnListView) wall.findViewById(R.id.list);
		// The album's first page gives 20 thumbnails.
		assertWallShows(list, 20);

		// Dragged up until it goes no further: stopping at the end loads the album's second page.
		for (int i = 0; i < 30 && list.canScrollVertically(1); i++)
			dragUp(menu, list);
		AppHost.settle();
		// 24 is the first page of 20 plus a second page of 4.
		assertWallShows(list, 24);
	}

	@Test
	public void j15_aRowReboundWhileItsCachedPhotoLoadsShowsItsNewPhoto() throws Exception {
		AppHost.startContentServer();
		// A bare Activity is enough to host the adapter, with no menu shell around it.
		Activity wall = Robolectric.buildActivity(Activity.class).setup().get();
		ZonePhotoListAdapter adapter = new ZonePhotoListAdapter(wall);
		for (int i = 0; i < 2; i++) {
			Photo photo = new Photo();
			photo.setSmallURL(app.getString(R.string.vsapi) + String.format("album/%02d.png", i + 1));
			adapter.lstPhotos.add(photo);
		}
		File first = new File(FileUtils.getFilePath(adapter.lstPhotos.get(0).getSmallURL(), FileUtils.FileType.IMAGE));
		first.getParentFile().mkdirs();
		// Photo 1's file is put in the cache, so it is read from disk. Photo 2's file is removed,
		// so it has to be fetched.
		Files.copy(new File("stubs/media/album/01.png").toPath(), first.toPath(), StandardCopyOption.REPLACE_EXISTING);
		new File(FileUtils.getFilePath(adapter.lstPhotos.get(1).getSmallURL(), FileUtils.FileType.IMAGE)).delete();

		// The row binds the first photo, read from its file, and is scrolled to the second before the read is done.
		PausedExecutorService reads = new PausedExecutorService();
		// AsyncTask background work now waits in this executor until runAll. The disk read for
		// position 0 is therefore still pending when the same row is rebound to position 1.
		ShadowPausedAsyncTask.overrideExecutor(reads);
		View row = adapter.getView(0, null, null);
		adapter.getView(1, row, null);
		reads.runAll();
		AppHost.settle();
		// The holder ends at position 1 and the image shows album photo index 1. The late read for
		// position 0 must not have overwritten it.
		assertEquals(1, ((ZonePhotoListAdapter.PhotoHolder) row.getTag()).position);
		assertEquals(1, albumPhotoOf(((ImageView) row.findViewById(R.id.image)).getDrawable()));
	}

	@Test
	public void j13_eachParseLocalisesImagesAsWrittenAndReportsItsCacheComplete() throws Exception {
		AppHost.startContentServer();
		String url = app.getString(R.string.vsapi) + "intro/1.png?Size=M";
		// The page mixes an upper-case tag pointing at a remote URL with a query string and a
		// relative logo.png. Only the remote one is expected to change.
		String page = "<P><IMG SRC=\"" + url + "\"><img src=\"logo.png\"></P>";
		String name = FileUtils.getFilePath(url, null, FileUtils.FileType.IMAGE).substring(1);
		// The page is parsed again on a later visit in the same process.
		for (int parse = 1; parse <= 2; parse++) {
			// Each round gets a new queue, so a callback left over from the first parse cannot
			// pass as the second one's.
			final BlockingQueue<String> complete = new LinkedBlockingQueue<String>();
			ImageTools.parserHtmlFile("intro", page, false, new ImageTools.OnDeleteCacheFileListener() {
				public void createCacheFile(String content, String path, String oldPath) {
				}

				public void cacheComplate(String content, String path, String oldPath) {
					complete.add(content);
				}
			});
			// The test waits up to 10 s for the callback, since it may arrive from another thread.
			String copy = complete.poll(10, TimeUnit.SECONDS);
			assertNotNull("parse " + parse + " completes", copy);
			assertEquals("<P><IMG SRC=\"" + name + "\"><img src=\"logo.png\"></P>", copy);
		}
	}

	@Test
	public void j13_aCachedPageLongerThanOneReadKeepsItsChineseText() throws Exception {
		StringBuilder text = new StringBuilder();
		// 2000 repeats of three characters make 6000 characters. At three UTF-8 bytes each, that
		// is 18000 bytes, so the read spans several chunks and characters can straddle a chunk
		// boundary.
		for (int i = 0; i < 2000; i++)
			text.append("七星岩");
		File page = File.createTempFile("zone_introduction", ".html");
		Files.write(page.toPath(), text.toString().getBytes("UTF-8"));
		assertTrue("the text comes back whole", text.toString().equals(ImageTools.readFile(page.getPath())));
		page.delete();
	}

	@Test
	public void j17_shareToAnAppSendsTheTextAsTextAndTheSubjectAsSubject() throws Exception {
		ResolveInfo weibo = installedApp("com.sina.weibo", "com.sina.weibo.ShareActivity");
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_SEND).addCategory(Intent.CATEGORY_DEFAULT).setType("image/*"), weibo);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		ShareUtil.share(activity, "七星岩的照片", "桂林七星景区", 0, null);
		Intent send = shadowOf(app).getNextStartedActivity();
		// The send is aimed at that package's component, and it carries the text and subject in
		// their own extras, not merged together.
		assertEquals("com.sina.weibo", send.getComponent().getPackageName());
		assertEquals("七星岩的照片", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("桂林七星景区", send.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void j15_photoWallCancelledAsItsPageArrivesStillLoadsTheNext() throws Exception {
		MenuActivity menu = AppHost.launch().get();
		ListView rows = (ListView) menu.findViewById(R.id.menu_listView);
		// The tap happens without settling, so the first page's fetch and its loading dialog are
		// both still in flight.
		rows.performItemClick(rows.getChildAt(3), 3, 3);
		// The first page is fetched; its dialog is cancelled just as the page comes in.
		Thread.sleep(2000);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().cancel();
		AppHost.settle();
		MultiColumnListView list = (MultiColumnListView) menu.getLocalActivityManager().getActivity("photo").findViewById(R.id.list);
		assertWallShows(list, 20);

		// Dragged up until the wall asks for its next page.
		for (int i = 0; i < 30 && list.canScrollVertically(1) && !ShadowDialog.getLatestDialog().isShowing(); i++)
			dragUp(menu, list);
		AppHost.settle();
		assertWallShows(list, 24);
		// After the second page has come in, no loading dialog is left showing.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void j16_photoViewerKeepsItsPlaceAndPagesAnAlbumOfThree() throws Exception {
		MenuActivity menu = AppHost.launch().get();
		// Only the intent from this opening is kept. A fresh controller built from it has its
		// lifecycle driven by hand.
		Intent intent = openViewer(menu, 2, false).getIntent();
		ActivityController<PhotoActivity> viewer = Robolectric.buildActivity(PhotoActivity.class, intent).setup();
		ViewPager pager = (ViewPager) viewer.get().findViewById(R.id.guidePages);
		turnTo(viewer.get(), pager, 5);
		// Back from another app, the viewer stays on the photo it was turned to.
		viewer.pause().stop().restart().start().resume();
		AppHost.settle();
		assertEquals(5, pager.getCurrentItem());
		viewer.pause().stop().destroy();

		// Opened again at the first photo, not yet fetched: its progress goes once it is in.
		PhotoActivity again = openViewer(menu, 0, true);
		assertEquals(View.GONE, again.findViewById(R.id.progressView).getVisibility());

		// An album of three photos, all of its pages fetched: turning from the first to the second.
		ArrayList<Photo> three = new ArrayList<Photo>(intent.<Photo>getParcelableArrayListExtra("photoList").subList(0, 3));
		Intent album = new Intent(intent).putParcelableArrayListExtra("photoList", three)
				.putExtra("position", 0).putExtra("photoTotal", 3).putExtra("page", 2);
		PhotoActivity small = Robolectric.buildActivity(PhotoActivity.class, album).setup().get();
		AppHost.settle();
		ViewPager smallPager = (ViewPager) small.findViewById(R.id.guidePages);
		turnTo(small, smallPager, 1);
		assertEquals(1, shownPhoto(smallPager));
		// The adapter stays at 3, so no further page was appended after the turn.
		assertEquals(3, smallPager.getAdapter().getCount());
	}

	@Test
	public void j16_photoViewerShowsTappedPhotoPagesPreloadsAndAsksForMore() throws Exception {
		MenuActivity menu = AppHost.launch().get();
		// The server keeps one size of each photo, so the wall's thumbnails are the viewer's files too:
		// they are dropped before the tap to see what the viewer fetches itself.
		PhotoActivity viewer = openViewer(menu, 2, true);
		ViewPager pager = (ViewPager) viewer.findViewById(R.id.guidePages);
		assertEquals(2, pager.getCurrentItem());
		// Both the pager's current item and the decoded bitmap shown must point to the tapped
		// photo, index 2.
		assertEquals(2, shownPhoto(pager));
		// Two on each side are preloaded, the last one not yet.
		assertTrue(cached(0) && cached(1) && cached(3) && cached(4));
		assertFalse(cached(5));

		turnTo(viewer, pager, 3);
		assertEquals(3, shownPhoto(pager));
		// The seek bar's progress follows the current photo index.
		assertEquals(3, ((android.widget.ProgressBar) viewer.findViewById(R.id.custom_seek_bar)).getProgress());
		// The viewer holds the wall's first page; two before its end the next page is asked for and added.
		assertEquals(20, pager.getAdapter().getCount());
		// At index 17 of the 20, only two photos are left after it. Turning there raises the
		// viewer's page field to 2 and appends the 4 photos of the second page.
		turnTo(viewer, pager, 17);
		assertEquals(2, field(viewer, "page"));
		assertEquals(24, pager.getAdapter().getCount());
		turnTo(viewer, pager, 23);
		assertEquals(23, shownPhoto(pager));
		assertEquals(View.GONE, viewer.findViewById(R.id.pb_photo).getVisibility());

		// Opened at the last photo of a new start's wall, the viewer asks for the next page at once.
		PhotoActivity last = openViewer(AppHost.launch().get(), 19, false);
		assertEquals(24, ((ViewPager) last.findViewById(R.id.guidePages)).getAdapter().getCount());
	}

	@Test
	public void j17_shareFromViewerSendsPhotoThroughPickedTarget() throws Exception {
		ResolveInfo mail = installedApp("com.example.mail", "com.example.mail.Compose");
		// The mail app is registered for a sendto intent with a mailto URI. That makes it the only
		// share target found on this device.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
		MenuActivity menu = AppHost.launch().get();
		PhotoActivity viewer = openViewer(menu, 1, false);
		while (shadowOf(app).getNextStartedActivity() != null)
			;

		viewer.findViewById(R.id.title_view).findViewById(R.id.img_share).performClick();
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView targets = (ListView) popup.getContentView().findViewById(R.id.listview);
		// No weibo, WeChat or messaging app here: e-mail alone is listed.
		assertEquals(1, targets.getAdapter().getCount());
		// The target is picked by list position alone, so no row view is passed.
		targets.performItemClick(null, 0, 0);
		// 100 ms of looper time lets the popup dismiss itself and the share start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(popup.isShowing());

		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send in EXTRA_INTENT. That send is restricted to the picked
		// app's package with setPackage.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.example.mail", send.getPackage());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream is a file URI pointing at the viewer's cached copy of photo 1, and that file
		// must exist.
		assertEquals(Uri.fromFile(new File(photoPath(1))), stream);
		assertTrue(new File(stream.getPath()).isFile());
	}

	// ---- helpers ----

	/** The package manager's answer for an app's activity that takes a share. */
	private static ResolveInfo installedApp(String packageName, String activityName) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = activityName;
		return info;
	}

	private static Activity openPage(MenuActivity menu, int row, String id) throws Exception {
		ListView rows = (ListView) menu.findViewById(R.id.menu_listView);
		rows.performItemClick(rows.getChildAt(row), row, row);
		AppHost.settle();
		// The id must match the one the shell uses with its LocalActivityManager, or null comes
		// back.
		return menu.getLocalActivityManager().getActivity(id);
	}

	/** Opens the photo wall and taps its photo at position, after dropping the cached images if asked. */
	private PhotoActivity openViewer(MenuActivity menu, int position, boolean dropCache) throws Exception {
		Activity wall = openPage(menu, 3, "photo");
		MultiColumnListView list = (MultiColumnListView) wall.findViewById(R.id.list);
		if (dropCache)
			for (File f : new File(vsapi.sHomeDir + "/cache/images").listFiles())
				f.delete();
		while (shadowOf(app).getNextStartedActivity() != null)
			;
		// Every thumbnail whose holder has the wanted position is clicked. The assertion then
		// expects the first intent in the queue to start the viewer.
		for (View item : thumbnails(list))
			if (((ZonePhotoListAdapter.PhotoHolder) item.getTag()).position == position)
				item.performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
		PhotoActivity viewer = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
		AppHost.settle();
		return viewer;
	}

	private static void touch(Activity activity, long downTime, int action, float x, float y) {
		// All events of one gesture share downTime. Each event is stamped with the current uptime
		// and has no meta state.
		MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		activity.dispatchTouchEvent(ev);
		ev.recycle();
		// 16 ms of looper time roughly matches one frame, so the view can react between moves.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	/** A finger dragging the list up by most of its height, then lifted and the list left to come to rest. */
	private static void dragUp(Activity activity, View list) {
		int[] at = new int[2];
		list.getLocationOnScreen(at);
		int x = at[0] + list.getWidth() / 2;
		// The drag starts 5 px above the list's bottom. Ten moves of 8% each add up to 80% of the
		// height: for a 1000 px list the finger ends 800 px higher.
		int bottom = at[1] + list.getHeight() - 5;
		long t = SystemClock.uptimeMillis();
		touch(activity, t, MotionEvent.ACTION_DOWN, x, bottom);
		for (int i = 1; i <= 10; i++)
			touch(activity, t, MotionEvent.ACTION_MOVE, x, bottom - i * list.getHeight() * 8 / 100);
		touch(activity, t, MotionEvent.ACTION_UP, x, bottom - list.getHeight() * 8 / 10);
		// Three seconds of looper time let any fling run out before the next drag or check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
	}

	/** Turns the viewer to the photo and lets its slide and downloads finish. */
	private static void turnTo(Activity viewer, ViewPager pager, int item) throws Exception {
		// setCurrentItem scrolls smoothly, so both the looper and the drawing have to run before
		// the pager shows the item at rest.
		pager.setCurrentItem(item);
		AppHost.settle();
		settlePane(viewer);
	}

	/** Lets the pane's scroll animation run out, as the next frames would draw it. */
	private static void settlePane(Activity activity) {
		// The first second of looper time runs the posted animation steps. Drawing the whole
		// window into a throwaway bitmap then makes views advance scrolls that only move forward
		// during draw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		bitmap.recycle();
	}

	private static String lastUrl(Activity page) {
		// The intro page's WebView has the id web_view, which differs from the zone-info page's
		// webview.
		return shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	private static void js(Object bridge, String name, String... args) throws Exception {
		// Every bridge parameter is taken to be a String. With no arguments, the lookup finds the
		// no-argument method, as for jump2Traffic.
		Class<?>[] types = new Class<?>[args.length];
		java.util.Arrays.fill(types, String.class);
		Method m = bridge.getClass().getMethod(name, types);
		m.setAccessible(true);
		m.invoke(bridge, (Object[]) args);
		// Idling runs whatever the bridge method posted to the main thread before the caller
		// checks started intents.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<View> thumbnails(View view) {
		List<View> out = new ArrayList<View>();
		// The search stops at a view tagged with a PhotoHolder and does not descend further, so
		// each thumbnail is counted once.
		if (view.getTag() instanceof ZonePhotoListAdapter.PhotoHolder)
			out.add(view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(thumbnails(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	/** The wall holds count thumbnails showing the album's first count photos, each once. */
	private static void assertWallShows(MultiColumnListView list, int count) throws Exception {
		List<View> items = thumbnails(list);
		Set<Integer> shown = new HashSet<Integer>();
		for (View item : items)
			shown.add(albumPhotoOf(((ImageView) item.findViewById(R.id.image)).getDrawable()));
		Set<Integer> album = new HashSet<Integer>();
		for (int i = 0; i < count; i++)
			album.add(i);
		// count items showing count distinct values from 0 to count - 1 means that each of those
		// photos appears exactly once.
		assertEquals(count, items.size());
		assertEquals(album, shown);
	}

	/** Which album photo of the content server (0 to 23) the drawable was decoded from; -1 for none. */
	private static int albumPhotoOf(Drawable d) throws Exception {
		if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null)
			return -1;
		ShadowBitmap b = shadowOf(((BitmapDrawable) d).getBitmap());
		// A scaled or copied bitmap records the bitmap it came from, not a path. The chain is
		// followed back to the one that was decoded from a file.
		while (b.getCreatedFromPath() == null && b.getCreatedFromBitmap() != null)
			b = shadowOf(b.getCreatedFromBitmap());
		byte[] decoded = Files.readAllBytes(new File(b.getCreatedFromPath()).toPath());
		// The decoded file is compared with all 24 stub album files, 01.png to 24.png, so index i
		// stands for file i + 1.
		for (int i = 0; i < 24; i++)
			if (java.util.Arrays.equals(decoded, Files.readAllBytes(new File(String.format("stubs/media/album/%02d.png", i + 1)).toPath())))
				return i;
		return -1;
	}

	/** The album photo on the page the pager has scrolled to. */
	private static int shownPhoto(ViewPager pager) throws Exception {
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// The page whose left edge equals the pager's scroll offset is the one filling the
			// view.
			if (page.getLeft() == pager.getScrollX())
				return albumPhotoOf(((ImageView) page).getDrawable());
		}
		return -1;
	}

	/** Where the viewer keeps album photo position, as the content server names it. */
	private String photoPath(int position) {
		// Position 0 maps to album/01.png under the vsapi base, so the number is the position plus
		// one, written with two digits.
		return FileUtils.getFilePath(app.getString(R.string.vsapi) + String.format("album/%02d.png", position + 1), FileUtils.FileType.IMAGE);
	}

	private boolean cached(int position) {
		return new File(photoPath(position)).isFile();
	}

	private static int field(Object o, String name) throws Exception {
		// Only fields declared on the object's own runtime class are found, not inherited ones.
		java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.getInt(o);
	}
}
