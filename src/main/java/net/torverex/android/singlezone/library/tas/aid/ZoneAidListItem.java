/*
 * Drives one row of the app list. It fills the row's views from a ZoneAidItemInfo, loads or
 * downloads the icon, and moves a button through the states download, downloading, install and
 * open. Setters supply the view, activity, info, handler and thread pool, and init must then run
 * before checkState, setBtnState or showIcon, since it looks up the views they use. Downloads run
 * on the thread pool and report back as handler messages carrying the row's itemId. Each started
 * APK download takes a slot via the activity's changeDownloadCount(true); downloadApkComplete and
 * cancelDownlaodApk give it back.
 */
package net.torverex.android.singlezone.library.tas.aid;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.util.http.client.FileDownloadUtils;
import com.android.util.http.client.OnDownloadingFileListener;
import com.android.util.thread.EasyThreadPool;

import java.io.File;

import net.torverex.android.library.util.FileUtils;
import net.torverex.android.singlezone.library.GuideListActivity;
import net.torverex.android.singlezone.library.R;

public class ZoneAidListItem {
	/** 不显示条目 */
	public final static int BTN_GONE = -1;
	/** 未下载等待下载 **/
	public final static int BTN_STATE_NEED_DOWNLOAD = 0;
	/** 正在下载 **/
	public final static int BTN_STATE_DOWNLOADING = 1;
	/** 下载完成, 等待安装 **/
	public final static int BTN_STATE_NEED_INSTALL = 2;
	/** 已安装, 可打开 **/
	public final static int BTN_STATE_OPEN = 3;

	private ZoneAidItemInfo itemInfo = null;
	private GuideListActivity viewActivity = null;
	private View itemView = null;
	/** 条目在列表里的序号 */
	private int itemId = -1;
	private Handler mHandler = null;
	private EasyThreadPool threadPool = null;

	/**
	 * Indexed by button state, so states 0 to 3 map to the download, cancel, install and open
	 * labels; BTN_GONE has no entry.
	 */
	private String[] btnStateText = { "下载", "取消", "安装", "打开" };
	/** 按钮状态值 */
	private int btnState = BTN_STATE_NEED_DOWNLOAD;

	TextView name;
	TextView distance;
	TextView ticket;
	TextView apk_size;
	ImageView logo;
	ImageView logoMask;
	/**
	 * Local icon path, set in init only when the item has an icon URL; showIcon does nothing while
	 * it is empty.
	 */
	String iconPath;
	private Button btn = null;
	private ProgressBar pb = null;
	/**
	 * Volatile because the download thread reads it in the progress callback while the UI thread
	 * sets and clears it.
	 */
	private volatile boolean bDownload = false;

	public ZoneAidListItem(int itemId) {
		super();
		this.itemId = itemId;
	}

	public ZoneAidItemInfo getItemInfo() {
		return itemInfo;
	}

	public void setItemInfo(ZoneAidItemInfo itemInfo) {
		this.itemInfo = itemInfo;
	}

	public GuideListActivity getViewActivity() {
		return viewActivity;
	}

	public void setViewActivity(GuideListActivity viewActivity) {
		this.viewActivity = viewActivity;
	}

	public View getItemView() {
		return itemView;
	}

	public void setItemView(View itemView) {
		this.itemView = itemView;
	}

	public int getItemId() {
		return itemId;
	}

	public void setItemId(int itemId) {
		// The adapter renumbers rows after re-sorting, so later download messages carry the new
		// position.
		this.itemId = itemId;
	}

