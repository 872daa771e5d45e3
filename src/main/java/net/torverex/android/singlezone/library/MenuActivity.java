/*
 * Hosts the app's main screen: a side MenuView beside a HomeCenterLayout whose content frame shows
 * one embedded page at a time, started through the local activity manager and swapped by addView.
 * Menu taps, the title's left button, back presses and drags on a transparent overlay flip the
 * shared static isLeft flag together with the overlay's visibility. Other classes can do the same
 * by posting MSG_RETURN_TO_MENU to m_handler. Menu item 5 instead launches a companion app or
 * offers to download it through DownloadManager, keeping the download id in shared preferences
 * across taps. Exit stops the services and vsapi, then ends the process.
 */
package net.torverex.android.singlezone.library;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import net.torverex.android.library.BaseActivityGroup;
import net.torverex.android.library.maputils.MapUtil;
import net.torverex.android.library.service.service;
import net.torverex.android.library.util.AppUtils;
import net.torverex.android.library.util.NetworkUtil;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.library.util.Util;
import net.torverex.android.singlezone.library.service.AutoCommentaryServices;
import net.torverex.android.singlezone.library.widget.CustomDialog;
import net.torverex.android.singlezone.library.widget.HomeCenterLayout;
import net.torverex.android.singlezone.library.widget.MenuView;
import net.torverex.android.singlezone.library.widget.TitleLayout;

/***
 * 菜单页面
 */
@SuppressLint({ "NewApi", "NewApi", "NewApi" })
public class MenuActivity extends BaseActivityGroup {

	/*--Const-Area--*/
	private static final int MSG_EXIT_APP = 1000;
	// Upper bound in milliseconds that the exit path waits for vsapi.stop() before the delayed
	// exit message fires anyway.
	private static final int MSG_VSAPI_STOP_MAX_TIME = 3 * 1000;
	// Handled by backToLeftMenu; public so code holding m_handler can post it.
	public static final int MSG_RETURN_TO_MENU = 1001;
	public static final long SWITCH_DELAY_TIME = 500;

	/*---Static-Area---*/
	public static HomeCenterLayout homeCenterLayout;
	// Static so the static backToLeftMenu can reach it; it sits above the embedded page in
	// pageFrame, and while VISIBLE it takes the page's touches and clicks.
	public static View overlayView;
	// Kept in step with overlayView: true goes with the overlay VISIBLE and false with it GONE,
	// because each place that flips this flag also sets the overlay.
	private static boolean isLeft = false;
	// Copy of handler for code outside this instance, set near the end of onCreate.
	public static Handler m_handler = null;
	// Set false by choosing menu index 0 or by setMenu; the other writers here set it true.
	public static boolean isShowMenu = true;
	public static boolean mbLockAutoSwitch = false;
	/*------Private-Area-----*/
	private ViewGroup.LayoutParams imgLp;
	private View topImg;
	private MenuView menu;
	private Context context;
	private String[] titleText;
	private FrameLayout pageFrame;
	private TitleLayout titleView;
	private Intent commentaryService;
	private boolean isExiting;
	private static final String DOWNLOAD_ID = "downloadId";
	private DownloadManager downloadManager = null;
	private SharedPreferences sharedPreferences;
	private float mLastMotionX;
	private View menuButton;
	private CustomDialog customDialog;
	int screenWidth;
	private View act_view;
	private int sysVersion;
	private FrameLayout frameview;
	MapUtil.MapType mapType;

