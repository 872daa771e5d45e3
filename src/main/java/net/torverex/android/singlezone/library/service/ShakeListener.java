/*
 * Turns a shake into commentary on the nearest point of interest. onShake returns while the menu
 * is shown or lstPois is null. Otherwise it takes the POI from MapTool.getNearestPoi. If
 * CommentaryUtil reports it as not yet narrated, it posts the POI to the handler and calls
 * CommentaryUtils.addCommentaryPoi. It then calls removeCommentaryPoi, stores the POI in srcPoi
 * and vibrates for 500 ms. The handler checks whether the app is in the foreground and opens
 * commentary with source type POI_SRC_TYPE_ROCK.
 */
package net.torverex.android.singlezone.library.service;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import com.fenmeto.jni.vsapiPoi;

import net.torverex.android.singlezone.library.MenuActivity;
import net.torverex.android.singlezone.library.MyApplication;
import net.torverex.android.singlezone.library.map.MapTool;
import net.torverex.android.singlezone.library.tas.TasDialog;
import net.torverex.android.singlezone.library.util.ActivityUtil;
import net.torverex.android.singlezone.library.util.CommentaryUtil;
import net.torverex.android.singlezone.library.util.CommentaryUtils;

/**
 * 手机晃动监听动作事件
 */
public class ShakeListener implements ShakeEventListener.OnShakeListener {

	/** 引入当前的上下文 */
	private Context context;

	private vsapiPoi srcPoi;
	private CommentaryUtils commentaryUtils=null;

	private Vibrator vibrator;// 震动

	private static final int SHOW_DIALOG = 100;

	/**
	 * Built without a Looper argument, so handleMessage runs later on the looper of the
	 * constructing thread, not inside onShake.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_DIALOG:
				boolean isRunningBackground = false;
				ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
				String packageName = context.getPackageName();
				if (!ActivityUtil.isAppOnForeground(am, packageName)) { // 程序后台运行
					// Passed on so commentaryPoi knows the app is in the background.
					isRunningBackground=true;
					Log.d("Shake","程序已切换到后台 ....");
				}
				vsapiPoi mPoi = (vsapiPoi) msg.obj;
				commentaryUtils.commentaryPoi(context,mPoi, TasDialog.POI_SRC_TYPE_ROCK, false, isRunningBackground);
				break;
			}

		}
	};

	public ShakeListener(Context context) {
		this.context = context;
		commentaryUtils=CommentaryUtils.getInstance();
		// 获得震动服务
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

	}

	double distance = 0;

	@Override
	public void onShake() {
		if (MenuActivity.isShowMenu) {
			return;
		}
		if (null == MyApplication.lstPois || MyApplication.lstPois.size() < 0) {
			return;
		}

		// 获取最近的景点
		vsapiPoi mPoi = MapTool.getNearestPoi(MyApplication.lstPois);
		if (null != mPoi) {
			// 判断是否已解说过改景点
			if (!CommentaryUtil.isCommentary(mPoi)) {
				// 显示解说
				Message msg = handler.obtainMessage();
				msg.what = SHOW_DIALOG;
				msg.obj = mPoi;
				handler.sendMessage(msg);
				CommentaryUtils.addCommentaryPoi(mPoi);
			}
			CommentaryUtils.removeCommentaryPoi(mPoi);
			this.srcPoi = mPoi;
			
			// Vibrates whenever a nearest POI is found, whether or not it was posted for
			// commentary.
			vibrator.vibrate(500);// 震动
		}
	}

}
