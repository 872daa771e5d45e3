/*
 * Shows a list of ZoneAidItemInfo entries fetched by a ZoneAidInfoLoader on a background thread,
 * behind a progress dialog the back key can cancel. The loader's callbacks only post messages to
 * mHandler. Because mHandler is created on the main thread in onCreate, the list, toast and item
 * updates all run there. MSG_VSAPI_COMPLETE is the single path to showList, whether the load
 * succeeds, fails or is cancelled. Touch events go first to an EventMotionWorkData for the edge
 * swipe, and per-item download progress and icon arrivals come back as handler messages keyed by
 * item position.
 */
package net.torverex.android.singlezone.library;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.android.util.thread.EasyThreadPool;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.widget.CustomProgressDialog2;
import net.torverex.android.singlezone.library.tas.aid.DataLoader;
import net.torverex.android.singlezone.library.tas.aid.DataLoaderListener;
import net.torverex.android.singlezone.library.tas.aid.ZoneAidInfoLoader;
import net.torverex.android.singlezone.library.tas.aid.ZoneAidItemInfo;
import net.torverex.android.singlezone.library.tas.aid.ZoneAidListItem;
import net.torverex.android.singlezone.library.tas.aid.ZoneAidListViewAdapter;

public class GuideListActivity extends BaseActivity implements DataLoaderListener{
	
	/**
	 * Codes marked as item messages update a single list row; the others act on the whole
	 * activity. LocalHandler handles only some of them.
	 */
	public static final int MSG_APK_DOWNLOADING = 1001;       // item消息
	public static final int MSG_APK_DOWNLOAD_CANCEL = 1002;        // item消息
	public static final int MSG_APK_DOWNLOAD_COMPLETE = 1003;        // item消息
	
	public static final int MSG_APK_DOWNLOAD = 1000;       // activity消息
	public static final int MSG_APK_INSTALL = 2;            // activity消息
	public static final int MSG_APK_OPEN = 3;               // activity消息
	public static final int MSG_REFRESH =  4;               // activity消息
	public static final int MSG_VSAPI_COMPLETE = 5;         // activity消息
	public static final int MSG_ITEM_ICON_COMPLETE = 6;     // item消息
	public static final int MSG_NETWORK_ERROR = 7;          // activity消息
	public static final int MSG_DOWN_POOL_FULL = 8;         // activity消息

	/**
	 * Bundle keys for item data; LocalHandler reads TAG_ITEMID as the adapter position of the row.
	 */
	public static final String TAG_APKFILENAME = "APKFILENAME";
	public static final String TAG_APPNAME     = "APPNAME";
	public static final String TAG_APKURL      = "APKURL";
	public static final String TAG_APKSIZE     = "APKSIZE";
	public static final String TAG_ICONURL     = "ICONURL";
	public static final String TAG_ITEMID      = "ITEMID";
	public static final String TAG_PRICE       = "PRICE";
	public static final String TAG_DISTANCE    = "DISTANCE";
	public static final String TAG_PACKAGENAME = "PACKAGENAME";

	private LocalHandler    mHandler = null;
	private EasyThreadPool  threadPool = new EasyThreadPool();
	private CustomProgressDialog2 progressDialog;

	private IEventMotionData eventMotionWorkData;
	
