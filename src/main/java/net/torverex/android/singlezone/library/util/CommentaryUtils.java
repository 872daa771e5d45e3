/*
 * Routes commentary requests to one shared TasDialog by their source. A tap or rock request takes
 * over the dialog, while a service request plays only when the previous one also came from the
 * service, queuing on MyApplication.messageQueue while audio plays. preSrcType carries this mode
 * between calls and listeners: finishing a tap or rock commentary resets it to service after 30
 * seconds, dismissing resets it at once, and finishing a service one plays the next queued POI.
 */
package net.torverex.android.singlezone.library.util;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.WindowManager;

import com.fenmeto.jni.vsapiPoi;

import net.torverex.android.singlezone.library.MenuActivity;
import net.torverex.android.singlezone.library.MyApplication;
import net.torverex.android.singlezone.library.tas.TasDialog;

public final class CommentaryUtils {
	private static CommentaryUtils commentaryUtils = null;
	private TasDialog tasDialog;
	private int preSrcType;
	private Handler handler;
	
	/**
	 * new Handler() binds to the Looper of the thread that first calls getInstance, which must
	 * have one; the delayed reset runs there.
	 */
	private CommentaryUtils() {
		tasDialog = null;
		preSrcType = -1;
		handler = new Handler();
	}
	public static CommentaryUtils getInstance(){
		if(commentaryUtils == null){
			commentaryUtils = new CommentaryUtils();
		}
		return commentaryUtils;
	}
	/**
	 * The second contains check runs under the collection's lock, so a POI already present is
	 * skipped.
	 */
	public static void addCommentaryPoi(vsapiPoi mPoi) {
		if(!MyApplication.commentaryVsapiPois.contains(mPoi)){
			synchronized (MyApplication.commentaryVsapiPois) {
				if(!MyApplication.commentaryVsapiPois.contains(mPoi)){
					MyApplication.commentaryVsapiPois.add(mPoi);
				}
			}
		}
	}
	/**
	 * Removes from MyApplication.lstPois, not from the collection addCommentaryPoi fills.
	 */
	public static void removeCommentaryPoi(vsapiPoi mPoi){
		if(MyApplication.lstPois.contains(mPoi)){
			synchronized (MyApplication.lstPois) {
				if(MyApplication.lstPois.contains(mPoi)){
					MyApplication.lstPois.remove(mPoi);
				}
			}
		}
	}
	
	public void commentaryPoi(Context context,vsapiPoi mPoi,int srcType,boolean bAutoPlay,boolean isRunningBackground){
		TasDialog.lock.lock();
		try {
			tasDialog = TasDialog.getInstance();
			if(tasDialog == null){
				openApp(context,isRunningBackground);
				tasDialog = TasDialog.newInstance(context);
				preSrcType = srcType;
				tasDialog.setOnMusicCompletionListener(new MenuCompletionListener());
				tasDialog.setOnDismissListener(new MusicDismissListener());
				tasDialog.showPoi(mPoi, srcType,bAutoPlay);
				// This window type lets the dialog appear while the app is in the background and
				// needs the SYSTEM_ALERT_WINDOW permission.
				tasDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
				tasDialog.show();
				addCommentaryPoi(mPoi);
				removeCommentaryPoi(mPoi);
			}else {
				switch (srcType) {
				case TasDialog.POI_SRC_TYPE_TAP:
					commentaryPoi(context, mPoi, srcType,isRunningBackground);
					break;
				case TasDialog.POI_SRC_TYPE_ROCK:
					addCommentaryPoi(mPoi);
					commentaryPoi(context, mPoi, srcType,isRunningBackground);
					break;
				case TasDialog.POI_SRC_TYPE_SERVICE:
					// A service request arriving while preSrcType is tap or rock is dropped, not
					// queued, until the delayed reset or a dismiss sets it back.
					if(preSrcType == TasDialog.POI_SRC_TYPE_SERVICE){
						openApp(context,isRunningBackground);
						addCommentaryPoi(mPoi);
						removeCommentaryPoi(mPoi);
						if(tasDialog.isPlaying()){
							// When the current audio ends, MenuCompletionListener shows the queue
							// head and removes it.
							MyApplication.messageQueue.addLast(mPoi);
							tasDialog.setOnMusicCompletionListener(new MenuCompletionListener());
						}else {
							if(tasDialog.isShowing())
								tasDialog.release();
							tasDialog.setOnMusicCompletionListener(new MenuCompletionListener());
							tasDialog.setAutoState(true);
							tasDialog.showPoi(mPoi, srcType,true);
							tasDialog.show();
						}
					}
					break;
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			TasDialog.lock.unlock();
		}
	}
	
	/**
	 * Stops and releases whatever plays, switches to manual mode and cancels a pending reset, so
	 * the 30-second wait restarts only after this commentary ends.
	 */
	private void commentaryPoi(Context context, vsapiPoi mPoi,int srcType,boolean isRunningBackground){
		openApp(context, isRunningBackground);
		if (tasDialog.isShowing()) {
			tasDialog.release();
		}
		if (tasDialog.isPlaying()) {
			tasDialog.stop();
		}
		tasDialog.release();
		tasDialog.setAutoState(false);
		tasDialog.setOnMusicCompletionListener(new MenuCompletionListener());
		tasDialog.setOnDismissListener(new MusicDismissListener());
		tasDialog.showPoi(mPoi, srcType,false);
		//如果立即播放，则取消延时功能
		handler.removeCallbacks(runnable);
		tasDialog.show();
		this.preSrcType = srcType;
	}
	private void openApp(Context context, boolean isRunningBackground){
		
		if(isRunningBackground){
			Intent openMainIntent = new Intent(context.getApplicationContext(),MenuActivity.class);
			openMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.getApplicationContext().startActivity(openMainIntent);
		}
		
	}
	
	public class MenuCompletionListener implements TasDialog.OnMusicCompletionListener{
		public void onCompletion() {
			if(preSrcType==TasDialog.POI_SRC_TYPE_TAP||preSrcType==TasDialog.POI_SRC_TYPE_ROCK){
				handler.postDelayed(runnable,30*1000);//延时
			}else if(preSrcType == TasDialog.POI_SRC_TYPE_SERVICE){
				if(MyApplication.messageQueue.size()>0){
					tasDialog.release();
					vsapiPoi poi = MyApplication.messageQueue.getFirst();
					tasDialog.setAutoState(true);
					tasDialog.setOnMusicCompletionListener(new MenuCompletionListener());
					tasDialog.showPoi(poi, preSrcType,true);
					tasDialog.show();
					MyApplication.messageQueue.removeFirst();
				}else {
					tasDialog.release();
					tasDialog.dismiss();
				}
			}
		}
	}
	Runnable runnable=new Runnable(){
		public void run() {
			preSrcType = TasDialog.POI_SRC_TYPE_SERVICE;
		}
	};
	public class MusicDismissListener implements TasDialog.OnDismissListener{
		public void onDismiss() {
			preSrcType = TasDialog.POI_SRC_TYPE_SERVICE;
		}
	}
	
}
