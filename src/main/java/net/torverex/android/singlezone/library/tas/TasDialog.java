/*
 * Shows one point of interest in a single shared dialog: its picture, its description and its
 * audio, each handled by a sub-view that shares this dialog's handler and thread pool. showPoi
 * puts the sub-views into a waiting state, records the POI and starts a thread that, holding
 * filesLock, reads the POI's file list from vsapi and picks an image and an audio URL. The thread
 * posts the result to LocalHandler on the main thread, which applies it only while the dialog is
 * running and the POI is still the current one. release clears the URLs and sub-views and ends the
 * running state; dismiss runs release before closing and then notifies the custom listener.
 */
package net.torverex.android.singlezone.library.tas;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.util.thread.EasyThreadPool;
import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiFile;
import com.fenmeto.jni.vsapiPoi;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

import net.torverex.android.library.logic.SpotManager;
import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.tas.tasdialog.SiteInfoView;
import net.torverex.android.singlezone.library.tas.tasdialog.SiteMusicView;
import net.torverex.android.singlezone.library.tas.tasdialog.SitePicView;

public class TasDialog extends Dialog { 
	
	public static final ReentrantLock lock = new ReentrantLock();
	/** vsapi keeps one POI file cursor, so fetches take their turn. */
	private static final Object filesLock = new Object();
	
	
	/**
	 * Message codes handled by LocalHandler; the sub-views receive the same handler and can post
	 * them.
	 */
	public static final int MSG_MOVE_MUSIC_PLAY_SEEKBAR = 0x00;
	public static final int MSG_MUSIC_START = 0x02;
	public static final int MSG_SHOW_PIC = 0x03;
	public static final int MSG_SHOW_DIALOG = 0x05;
	public static final int MSG_PLAY_MUSIC_COMPLETE = 0x06;
	public static final int MSG_NETWORK_ERROR = 0x07;
	
	/**
	 * Source of a showPoi request; stored and returned by getPoiSrcType but not otherwise acted on
	 * here.
	 */
	public static final int POI_SRC_TYPE_TAP	= 0;	//	点击(单机)
	public static final int POI_SRC_TYPE_ROCK	= 1;	//	摇一摇(区域)
	public static final int POI_SRC_TYPE_SERVICE = 2;	//	踩点服务回掉
    
    /**
     * The one shared dialog: newInstance creates it and dismissInstance clears it.
     */
    private static TasDialog instance = null;
	
	private LocalHandler mHandler = null;
	private OnMusicCompletionListener onMusicCompletionListener = null;
	private OnDismissListener onDismissListener = null;
	/**
	 * One pool shared by all three sub-views.
	 */
	private EasyThreadPool threadPool = new EasyThreadPool();
	private vsapiPoi curPoi = null;
	/**
	 * True from a showPoi with a POI until release; LocalHandler drops fetch results while it is
	 * false.
	 */
	private boolean bRunning = false;
	private int poiSrcType = POI_SRC_TYPE_TAP;
	private boolean bAutoState = false;		//	当前是否进入自动讲解状态
	/**
	 * Screen scale against a 480 by 800 base, set in createDialog.
	 */
	public float rateX = 1;
	public float rateY = 1;
	private String poiName = null;
	private String poiDesc = null;
	private SitePicView sitePicView = null;
	private SiteInfoView siteInfoView = null;
	private SiteMusicView siteMusicView = null;
	/**
	 * Set from a fetch's message as its POI is shown; release clears them.
	 */
	String imgUrl = null, musicUrl = null;
	/**
	 * Passed to SiteMusicView so the fetched audio either starts at once or waits.
	 */
	private boolean bAutoPlay = false;

	private Context context;
	
	private TasDialog(Context context) {
		super(context, R.style.TasDialog);
		this.context = context;
		createDialog();
	}
	
	public static TasDialog getInstance(){
		return instance;
	}
	
	public static void dismissInstance(){
		if(instance!=null){
			instance.dismiss();
			instance=null;
		}
	}
	
	/**
	 * Only the first call's context is used; later calls return the existing dialog whatever
	 * context they pass.
	 */
	public static TasDialog newInstance(Context context){
		synchronized(TasDialog.class){
			if(instance == null){
				instance = new TasDialog(context);	
				instance.setCanceledOnTouchOutside(true);
				instance.setCancelable(true);
			}
		}
		return instance;
	}
    
    /**
     * Also called from the platform dismiss listener set in createDialog, so it can run twice for
     * one dismissal.
     */
    public void release(){
    	imgUrl = null;
    	musicUrl = null;
		sitePicView.release();
		siteInfoView.release();
		siteMusicView.release();
		bRunning = false;
    }