	/**
	 * Because || short-circuits, a touch the swipe handler consumes is never passed to the normal
	 * view dispatch.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return eventMotionWorkData.motionListener(ev) || super.dispatchTouchEvent(ev);
	}

	// apk数目
	private int downApkCount = 0;
	/**
	 * Keeps the count of parallel downloads between 0 and 5; false means the change was refused.
	 * Example: at 5 a new download returns false, which matches the limit in the
	 * MSG_DOWN_POOL_FULL text, and at 0 a release also returns false. It is synchronized so
	 * callers on different threads see one consistent count.
	 */
	public synchronized boolean changeDownloadCount(boolean isDownload)   // 修改下载数目
	{
		if (isDownload) {
			if (downApkCount < 5) {
				downApkCount++;
			} else {
				return false;
			}
		} else {
			if (downApkCount > 0) {
				downApkCount--;
			}
			else {
				return false;
			}
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/******************************************************************************************
	 *                                     数据加载区域部分
	 ******************************************************************************************/
	ArrayList<ZoneAidItemInfo> zoneInfoList = null;

	ListView listView = null;
	ZoneAidListViewAdapter adapter = null;

	boolean bLoaded = false;            // 是否已经加载,在各种数据错误页面重新加载时有用
	boolean bShowed = false;            // 是否已经显示,因为onResume会调用一次造成多调用资料加载而实际可能已经加载
	boolean bErrShowed = false;         // 网络不给力已评示错误消息
	/**
	 * Set by the back key on the main thread and read by the loader through onDataLoading.
	 */
	private boolean bCancelLoading = false;  // 是否取消加载
	
	/**
	 * A null message falls back to default text only for MSG_NETWORK_ERROR and MSG_DOWN_POOL_FULL.
	 * Any other code with null shows nothing.
	 */
	public void showMessage(int errCode, String erroInfo)
	{
		String message = erroInfo;
		if (errCode == MSG_NETWORK_ERROR) {
			if (message == null)
			{
				message = "网络不给力，请检查连接状态.";
			}
		} else if (errCode == MSG_DOWN_POOL_FULL) {
			if (message == null)
			{
				message = "最多支持5个同时下载，请耐心等候.";
			}
		}

		if (message!=null) {
			Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 *  重载，用于刷新listitemview数据
	 */
	protected void onResume()
	{
		// The first resume after onCreate only sets bShowed, because onCreate has already started
		// a load. Later resumes either reload if no list was stored or refresh the existing
		// adapter after one second.
		if (bShowed) {
			if (zoneInfoList==null) {
				this.reload();
			}else{
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_REFRESH;
				mHandler.sendMessageDelayed(msg, 1000);          // 延时刷新
			}
		}
		bShowed = true;

		super.onResume();
	}

	/**
	 * 重新加载数据
	 */
	public void reload()
	{
		if (zoneInfoList==null)
		{
			// The cancel flag is cleared before the new loader starts; otherwise a back press from
			// an earlier load would stop it at once.
			bCancelLoading = false;
			ZoneAidInfoLoader loader = new ZoneAidInfoLoader(this);
			loader.setLoaderListener(this);
			new Thread(loader).start();

			progressDialog.show();
		}
	}

	/**
	 * 判断网络情况
	 * @param context
	 * @return   上网是否成功
	 */
	public boolean isNetworkConnected(Context context) {
		// A null context or no active network both count as not connected.
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * 显示ListView
	 */
	private void showList()
	{
		// bErrShowed limits the offline toast to once for the life of the activity, however often
		// showList runs.
		if (!isNetworkConnected(this) && !bErrShowed)
		{
			bErrShowed = true;
			Toast.makeText(this, R.string.network_error, Toast.LENGTH_SHORT).show();
		}
		// Each successful call builds a new adapter over the same list. If no list is stored,
		// nothing here changes, including the dialog.
		if (zoneInfoList!=null)
		{
			adapter = new ZoneAidListViewAdapter(this, zoneInfoList, threadPool, mHandler);
			listView.setAdapter(adapter);

			listView.setVisibility(View.VISIBLE);

			progressDialog.dismiss();
		}
	}

	/* 
	 * onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_list);
		
        eventMotionWorkData = new EventMotionWorkData(this);

		// The handler must exist before any loader starts, since the loader callbacks and the
		// dialog key listener all post to it.
		mHandler = new LocalHandler(this);

		progressDialog = new CustomProgressDialog2(this, R.style.CustomProgressDialog);
		// The dialog is not cancelable, so this key listener handles keys instead. Any key
		// dismisses it, and back also cancels the load and posts the completion message so
		// showList still runs.
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				dialog.dismiss();
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					bCancelLoading = true;                                
					Message msg = mHandler.obtainMessage();
					msg.what = MSG_VSAPI_COMPLETE;
					msg.sendToTarget();    
				}
				return false;
			}
		});

		listView = (ListView) findViewById(R.id.guide_list);

		// This is the initial load; reload() starts later loads only when zoneInfoList is still
		// null.
		ZoneAidInfoLoader loader = new ZoneAidInfoLoader(this);
		loader.setLoaderListener(this);
		new Thread(loader).start();

		progressDialog.show();
	 
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// 增加取消功能
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			// Back only cancels while the dialog is up, so after the list is shown it falls
			// through to normal back handling.
			if (progressDialog.isShowing()) {
				bCancelLoading = true;                                 //回退取消获取列表
				Message msg = mHandler.obtainMessage();
				msg.what = MSG_VSAPI_COMPLETE;
				msg.sendToTarget();    
			}
		}

		return super.onKeyUp(keyCode,event);
	}


	/*****************************************************************************
	 *               以下是下载线程处理部分
	 *****************************************************************************/

	/**
	 * 数据加载错误
	 */
	@Override
	public void onDataError(int errorCode, Exception e) {
		// The error message is queued before the completion message, so the toast is shown before
		// showList runs.
		Message msg = mHandler.obtainMessage();
		msg.what = MSG_NETWORK_ERROR;
		msg.sendToTarget();
		Message completeMsg = mHandler.obtainMessage();
		completeMsg.what = MSG_VSAPI_COMPLETE;
		completeMsg.sendToTarget();	
	}

	/**
	 * 数据加载中,返回是否取消加载
	 */
	@Override
	public boolean onDataLoading(int count, DataLoader loader) {
		// The result tells the loader whether to cancel; count and loader are not used.
		if (bCancelLoading)
		{
			return true;
		}
		return false;
	}

	/**
	 * 数据加载完成
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onDataFinish(int resultCode, Object object) {
		// Only CODE_RESULT_SUCC stores the result. Any other code leaves zoneInfoList null, so a
		// later resume reloads.
		if (resultCode==DataLoader.CODE_RESULT_SUCC) 
		{
			// The result object is cast unchecked to the item list.
			zoneInfoList = (ArrayList)object;
		}

		Message msg = mHandler.obtainMessage();
		msg.what = MSG_VSAPI_COMPLETE;
		msg.sendToTarget();	
	}

	/**
	 * ListItem内下载动作和界面更新处理handler
	 */ 
	public static class LocalHandler extends Handler
	{
	 
		/**
		 * A weak reference, so messages still queued in the handler do not keep the activity in
		 * memory.
		 */
		WeakReference<GuideListActivity> mActivity;
		LocalHandler(GuideListActivity activity) {
			mActivity = new WeakReference<GuideListActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GuideListActivity theActivity = mActivity.get();
			int itemId = 0;

			switch (msg.what) {
			case MSG_APK_DOWNLOAD:
				itemId = msg.getData().getInt(TAG_ITEMID);
				// The item id from the Bundle is used as the adapter position, and PRECENT carries
				// the download percentage.
				ZoneAidListItem item = (ZoneAidListItem)theActivity.adapter.getItem(itemId);
				int precent = msg.getData().getInt("PRECENT");
				item.downloadingApk(precent);
				break;
			case MSG_APK_DOWNLOAD_COMPLETE:             // item消息
				// The list is invalidated before the item is told its download finished.
				theActivity.listView.postInvalidate();    // 刷新界面
				itemId = msg.getData().getInt(GuideListActivity.TAG_ITEMID);
				ZoneAidListItem doitem = (ZoneAidListItem)theActivity.adapter.getItem(itemId);
				doitem.downloadApkComplete();
				break;
			case MSG_REFRESH:
				theActivity.adapter.refresh();
				break;
			// Success, load error and back-key cancel all end here, so showList decides what to
			// display from zoneInfoList.
			case MSG_VSAPI_COMPLETE:  
				theActivity.showList();
				break;
			case MSG_ITEM_ICON_COMPLETE:
				theActivity.listView.postInvalidate();    // 刷新界面
				itemId = msg.getData().getInt(GuideListActivity.TAG_ITEMID);
				ZoneAidListItem iconItem = (ZoneAidListItem)theActivity.adapter.getItem(itemId);
				iconItem.showIcon();
				break;
			case MSG_NETWORK_ERROR:    
				theActivity.showMessage(MSG_NETWORK_ERROR, null);
				break;
			case MSG_DOWN_POOL_FULL: 
				theActivity.showMessage(MSG_DOWN_POOL_FULL, null);
				break;

			}
		}
	};
}
