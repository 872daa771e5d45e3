/*
 * Fills the site card's name and picture from a local image file, falling back to a built-in
 * placeholder with a comment line when there is no URL or path. showPic loads a cached file at
 * once or starts a download on the thread pool, whose callbacks advance the progress view and post
 * messages through the handler. show() then decodes the file. imgFileName is shared by showPic,
 * the download task and show(), so showPic sets it before the other two read it.
 */
package net.torverex.android.singlezone.library.tas.tasdialog;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.util.http.client.EasyHttpClient;
import com.android.util.http.client.OnDownloadingFileListener;
import com.android.util.thread.EasyRunnable;
import com.android.util.thread.EasyThreadPool;

import java.io.File;

import net.torverex.android.library.util.FileUtils;
import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.tas.TasDialog;
import net.torverex.android.singlezone.library.widget.CustomProgressView;

/**
 * Shows a site's name and picture. A missing picture is downloaded to a local path with progress
 * shown, then MSG_SHOW_PIC is posted; a short download posts MSG_NETWORK_ERROR first.
 */
public class SitePicView implements OnDownloadingFileListener  {
	private ImageView sitePicView = null;
	private TextView siteNameView;
	private CustomProgressView dlImgProgress = null;
	private View picComment = null;
	private EasyThreadPool threadPool = null;	//线程池;
	private TasDialog.LocalHandler mHandler = null;
	/**
	 * Local path for the current image; null when there is none, and then show() only hides the
	 * progress view.
	 */
	private String imgFileName = null;
	private String imgUrl = null;
	private TasDialog tasDialog = null;
	
	public SitePicView(TasDialog tasDialog) {
		this.tasDialog = tasDialog;
		picComment = tasDialog.findViewById(R.id.tv_image_comment);
		sitePicView = (ImageView)tasDialog.findViewById(R.id.iv_site_placard);
		siteNameView = (TextView)tasDialog.findViewById(R.id.tv_zone_name);
		dlImgProgress = (CustomProgressView)tasDialog.findViewById(R.id.progress);
		dlImgProgress.setBackgroundColor(Color.WHITE);
		dlImgProgress.setMaskImage(R.drawable.load_foreground);
		dlImgProgress.setMax(100);
		dlImgProgress.setVisibility(View.GONE);
		picComment.setVisibility(View.GONE);
		// Scales a 452 by 210 base size by the dialog's rateX and rateY, so a rateX of 1.5 gives a
		// width of 678.
		int cx = (int)(452 * tasDialog.rateX);
		int cy = (int)(210 * tasDialog.rateY);
		sitePicView.getLayoutParams().width = cx;
		sitePicView.getLayoutParams().height = cy;
	}
	
	/**
	 * Clears the path and image, so a show() after a download that started earlier leaves the view
	 * empty.
	 */
	public void release() {
		imgFileName = null;
		dlImgProgress.setVisibility(View.GONE);
		picComment.setVisibility(View.GONE);
		sitePicView.setImageBitmap(null);
	}
	
	public void setHandler(TasDialog.LocalHandler handler) {
		this.mHandler = handler;
	}
	public void setThreadPool(EasyThreadPool threadPool) {
		this.threadPool = threadPool;
	}
	
	@Override
	public boolean onDownloadingFile(String url, long fileLen, long fileWrote) {
		
		if (tasDialog.isRunning() == false) {
			return false;
		}
		
		// Maps bytes written onto the 0..100 view: 300 of 1200 bytes gives 0.25 and progress 25.
		float percent = fileWrote / (float)fileLen;
		int pos = (int) (dlImgProgress.getMax() * percent);
		dlImgProgress.setProgress(pos);
		
		return true;
	}

	@Override
	public void onFinishingDownloadingFile(String url, String path,
			long fileLen, long fileWrote) {
		if (tasDialog.isRunning() == false) {
			return;
		}

		// A short download posts MSG_NETWORK_ERROR and then still falls through to post MSG_SHOW_PIC,
		// so the handler receives both.
		if ( fileWrote != fileLen ) {//下载失败
			Message msg = mHandler.obtainMessage();
			msg.what = TasDialog.MSG_NETWORK_ERROR;
			Bundle data = new Bundle();
			data.putFloat("progress_i", 1);
			msg.setData(data);
			msg.sendToTarget();
		}

		// The progress view is filled before the message is posted.
		dlImgProgress.setProgress(dlImgProgress.getMax());
		Message msg = mHandler.obtainMessage();
		msg.what = TasDialog.MSG_SHOW_PIC;
		msg.sendToTarget();
	}
	
	
	/**
	 * Decodes the file only if it exists; otherwise the current image stays.
	 */
	public void show() {
		dlImgProgress.setVisibility(View.GONE);
		if(imgFileName != null) {
    		File file = new File(imgFileName);
    		if (file.exists()) {
    			sitePicView.setImageBitmap(BitmapFactory.decodeFile(imgFileName));//加载进来
    			
    		}
    	}
	}
	
	/**
	 * Shows an empty progress view without starting a download.
	 */
	public void showWait() {
		dlImgProgress.setVisibility(View.VISIBLE);
		dlImgProgress.setMax(100);
		dlImgProgress.setProgress(0);
	}
	
	/**
	 * Downloads to imgFileName as it is at call time, so showPic sets the path before calling
	 * this.
	 */
	public void downLoadImg(String imgUrl) {
		dlImgProgress.setVisibility(View.VISIBLE);
		dlImgProgress.setMax(100);
		dlImgProgress.setProgress(0);
		EasyRunnable run = new EasyRunnable(imgUrl, imgFileName, this){
			@Override
			protected void runBody(Object... params) {
				String t_url = (String)params[0];
				String t_path = (String)params[1];
				EasyHttpClient client = new EasyHttpClient();
				client.setMethod(EasyHttpClient.Method.get);
				client.setUrl(t_url);
				client.setTargetPath(t_path);
				client.setOnWrittingFileListener((OnDownloadingFileListener)params[2]);
				client.execute();
			}
		};
		threadPool.execute(run);
	}
	
	public void showPic(String name, String imgUrl) {
		siteNameView.setText(name);
		
		dlImgProgress.setVisibility(View.GONE);
		// A null URL shows the placeholder and comment; an empty resolved path does the same and
		// nulls imgFileName so show() skips it.
		if (imgUrl == null) {
			picComment.setVisibility(View.VISIBLE);
			sitePicView.setImageResource(R.drawable.p2_daoyuxiaoguotu);
		} else {
			imgFileName = FileUtils.getFilePath(imgUrl, FileUtils.FileType.IMAGE);
			if(TextUtils.isEmpty(imgFileName)) {
				imgFileName = null;
				picComment.setVisibility(View.VISIBLE);
				sitePicView.setImageResource(R.drawable.p2_daoyuxiaoguotu);
			} else {

				this.imgUrl = imgUrl;
				File file = new File(imgFileName);
	    		// A cached file is decoded at once; otherwise the picture appears only after the
	    		// download finishes and MSG_SHOW_PIC is posted.
	    		if (file.exists()) {
	    			picComment.setVisibility(View.GONE);
	    			sitePicView.setImageBitmap(BitmapFactory.decodeFile(imgFileName));//加载进来
	    			
	    		} else {
	    			downLoadImg(imgUrl);
	    		}

			}
		}
	}
	
}