    @Override
    public void dismiss() {
    	// Sub-views are released before the window closes, and the custom listener is told last.
    	release();
    	super.dismiss();
    	if(onDismissListener != null){
    		onDismissListener.onDismiss();
    	}
    }

	public boolean isRunning(){
		return bRunning;
	}

	public vsapiPoi getCurPoi(){
		return curPoi;
	}
	
	public void showMessage(int errCode, String info){
		// Only MSG_NETWORK_ERROR gets a default text; any other code with null info shows nothing.
		if(errCode==TasDialog.MSG_NETWORK_ERROR && info==null){
			info="网络不给力,请稍候重试.";
		}

		if(info!=null){
			Toast.makeText(context, info, Toast.LENGTH_SHORT).show();
		}
	}

	public int getPoiSrcType(){
		return poiSrcType;
	}
	
	public boolean getAutoState(){
		return bAutoState;
	}
	
	public void setAutoState(boolean auto){
		bAutoState = auto;
	}

	public void setOnMusicCompletionListener(OnMusicCompletionListener listener) {
		onMusicCompletionListener = listener;
	}

	public void setOnDismissListener(OnDismissListener onDismissListener) {
		this.onDismissListener = onDismissListener;
	}

	public boolean isPlaying(){
		return siteMusicView.isPlaying();
	}

	public void pause(){
		siteMusicView.pause();
	}
	
	public void stop(){
		siteMusicView.stop();
	}
	
	private void playMusicComplete(){
		if (onMusicCompletionListener != null) {
			onMusicCompletionListener.onCompletion();
		}		
	}
	
	private void showDialog(){
		sitePicView.showPic(poiName, imgUrl);
		siteInfoView.showInfo(poiDesc);
		siteMusicView.playMusic(musicUrl, bAutoPlay);
	}
	
	/**
	 * Returns at once after resetting the views; the file lookup runs on a new thread and its
	 * result arrives as MSG_SHOW_DIALOG. With a null POI the views are still reset, but no state
	 * changes and the result is false.
	 */
	public boolean showPoi(final vsapiPoi sitePoi, int srcType, boolean bAutoPlay){
		boolean result = false;
		sitePicView.showWait();
		siteInfoView.showInfo(poiDesc);
		siteMusicView.playMusic(null, false);
		
		if(sitePoi!=null){
			// Set before the thread starts so LocalHandler can match the result against curPoi.
			bRunning = true;
			curPoi = sitePoi;
			poiSrcType = srcType;
			this.bAutoPlay = bAutoPlay;
			poiName = sitePoi.sName;
			poiDesc = sitePoi.sDescription;
			new Thread(){
				@Override
				public void run() {
					// Held across open, reads and close, so a second showPoi waits until the first
					// fetch has closed the cursor.
					synchronized (filesLock) {
						vsapiPoi poi = new vsapiPoi();
						String tempImgUrl = null; 
						// Its own results, handed to the dialog with its message; musicUrl is
						// filled only while empty.
						String imgUrl = null, musicUrl = null, poiDesc = sitePoi.sDescription;
						// Only the id is copied, so vsapi fills a fresh object and sitePoi is not
						// overwritten.
						poi.id = sitePoi.id;
						int iRet = vsapi.poiFilesOpen(poi, 0, 100);
						if(iRet>0){
							poiDesc = poi.sDescription;
							vsapiFile file = new vsapiFile();
							for(int i=0;i<iRet;i++){
								vsapi.poiFilesRead(i, file);
								// Each cached image replaces the earlier fitted URL; an uncached
								// image's sURL is kept only as a fallback, and only the first one
								// while no image is found. Example: uncached A, audio B, cached C
								// give the fitted C as image and B as audio, with A unused.
								if (file.iType==3){	//	图片
									if(!TextUtils.isEmpty(file.sCache)){
										imgUrl = SpotManager.getFitPhotoSizeURL(file.sCache,
												452, 210, SpotManager.ImageFitType.CLOSEST);
									}else if(TextUtils.isEmpty(imgUrl) && TextUtils.isEmpty(tempImgUrl)){
										tempImgUrl = file.sURL;
									}
								
								}else if(file.iType==2){	//	音频
									if(TextUtils.isEmpty(musicUrl)){
										musicUrl = file.sURL;
									}
								}
								// The loop stops as soon as both are known, so files after that
								// point are not read.
								if(!TextUtils.isEmpty(imgUrl) && !TextUtils.isEmpty(musicUrl)){
									break;
								}
							}
						}else if(iRet<0){	//	网络错误
							// Toast 只能在主线程显示
							mHandler.post(new Runnable(){
								@Override
								public void run() {
									Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
								}
							});
						}
						vsapi.poiFilesClose();
					
						//	未获取到大图时使用中图
						if(TextUtils.isEmpty(imgUrl)){
							if(!TextUtils.isEmpty(sitePoi.sImage)){
								imgUrl = sitePoi.sImage;
							}else if(!TextUtils.isEmpty(tempImgUrl)){
								imgUrl = tempImgUrl;
							}
						}
					
						// Sent even after a network error or an empty file list, so the dialog always
						// leaves the waiting state, unless it was closed or moved to another POI.
						Message msg = mHandler.obtainMessage();
						msg.what = MSG_SHOW_DIALOG;
						msg.obj = new Object[]{sitePoi, imgUrl, musicUrl, poiDesc};
						msg.sendToTarget();
					}
				}
			}.start();
			result = true;
		}
		return result;
	}

	
	/**
	 * Converts a size in the given unit to pixels with the context's display metrics, or the
	 * system's when c is null; 16 dp at density 2.0 gives 32.
	 */
	public static float getRawSize(Context c, int unit, float size) {         
		Resources r;         
		if (c == null)             
			r = Resources.getSystem();         
		else            
			r = c.getResources();         
		return TypedValue.applyDimension(unit, size, r.getDisplayMetrics());     
	}
	