	// MSG_EXIT_APP can arrive twice, once from the stop thread and once from the delayed fallback;
	// whichever comes first finishes and ends the process.
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_EXIT_APP:
					MenuActivity.this.finish();
					System.exit(0);
					break;
				case MSG_RETURN_TO_MENU:
					backToLeftMenu();
					break;
			}
		}
	};
	private String fileName = null;
	// Fires for every download-complete broadcast while registered and only checks the id saved in
	// preferences, so it does not tell which download finished.
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			queryDownloadStatus();
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		isShowMenu = true;
		// An earlier instance's overlay and menu side belong to it; this one starts as a launch does.
		overlayView = null;
		isLeft = false;
		downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Build.VERSION.SDK is a string; downloadApp compares this number with 8 to pick the
		// browser or DownloadManager.
		sysVersion = Integer.parseInt(Build.VERSION.SDK);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.menu_activity);
		//获取控件
		homeCenterLayout = (HomeCenterLayout) findViewById(R.id.center);
		menu = (MenuView) findViewById(R.id.menu);
		titleText = this.getResources().getStringArray(R.array.title);
		topImg = menu.findViewById(R.id.menu_activity_top_img);
		imgLp = topImg.getLayoutParams();
		screenWidth = Util.getViewWidthInPix(this);
		frameview = (FrameLayout) findViewById(R.id.menu_lay);
		titleView = (TitleLayout) findViewById(R.id.title_view);
		titleView.setTitleLayoutBackground(R.drawable.nav_bg);
		titleView.setLeftImageViewResource(R.drawable.btn_menu_selector);
		titleView.setRightImageViewResource(R.drawable.btn_ticket_selector);
		titleView.setLeftImageViewOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// The message is handled later on this same thread, so setMenu below still reads
				// isLeft before backToLeftMenu flips it.
				handler.sendEmptyMessage(MSG_RETURN_TO_MENU);
				setMenu();
			}
		});
		menuButton = titleView.findViewById(R.id.img_back);
		// Runs before every draw but works only while menuWidth is still 0, that is, until the
		// menu button has a nonzero measured width. It scales the top image to the width left
		// beside that button while keeping the drawable's aspect ratio. With a 720 px screen, a
		// 120 px button and a 600×300 image, height = 600*300/600 = 300. It then posts
		// MSG_RETURN_TO_MENU, which on this first run flips isLeft to true and shows the overlay,
		// and links the menu to the center layout.
		menuButton.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				if (homeCenterLayout.menuWidth == 0) {
					homeCenterLayout.menuWidth = menuButton.getMeasuredWidth();
					int imgHeight = getResources().getDrawable(R.drawable.menu_activity).getIntrinsicHeight();
					int imgWidth = getResources().getDrawable(R.drawable.menu_activity).getIntrinsicWidth();
					imgLp.height = (screenWidth - homeCenterLayout.menuWidth) * imgHeight / imgWidth;
					topImg.setLayoutParams(imgLp);
					Log.i("menuWith=", "==" + menuButton.getMeasuredWidth());
					handler.sendEmptyMessage(MSG_RETURN_TO_MENU);
					homeCenterLayout.setBrotherLayout(menu);
				}
				return true;
			}
		});
		titleView.setRightImageViewOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				isShowMenu = true;
				Intent intent = new Intent(MenuActivity.this,
						SingleZoneTicketListActivity.class);
				intent.putExtra("id", ProjectConfig.iTicketListZoneId);
				intent.putExtra("version", ProjectConfig.iTicketListVersion);
				intent.putExtra("phone_no_version", ProjectConfig.iTicketPhoneNoVersion);
				intent.putExtra("name", "购买门票");
				overridePendingTransition(R.anim.push_left_in, R.anim.slide_right);
				startActivity(intent);
			}
		});
		// Builds pageFrame and the overlay and shows the map page; the overlay starts hidden to
		// match isLeft being false.
		addView(0);
		overlayView.setVisibility(View.GONE);
		menu.setControl(new MenuView.MyOnClickListener() {

			// Index -1 asks to exit and index 0 (the map) clears isShowMenu. Index 5 opens an app
			// or a dialog rather than a page, so it skips backToLeftMenu. Any tap before onPreDraw
			// has measured menuWidth skips it too.
			public void onClick(int index) {
				isShowMenu = (index != 0);
				if (index == -1) {
					showExitDialog();
				} else {
					addView(index);
					if (index != 5 && homeCenterLayout.menuWidth != 0) {
						backToLeftMenu();
					}
				}
			}
		});
		m_handler = handler;
		AutoCommentaryServices.activity = this;
		commentaryService = new Intent(MenuActivity.this, AutoCommentaryServices.class);
		startService(commentaryService);
		Log.i("AutoCommentaryServices", "MenuActivity AutoCommentaryServices 已运行");
		System.out.println("MenuActivity onCreate");
	}

	// Static and reads homeCenterLayout and overlayView directly, so onCreate must have set both;
	// it flips the side and the overlay together, relying on them already being in step.
	public static void backToLeftMenu() {
		isLeft = !isLeft;
		homeCenterLayout.setSkipToWhichPage(isLeft);
		if (overlayView.getVisibility() == View.VISIBLE) {
			overlayView.setVisibility(View.GONE);
		} else {
			overlayView.setVisibility(View.VISIBLE);
		}
	}

	// pageFrame and the overlay are created on first use only, so the same overlay and its touch
	// handler persist across page switches. Each index starts an embedded activity under its own
	// string id and takes its decor view. Index 5 sets no view, so the previous act_view is
	// attached again. titleText needs at least seven entries for index 6.
	public void addView(int index) {
		if (pageFrame == null) {
			pageFrame = new FrameLayout(this);
			ViewGroup.LayoutParams lp = pageFrame.getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
			}
			lp.width = ViewGroup.LayoutParams.FILL_PARENT;
			lp.height = ViewGroup.LayoutParams.FILL_PARENT;
			pageFrame.setLayoutParams(lp);
		}
		if (overlayView == null) {
			overlayView = new View(this);
			ViewGroup.LayoutParams lp = overlayView.getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT);
			}
			lp.width = ViewGroup.LayoutParams.FILL_PARENT;
			lp.height = ViewGroup.LayoutParams.FILL_PARENT;
			overlayView.setLayoutParams(lp);
			overlayView.setOnTouchListener(new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					int actions = event.getAction();
					int pointerId = 0;
					int pointerIndex = 0;
					switch (actions & MotionEvent.ACTION_MASK) {
						case MotionEvent.ACTION_DOWN:
							// mLastMotionX is set only on ACTION_DOWN, so offset below is the
							// horizontal distance since the press, positive when dragging left.
							mLastMotionX = event.getX();
							pointerId = event.getPointerId(0);
							return true;
						case MotionEvent.ACTION_MOVE:
							if (pointerId == MotionEvent.INVALID_POINTER_ID)
								return true;
							pointerIndex = event.findPointerIndex(pointerId);
							float x = event.getX(pointerIndex);
							float y = event.getY();
							int offset = (int) -(x - mLastMotionX);
							Log.e("ScrollX", "==" + homeCenterLayout.getScrollX() + "LLLL=" + (Util.getViewWidthInPix(MenuActivity.this) - homeCenterLayout.menuWidth)
									+ "RawX==" + event.getRawX() + "distans=" + offset
							);
							// Refuses a move that would scroll the center layout further left than
							// screen width minus menuWidth. With 720 and 120 the limit is 600, so
							// scrollX -500 plus offset -150 gives 650 and returns false.
							if (-(homeCenterLayout.getScrollX() + offset) > Util.getViewWidthInPix(MenuActivity.this) - homeCenterLayout.menuWidth) {
								return false;
							}
							// A scroll that would reach 0 or beyond is pinned at 0 instead.
							if (homeCenterLayout.getScrollX() + offset >= 0) {
								homeCenterLayout.scrollTo(0, 0);
								return true;
							} else
								homeCenterLayout.scrollBy(offset, 0);
							break;
						case MotionEvent.ACTION_UP:
							// The release point decides: rawX minus menuWidth at most two thirds
							// of the screen width toggles sides, which with a 720 px screen and a
							// 120 px menuWidth means rawX ≤ 600. A release further right calls
							// setSkipToWhichPage(true) without touching isLeft or the overlay.
							if (event.getRawX() - homeCenterLayout.menuWidth <= Util.getViewWidthInPix(MenuActivity.this) * 2 / 3) {
								handler.sendEmptyMessage(MSG_RETURN_TO_MENU);
								setMenu();
							} else {
								homeCenterLayout.setSkipToWhichPage(true);
							}
							break;
					}
					return false;
				}
			});
		}
		switch (index) {
			case 0:
				Intent intent = null;
				// Records which map implementation was started, following MapUtil's setting.
				if (MapUtil.getMapType(this) == MapUtil.MapType.google) {
					mapType = MapUtil.MapType.google;
					intent = new Intent(this, GoogleActivity.class);
				} else {
					mapType = MapUtil.MapType.amap;
					intent = new Intent(this, AmapActivity.class);
				}
				intent.putExtra("id", ProjectConfig.iTicketListZoneId);
				act_view = this.getLocalActivityManager().startActivity("map", intent).getDecorView();
				break;
			case 1:
				act_view = this.getLocalActivityManager().startActivity("Introduction", new Intent(this, ZoneIntroductionActivityHtml.class)).getDecorView();
				break;
			case 2:
				Intent zoneintent = new Intent(this, SingleZoneZoneInfoActivity.class);
				zoneintent.putExtra("id", getResources().getInteger(R.integer.tickets_list_zone_id));
				zoneintent.putExtra("name", "");
				zoneintent.putExtra("spot", 1);
				// Reads service.myLocation directly, so it must be non-null when this page is
				// picked.
				zoneintent.putExtra("latitude", service.myLocation.getLatitude());
				zoneintent.putExtra("longitude", service.myLocation.getLongitude());
				act_view = this.getLocalActivityManager().startActivity("ZoneInfo", zoneintent).getDecorView();
				break;
			case 3:
				act_view = this.getLocalActivityManager().startActivity("photo", new Intent(this, PhotoListActivity.class)).getDecorView();
				break;
			case 4:
				act_view = this.getLocalActivityManager().startActivity("aid", new Intent(this, GuideListActivity.class)).getDecorView();
				break;
			case 5:
				String packageName = getResources().getString(R.string.packageName);
				if (AppUtils.isInstalledApp(context, packageName)) {
					AppUtils.startApp(context, packageName);
				} else {
					showTipDialog();
				}
				break;
			case 6:
				act_view = this.getLocalActivityManager().startActivity("setting", new Intent(this, MoreActivity.class)).getDecorView();
				break;
		}
		if (index != 5) {
			titleView.setTitle(titleText[index]);
		}
		// The page view goes in first and the overlay second, so the overlay is drawn above the
		// page and gets touches first.
		pageFrame.removeAllViews();
		pageFrame.addView(act_view);
		pageFrame.addView(overlayView);
		// A tap on the visible overlay returns to the page side; setMenu reads isLeft first, then
		// isLeft, the layout and the overlay are reset together.
		overlayView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				setMenu();
				if (isLeft == true) {
					isLeft = !isLeft;
					homeCenterLayout.setSkipToWhichPage(isLeft);
					overlayView.setVisibility(View.GONE);
				}
			}

		});
		// After each call frameview holds pageFrame alone.
		frameview.removeAllViews();
		frameview.addView(pageFrame);
	}

	private void showTipDialog() {
		customDialog = new CustomDialog(this, R.style.CustomDialog);
		customDialog.setMessage(R.string.more_ticket_text);
		customDialog.setLeftButtonText(R.string.next_time);
		customDialog.setLeftButtonListener(new View.OnClickListener() {

			public void onClick(View v) {
				customDialog.cancel();
			}
		});

		customDialog.setRightButtonText(R.string.download);
		customDialog.setRightButtonListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Without a network the dialog stays open and only a toast is shown.
				if (NetworkUtil.isNetworkAvailable(MenuActivity.this)) {
					customDialog.cancel();
					downloadApp();
				} else {
					Toast.makeText(MenuActivity.this, "网络不给力，请检查连接状态", Toast.LENGTH_LONG).show();
				}
			}
		});

		customDialog.show();
	}

	@SuppressLint("NewApi")
	private void downloadApp() {
		String downloadAppUrl = getResources().getString(R.string.downloadAppUrl);
		fileName = downloadAppUrl.substring(downloadAppUrl.lastIndexOf("/") + 1, downloadAppUrl.length());
		System.out.println("sysVersion=" + sysVersion);
		// SDK level 8 and below open the URL in the stock browser activity; DownloadManager is
		// used from level 9 on.
		if (sysVersion <= 8) {
			Uri uri = Uri.parse(downloadAppUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
			startActivity(intent);
		} else {
			IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			// Registered on every call on this path, before enqueueing or checking, so the
			// completion broadcast reaches queryDownloadStatus.
			registerReceiver(receiver, filter);
			// A saved id means a download was already queued, so the tap only re-checks its status
			// instead of enqueueing a second one. The id is removed only on failure, so after a
			// success later taps go straight to the status check and install again.
			if (sharedPreferences.contains(DOWNLOAD_ID) == false) {
				// The URL is re-encoded with encodeGB so non-ASCII path segments form a valid
				// request URI.
				Uri resource = Uri.parse(encodeGB(downloadAppUrl));
				DownloadManager.Request request = new DownloadManager.Request(resource);
				request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
				request.setAllowedOverRoaming(false);
				MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
				String mimeString = mimeTypeMap.getMimeTypeFromExtension(
						MimeTypeMap.getFileExtensionFromUrl(downloadAppUrl));
				request.setMimeType(mimeString);
				request.setShowRunningNotification(true);
				request.setVisibleInDownloadsUi(true);
				//保存到sdcard目录下的download文件夹
				request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
				request.setTitle("门票打折");
				long id = downloadManager.enqueue(request);
				sharedPreferences.edit().putLong(DOWNLOAD_ID, id).commit();
			} else {
				queryDownloadStatus();
			}
		}

	}

	// Looks up only the saved id; getLong falls back to 0 when none is stored. Paused and pending
	// fall through to the running case, so all three just log and leave the receiver registered
	// for the next broadcast. Success installs from the public Downloads path and unregisters.
	// Failure deletes the download and its saved id so the next tap enqueues afresh.
	private void queryDownloadStatus() {
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(sharedPreferences.getLong(DOWNLOAD_ID, 0));
		Cursor c = downloadManager.query(query);
		// An empty cursor, such as for an id DownloadManager no longer knows, changes nothing.
		if (c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
				case DownloadManager.STATUS_PAUSED:
					Log.v("down", "STATUS_PAUSED");
				case DownloadManager.STATUS_PENDING:
					Log.v("down", "STATUS_PENDING");
				case DownloadManager.STATUS_RUNNING:
					Log.v("down", "STATUS_RUNNING");
					break;
				case DownloadManager.STATUS_SUCCESSFUL:
					AppUtils.installApp(context, Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/"
							+ fileName);
					System.out.println("下載完成..." + Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS + "/" + fileName);
					unregisterReceiver(receiver);
					break;
				case DownloadManager.STATUS_FAILED:
					Log.v("down", "STATUS_FAILED");
					downloadManager.remove(sharedPreferences.getLong(DOWNLOAD_ID, 0));
					sharedPreferences.edit().remove(DOWNLOAD_ID).commit();
					break;
			}
		}
		c.close();
	}

	/** 按 GB2312 编码 URL 中主机名（含端口）之后的各路径段，空格转为 %20 */
	public String encodeGB(String string) {
		String[] split = string.split("/");
		for (int i = 1; i < split.length; i++) {
			try {
				if (i > 2)
					split[i] = URLEncoder.encode(split[i], "GB2312");
			} catch (UnsupportedEncodingException e) {
				// On UnsupportedEncodingException the segment stays raw and is still appended.
				e.printStackTrace();
			}
			split[0] = split[0] + "/" + split[i];
		}
		split[0] = split[0].replaceAll("\\+", "%20");
		return split[0];
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on key down only and is consumed. When isLeft is true it opens the exit
		// dialog; otherwise it flips isLeft to true and shows the overlay, as backToLeftMenu
		// would. All other events go to super.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Log.i("KeyDown", "==" + homeCenterLayout.getLeft());
			if (isLeft) {
				showExitDialog();
			} else {
				isShowMenu = true;
				isLeft = !isLeft;
				homeCenterLayout.setSkipToWhichPage(isLeft);
				overlayView.setVisibility(View.VISIBLE);
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public void showExitDialog() {
		customDialog = new CustomDialog(this, R.style.CustomDialog);
		customDialog.setMessage(R.string.ExitDlgMessage);
		customDialog.setLeftButtonText(R.string.ExitDlgNegativeBtnText);
		customDialog.setLeftButtonListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (!isExiting)
					customDialog.dismiss();
			}
		});

		customDialog.setRightButtonText(R.string.ExitDlgPositiveBtnText);
		customDialog.setRightButtonListener(new View.OnClickListener() {

			// Disabling the button makes the exit run once, and isExiting stops the left button
			// from dismissing the dialog. Services are stopped first, then vsapi.stop() runs on
			// its own thread. A delayed MSG_EXIT_APP ends the process within
			// MSG_VSAPI_STOP_MAX_TIME even if that call does not return.
			public void onClick(View v) {
				v.setEnabled(false);
				MenuActivity.this.stopService(commentaryService);
				customDialog.setMessage(R.string.ExitDlgExitingMessage);
				isExiting = true;
				Intent intent = new Intent(MenuActivity.this, service.class);
				service.isstop = true;
				MenuActivity.this.stopService(intent);
				Runnable run = new Runnable() {

					public void run() {
						vsapi.stop();
						handler.sendEmptyMessage(MSG_EXIT_APP);
					}
				};
				new Thread(run).start();
				handler.sendEmptyMessageDelayed(MSG_EXIT_APP, MSG_VSAPI_STOP_MAX_TIME);
			}
		});

		customDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Restores the static flag to its launch value and stops the commentary service started in
		// onCreate.
		isShowMenu = true;
		stopService(commentaryService);
		// The catch covers the cases where no download registered the receiver or a success
		// already unregistered it.
		try {
			unregisterReceiver(receiver); // a download still running or failed left it registered
		} catch (IllegalArgumentException e) {
		}
		System.out.println("MenuActivity Destroy");
	}

	public void setMenu() {
		// False only when isLeft is true and the title is the map page's (titleText[0]); callers
		// run this before a queued MSG_RETURN_TO_MENU flips isLeft.
		isShowMenu = !(isLeft == true && titleText[0].equals(titleView.getTitle()));
	}
}
