/*
 * Shows the shared TasDialog for a POI and plays its commentary, either on request or
 * automatically, and checks whether a POI was already commentated.
 */
package net.torverex.android.singlezone.library.util;

import android.content.Context;
import android.os.Handler;

import com.fenmeto.jni.vsapiPoi;

import net.torverex.android.singlezone.library.MyApplication;
import net.torverex.android.singlezone.library.tas.TasDialog;

public final class CommentaryUtil {
	private static TasDialog dialog = null;
	private static Runnable runnable=new Runnable(){
		public void run() {
			if(dialog.getPoiSrcType()==TasDialog.POI_SRC_TYPE_ROCK||dialog.getPoiSrcType()==TasDialog.POI_SRC_TYPE_TAP){
				System.out.println("解说窗体状态由非自动改为自动...");
			}
		}
	};
	
	/**
	 * Holds TasDialog.lock while it replaces any playing commentary, serialising this with other
	 * holders of that lock. When playback ends the dialog closes and runnable is posted 30 seconds
	 * later; showing a new POI cancels any such pending post.
	 */
	public static void playCommentary(Context context,final vsapiPoi mPoi,int srcType,final Handler handler){
		TasDialog.lock.lock();
		dialog = TasDialog.getInstance();
		if(dialog == null){
			dialog = TasDialog.newInstance(context);
		}
		try {
			if(dialog.isPlaying()){
				dialog.stop();
				dialog.release();
			}
			dialog.setOnMusicCompletionListener(new TasDialog.OnMusicCompletionListener(){
				public void onCompletion() {
					System.out.println("已播放完毕...");
					dialog.dismiss();
					handler.postDelayed(runnable,30*1000);
				}
			});
			dialog.setAutoState(srcType==TasDialog.POI_SRC_TYPE_ROCK||srcType==TasDialog.POI_SRC_TYPE_TAP?false:true);
			dialog.showPoi(mPoi, srcType,false);
			dialog.show();
			//如果立即播放，则取消延时功能
			handler.removeCallbacks(runnable);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			TasDialog.lock.unlock();
		}
	}
	/**
	 * Takes no lock; on completion the dialog is dismissed and released and the head of
	 * MyApplication.messageQueue is removed.
	 */
	public static void autoPlayCommentary(final TasDialog dialog,vsapiPoi mPoi,int srcType){
		try {
			dialog.setOnMusicCompletionListener(new TasDialog.OnMusicCompletionListener(){
				public void onCompletion() {
					dialog.dismiss();
					dialog.release();
					MyApplication.messageQueue.removeFirst();
				}
			});
			dialog.setAutoState(srcType==TasDialog.POI_SRC_TYPE_SERVICE?true:false);
			dialog.showPoi(mPoi, srcType,true);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	// 防重复机制
	public static boolean isCommentary(vsapiPoi mPoi) {
		// True when mPoi is already in commentaryVsapiPois; an absence is rechecked under the
		// collection's lock before false is returned. Nothing is added.
		boolean isCommentary = true;
		if(!MyApplication.commentaryVsapiPois.contains(mPoi)){
			synchronized (MyApplication.commentaryVsapiPois) {
				if(!MyApplication.commentaryVsapiPois.contains(mPoi)){
					isCommentary = false;
				}
			}
		}
		
		return isCommentary;
	}
	
}