	private void createDialog() {
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		DisplayMetrics metric = new DisplayMetrics();
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metric);
		int width = metric.widthPixels; // 屏幕宽度（像素）
		int height = metric.heightPixels; // 屏幕高度（像素）
		float density = metric.density; // 屏幕密度（像素比例：0.75/1.0/1.5/2.0）
		int densityDpi = metric.densityDpi; // 屏幕密度DPI（120 / 160 / 240）

		// Example: a screen 1080 px wide gives rateX 2.25 and a dialog width of 1035 px; the
		// window height is left as it is.
		rateX = width / 480f;
		rateY = height / 800f;
		int cx = (int)(460*rateX);
		setContentView(R.layout.activity_narrate);
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = cx;
		dialogWindow.setAttributes(lp);
		// The handler is created before the sub-views so each can be given it.
		mHandler = new LocalHandler(this);
		sitePicView = new SitePicView(this);
		sitePicView.setHandler(mHandler);
		sitePicView.setThreadPool(threadPool);

		siteInfoView = new SiteInfoView(this);
		siteInfoView.setHandler(mHandler);
		siteInfoView.setThreadPool(threadPool);

		siteMusicView = new SiteMusicView(this);
		siteMusicView.setHandler(mHandler);
		siteMusicView.setThreadPool(threadPool);

		// This is the platform DialogInterface overload, so it does not replace the custom
		// onDismissListener used by dismiss.
		setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialog) {
				release();
			}
			
		});

		findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dismiss();
			}
			
		});
		findViewById(R.id.btn_close_area).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				dismiss();
			}
			
		});
	}

	public static class LocalHandler extends Handler {
		/**
		 * Comment omitted due to lack of details.
		 */
		WeakReference<TasDialog> mDialog; // 这里要注意， 由于内部类是可以访问其外部类的所有变量
											// 为了避免这样的内存泄露问题，选择弱引用

		LocalHandler(TasDialog dialog) {
			mDialog = new WeakReference<TasDialog>(dialog);
		}

		@Override
		public void handleMessage(Message msg) {
			TasDialog theDialog = mDialog.get();
			switch (msg.what) {
			case MSG_MOVE_MUSIC_PLAY_SEEKBAR:
				theDialog.siteMusicView.moveSeekBar(false);
				break;
			case MSG_MUSIC_START:
				theDialog.siteMusicView.start();
				break;
			case MSG_SHOW_PIC:
				theDialog.sitePicView.show();
				break;
			case MSG_SHOW_DIALOG:
				Object[] fetched = (Object[]) msg.obj;
				// Identity comparison against curPoi: a result for an earlier POI, or one arriving
				// after release, is dropped, so a slow fetch cannot overwrite a newer POI.
				if (theDialog.bRunning && fetched[0] == theDialog.curPoi) {
					theDialog.imgUrl = (String) fetched[1];
					theDialog.musicUrl = (String) fetched[2];
					theDialog.poiDesc = (String) fetched[3];
					theDialog.showDialog();
				}
				break;
			case MSG_PLAY_MUSIC_COMPLETE:
				// The seek bar is moved with true before the completion listener is told.
				theDialog.siteMusicView.moveSeekBar(true);
				theDialog.playMusicComplete();
				break;
			case MSG_NETWORK_ERROR:
				theDialog.showMessage(MSG_NETWORK_ERROR, null);
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	public interface OnMusicCompletionListener {
		void onCompletion();
	}
	
	public interface OnDismissListener {
		void onDismiss();
	}
}