	public Handler getmHandler() {
		return mHandler;
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

    public int getBtnState() {
        return btnState;
    }

    /**
     * Needs init to have run, since it uses btn, logoMask and apk_size, and must not get BTN_GONE,
     * whose -1 would index outside btnStateText. The dark logo mask shows only while downloading.
     * For the install and open states the size label is replaced by a downloaded status, and the
     * other states do not restore it.
     */
    public void setBtnState(int btnState) {
        this.btnState = btnState;
        btn.setText(btnStateText[btnState]);
        if (btnState == BTN_STATE_DOWNLOADING)
            btn.setBackgroundResource(R.drawable.btn_green_bg);
        else if (btnState == BTN_STATE_NEED_INSTALL)
            btn.setBackgroundResource(R.drawable.btn_cyan_bg);
        else if (btnState == BTN_STATE_OPEN)
            btn.setBackgroundResource(R.drawable.btn_blue_bg);
        else
            btn.setBackgroundResource(R.drawable.btn_orange_bg);

        if (btnState == BTN_STATE_DOWNLOADING)
            logoMask.setVisibility(View.VISIBLE);
        else
            logoMask.setVisibility(View.GONE);

        if (btnState == ZoneAidListItem.BTN_STATE_NEED_INSTALL || btnState == ZoneAidListItem.BTN_STATE_OPEN) {
            apk_size.setText("状态：已下载");
        }
    }

	public EasyThreadPool getThreadPool() {
		return threadPool;
	}

	public void setThreadPool(EasyThreadPool threadPool) {
		this.threadPool = threadPool;
	}

	public void loadData() {

	}

	/**
	 * 开始下载完整apk, 先通过changeDownloadCount判断是否可以下载
	 * <p>
	 * 可以下载将flag置真并刷新进度条, 结束下载将flag置假
	 */
	public void startDownlaodApk() {
		// When the activity refuses another slot, only a pool-full message goes to the handler and
		// the button stays as it was.
		if (!viewActivity.changeDownloadCount(true)) {
			Message msg = mHandler.obtainMessage();
			msg.what = GuideListActivity.MSG_DOWN_POOL_FULL;
			msg.sendToTarget();
		} else {
			/***
			 * 下载并显示下载进度，bDownload 与 onDownloadingFile 的返回值配合使用
			 */
			bDownload = true;
			pb.setProgress(0);
			pb.setVisibility(View.VISIBLE);
			setBtnState(BTN_STATE_DOWNLOADING);

			// localApkFileName was set by itemInfo.init when apkUrl is non-empty.
			File file = new File(itemInfo.localApkFileName);
			file.delete();
			FileDownloadUtils.asyncDownloadFile(itemInfo.apkUrl, itemInfo.localApkFileName, new OnDownloadingFileListener() {
				public boolean onDownloadingFile(String url, long fileLen, long fileWrote) {
					// Runs on the download thread. Example: 512 of 2048 bytes gives 0.25 * 100 =
					// 25 percent.
					int pos = (int) (((float) fileWrote / (float) fileLen) * 100.0f);
					pb.setProgress(pos);
					return bDownload;
				}

				public void onFinishingDownloadingFile(String url, String path, long fileLen, long fileWrote) {
					// Only a full-length write counts as complete; a short write sends a
					// network-error message with no row id.
					if (fileLen == fileWrote) {
						Message msg = mHandler.obtainMessage();
						msg.what = GuideListActivity.MSG_APK_DOWNLOAD_COMPLETE;
						Bundle data = new Bundle();
						data.putInt(GuideListActivity.TAG_ITEMID, itemId);
						msg.setData(data);
						msg.sendToTarget();
					} else {
						// 由于某些原因，下载失败
						Message msg = mHandler.obtainMessage();
						msg.what = GuideListActivity.MSG_NETWORK_ERROR;
						msg.sendToTarget();
					}
				}
			}, threadPool);
		}
	}

	/**
	 * 完整包下载中,此处负责进度条渲染
	 */
	public void downloadingApk(int precent) {
		pb.setProgress(precent);
	}

	/**
	 * 完整包下载完毕
	 */
	public void downloadApkComplete() {
		// Clears the flag and returns the slot taken in startDownlaodApk before showing the
		// install state.
		bDownload = false;
		viewActivity.changeDownloadCount(false);
		pb.setProgress(0);
		pb.setVisibility(View.GONE);
		setBtnState(BTN_STATE_NEED_INSTALL);
	}

	/***
	 * 退出下载
	 */
	public void cancelDownlaodApk() {
		// Clearing bDownload makes the running download's next progress callback return false.
		bDownload = false;
		viewActivity.changeDownloadCount(false);
		pb.setProgress(0);
		pb.setVisibility(View.GONE);
		setBtnState(BTN_STATE_NEED_DOWNLOAD);
	}

	/**
	 * Builds a same-size silhouette: every non-transparent pixel becomes color, and transparent
	 * pixels stay 0, which is fully transparent in ARGB_8888. Pixels are read one at a time, so a
	 * 48 by 48 icon costs 2304 getPixel calls.
	 */
	public static final Bitmap createRGBImage(Bitmap bitmap, int color) {
		int bitmap_w = bitmap.getWidth();
		int bitmap_h = bitmap.getHeight();
		int[] arrayColor = new int[bitmap_w * bitmap_h];
		int count = 0;
		for (int i = 0; i < bitmap_h; i++) {
			for (int j = 0; j < bitmap_w; j++) {
				int color1 = bitmap.getPixel(j, i);
				if (color1 != Color.TRANSPARENT) {
					arrayColor[count] = color;
				}
				count++;
			}
		}
		return Bitmap.createBitmap(arrayColor, bitmap_w, bitmap_h, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Repeats init's icon decode for a file written after init ran, such as by the icon download.
	 * It needs init first for iconPath, logo and logoMask, and leaves the views alone if the file
	 * is missing or cannot be decoded.
	 */
	public void showIcon() {
		if (!TextUtils.isEmpty(iconPath)) {
			File file = new File(iconPath);
			Bitmap icon = file.exists() ? BitmapFactory.decodeFile(iconPath) : null;
			if (icon != null) {
				Bitmap bmpMask = createRGBImage(icon, Color.BLACK);
				logo.setImageBitmap(icon);
				logoMask.setImageBitmap(bmpMask);
				logoMask.setAlpha(127);
			}
		}
	}

	/**
	 * 初始化item标题栏, 下载图标, 下载进度条
	 */
	public void init() {
		/**
		 * 显示文字部分
		 */
		name = (TextView) itemView.findViewById(R.id.guide_name);
		name.setText(itemInfo.name);
		distance = (TextView) itemView.findViewById(R.id.distance);
		// Example: distance 1234.5 m shows 1.23 公里, price 1500 shows 15.00 元, and apkSize 2500000
		// shows 2.50 MB.
		distance.setText("距离：" + String.format("%.2f", Double.valueOf(itemInfo.distance / 1000.0)) + "公里");
		ticket = (TextView) itemView.findViewById(R.id.ticket);
		ticket.setText("门票：" + String.format("%.2f", Double.valueOf(itemInfo.price / 100.0)) + "元");
		apk_size = (TextView) itemView.findViewById(R.id.apk_size);
		apk_size.setText("大小：" + String.format("%.2f", Double.valueOf(itemInfo.apkSize / 1000000.0)) + "MB");

		/**
		 * 异步加载图标
		 */
		logo = (ImageView) itemView.findViewById(R.id.guide_logo);
		logoMask = (ImageView) itemView.findViewById(R.id.guide_logo_mask);
		String iconUrl = itemInfo.iconUrl;
		if (iconUrl != null && !"".equals(iconUrl)) {
			// The local path comes from FileUtils for this URL, so a file already there is reused
			// instead of downloaded again.
			iconPath = FileUtils.getFilePath(iconUrl, FileUtils.FileType.IMAGE);
			File file = new File(iconPath);
			// 图标文件不完整或损坏、无法解码时，与缺失一样重新下载
			Bitmap icon = file.exists() ? BitmapFactory.decodeFile(iconPath) : null;
			if (icon != null) {
				Bitmap bmpMask = createRGBImage(icon, Color.BLACK);
				logo.setImageBitmap(icon);
				logoMask.setImageBitmap(bmpMask);
				// Half alpha, so the black mask shown while downloading darkens the logo rather
				// than hiding it.
				logoMask.setAlpha(127);
			} else {
				FileDownloadUtils.asyncDownloadFile(iconUrl, iconPath, new OnDownloadingFileListener() {
					public boolean onDownloadingFile(String url, long fileLen, long fileWrote) {
						// Always true, so the icon download is never stopped from here.
						return true;
					}

					public void onFinishingDownloadingFile(String url, String path, long fileLen, long fileWrote) {
						if (fileLen == fileWrote) {
							Message msg = mHandler.obtainMessage();
							msg.what = GuideListActivity.MSG_ITEM_ICON_COMPLETE;
							Bundle data = new Bundle();
							data.putInt(GuideListActivity.TAG_ITEMID, itemId);
							msg.setData(data);
							msg.sendToTarget();
						} else {
							// 由于某些原因，下载失败
							Message msg = mHandler.obtainMessage();
							msg.what = GuideListActivity.MSG_NETWORK_ERROR;
							msg.sendToTarget();
						}
					}
				}, threadPool);
			}
		}

		/**
		 * 下载进度条
		 **/
		pb = (ProgressBar) itemView.findViewById(R.id.pb_download);
		pb.setMax(100);
		pb.setProgress(0);
		/**
		 * 下载/打开/安装按钮
		 */
		btn = (Button) itemView.findViewById(R.id.download);
		// Hidden until checkState picks a state; rows with no name keep it hidden.
		btn.setVisibility(View.GONE);
		btn.setOnClickListener(new View.OnClickListener() {
			Intent intent = null;

			public void onClick(View arg0) {
				// Reads btnState at click time, so one listener serves every state; BTN_GONE
				// matches no case and does nothing.
				switch (btnState) {
				case BTN_STATE_NEED_DOWNLOAD:
					startDownlaodApk();
					break;
				case BTN_STATE_DOWNLOADING:
					cancelDownlaodApk();
					break;
				case BTN_STATE_NEED_INSTALL:
					/* 安装apk文件 */
					String apkFileName = itemInfo.localApkFileName;
					if (!TextUtils.isEmpty(apkFileName)) {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setAction(Intent.ACTION_VIEW);
						// ACTION_VIEW on a file with the APK MIME type hands it to the system
						// package installer; NEW_TASK lets that start as its own task.
						intent.setDataAndType(Uri.fromFile(new File(apkFileName)), "application/vnd.android.package-archive");

						viewActivity.startActivity(intent);
					}
					break;
				case BTN_STATE_OPEN:
					/* 打开apk */
					String packageName = itemInfo.apkPackageName;
					if (packageName != null) {
						intent = viewActivity.getPackageManager().getLaunchIntentForPackage(packageName);
						viewActivity.startActivity(intent);
					}
					break;
				}
			}
		});

		// A nameless info becomes a blank row, and BTN_GONE makes checkState return early, so
		// setBtnState never sees -1.
		if (itemInfo.name == null) {
			name.setVisibility(View.GONE);
			btn.setVisibility(View.GONE);
			btnState = BTN_GONE;
			pb.setVisibility(View.GONE);
			logo.setVisibility(View.GONE);
			apk_size.setVisibility(View.GONE);
			ticket.setVisibility(View.GONE);
			distance.setVisibility(View.GONE);
		}
	}

	/**
	 * 查询item的下载情况, 并在ui上显示item现在的下载, 安装, 打开的状态
	 */
	public void checkState() {
		// Skips rows mid-download, because re-running itemInfo.init could find the half-written
		// APK unparseable and delete it; also skips blank rows.
		if (btnState == BTN_STATE_DOWNLOADING || btnState == BTN_GONE)
			return;
		itemInfo.init();
		btn.setVisibility(View.VISIBLE);
		// Priority order: an installed app opens, a downloaded APK with a URL installs, and
		// anything else offers download.
		if (itemInfo.bInstalled) {
			btnState = ZoneAidListItem.BTN_STATE_OPEN;
			setBtnState(btnState);
		} else if (!TextUtils.isEmpty(itemInfo.apkUrl) && itemInfo.bDownloaded) {
			btnState = ZoneAidListItem.BTN_STATE_NEED_INSTALL;
			setBtnState(btnState);
		} else {
			btnState = ZoneAidListItem.BTN_STATE_NEED_DOWNLOAD;
			setBtnState(ZoneAidListItem.BTN_STATE_NEED_DOWNLOAD);
		}
	}
}
