/*
 * Keeps one MediaPlayer for a site's audio file and drives it from button clicks, seek-bar drags
 * and handler ticks. playMusic resolves the local path and either marks the file as present or
 * starts a download on the thread pool. The download callbacks move the progress bar and post the
 * start or error message. The flags bDownloading, bDownloaded, bPrepared and bPlayCompleted record
 * where the file and player stand, and release() resets all of them.
 */
package net.torverex.android.singlezone.library.tas.tasdialog;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.util.http.client.EasyHttpClient;
import com.android.util.http.client.OnDownloadingFileListener;
import com.android.util.thread.EasyRunnable;
import com.android.util.thread.EasyThreadPool;

import java.io.File;
import java.io.FileInputStream;

import net.torverex.android.library.util.FileUtils;
import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.tas.TasDialog;

/**
 * Downloads a site's audio to a local path and plays it. UI updates go through handler messages:
 * MSG_MOVE_MUSIC_PLAY_SEEKBAR for a seek bar tick, MSG_MUSIC_START when downloaded,
 * MSG_PLAY_MUSIC_COMPLETE when playback completes, MSG_NETWORK_ERROR when the download falls
 * short. setHandler and setThreadPool must be called before any download or playback.
 */
public class SiteMusicView implements OnDownloadingFileListener {
	
	private TextView timeTextView;
	private ProgressBar dlMusicProgress = null;
	private ImageView playBtn = null;
	private TextView tipTextView;
	private SeekBar seekBar;
	private View playBar = null;
	private MediaPlayer mPlayer = null;
	/**
	 * True only after prepare() succeeded on the current player; cleared whenever the player is
	 * stopped for good or released.
	 */
	private boolean bPrepared = false;
	/**
	 * Set by the completion listener so moveSeekBar stops reading the player's position; cleared
	 * each time playback starts again.
	 */
	private boolean bPlayCompleted = false;
	private String musicFileName = null;
	/**
	 * Left, top, right and bottom of tipTextView as first laid out, captured once while tipL[0] is
	 * 0 and the view is visible; moveTipView shifts from these rather than from the current
	 * position, so offsets do not add up.
	 */
	private int tipL[] = new int[4];
	private String musicUrl = null;
	private TasDialog tasDialog = null;
	private EasyThreadPool threadPool;
	private TasDialog.LocalHandler mHandler;
	private boolean bDownloaded = false;
	/**
	 * Read by clicks and cleared by the download callback, which is reached from the thread pool
	 * task.
	 */
	private volatile boolean bDownloading = false;
	
	public SiteMusicView(TasDialog tasDialog) {
		playBar = tasDialog.findViewById(R.id.player_bar); //找到play_bar;
		timeTextView = (TextView)tasDialog.findViewById(R.id.timeTextView);
		tipTextView = (TextView)tasDialog.findViewById(R.id.tipTextView);
		seekBar = (SeekBar)tasDialog.findViewById(R.id.seekBar);
		// seekbarChangeListener is a field initializer, so it is already assigned when the
		// constructor body runs.
		seekBar.setOnSeekBarChangeListener(seekbarChangeListener);
		
		this.tasDialog = tasDialog;
		playBtn = (ImageView)tasDialog.findViewById(R.id.btn_play);
		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A click downloads when the file is not local yet, builds and starts a player
				// when there is none, and otherwise toggles pause and play on a prepared player;
				// an unprepared player ignores the click.
				if (!bDownloaded) {
					downLoadMusic(musicUrl);
				} else if(mPlayer == null) {				
					start();
				} else if(bPrepared) {
					if (mPlayer.isPlaying()) {
						mPlayer.pause();
						playBtn.setImageResource(R.drawable.music_btn_play);
					} else {
						bPlayCompleted = false;
						mPlayer.start();

						// Resuming restarts the once-a-second tick chain, which moveSeekBar ends
						// when the player is not playing.
						Message msg = mHandler.obtainMessage();
						msg.what = TasDialog.MSG_MOVE_MUSIC_PLAY_SEEKBAR;
						msg.sendToTarget();
						
						playBtn.setImageResource(R.drawable.btn_pause);
					}
				}
			}
		});
		
		dlMusicProgress = (ProgressBar)tasDialog.findViewById(R.id.progressBar);
		dlMusicProgress.setVisibility(View.GONE);
		dlMusicProgress.setMax(100);		
	}
	
	public void setHandler(TasDialog.LocalHandler handler) {
		this.mHandler = handler;
	}
	
	public void setThreadPool(EasyThreadPool threadPool) {
		this.threadPool = threadPool;
	}

	/**
	 * Stops and releases the player before dropping it. The file path is cleared, so playMusic
	 * must run again before start() can build a player.
	 */
	public void release() {
		bPrepared = false;
		bPlayCompleted = false;
		musicFileName = null;
		bDownloaded = false;
		bDownloading = false;
		musicFileName = null;	
		timeTextView.setVisibility(View.INVISIBLE);
		tipTextView.setVisibility(View.INVISIBLE);
		seekBar.setVisibility(View.INVISIBLE);	
		playBar.setVisibility(View.GONE);	
		if (mPlayer != null) {
			mPlayer.stop();
			mPlayer.release();
			bPrepared = false;
			mPlayer = null;
		}	
	}
	

	@Override
	public boolean onDownloadingFile(String url, long fileLen, long fileWrote) {
		// Maps bytes written onto the 0..100 bar: 512 of 2048 bytes gives 0.25 and progress 25.
		// Returns false without touching the views once the dialog is no longer running.
		if (tasDialog.isRunning() == false) {
			return false;
		}
		
		float percent = fileWrote / (float)fileLen;
		int pos = (int) (dlMusicProgress.getMax() * percent);
		dlMusicProgress.setProgress(pos);
		
		return true;
	}

	@Override
	public void onFinishingDownloadingFile(String url, String path,
			long fileLen, long fileWrote) {
		bDownloading = false;
		if (tasDialog.isRunning() == false) {
			return;
		}
		
		// The bar is filled whether or not the whole file arrived.
		dlMusicProgress.setProgress(dlMusicProgress.getMax());
		// On a short file bDownloaded stays false, so the next click downloads again.
		if ( fileWrote != fileLen ) {//下载失败
			Message msg = mHandler.obtainMessage();
			msg.what = TasDialog.MSG_NETWORK_ERROR;
			Bundle data = new Bundle();
			data.putFloat("progress_i", 1);
			msg.setData(data);
			msg.sendToTarget();
		} else {
			bDownloaded = true;
			Message msg = mHandler.obtainMessage();
			msg.what = TasDialog.MSG_MUSIC_START;
			msg.sendToTarget();
		}
	}
	
	public MediaPlayer getMediaPlayer() {
		return mPlayer;
	}
	
	public boolean isPlaying() {
		return mPlayer != null ? mPlayer.isPlaying() : false;
	}
	
	/**
	 * Schedules one tick a second later so the seek bar shows the paused position; that tick does
	 * not reschedule because the player is no longer playing.
	 */
	public void pause() {
		if (mPlayer != null) {
			mPlayer.pause();
			playBtn.setImageResource(R.drawable.music_btn_play);
			Message msg = mHandler.obtainMessage();
			msg.what = TasDialog.MSG_MOVE_MUSIC_PLAY_SEEKBAR;
			mHandler.sendMessageDelayed(msg, 1000);
		}
	}
	
	public void stop() {
		if (mPlayer != null) {
			mPlayer.stop();
			// A stopped player cannot start again, so the next start() builds a fresh one.
			mPlayer.release();
			mPlayer = null;
			bPrepared = false;
			playBtn.setImageResource(R.drawable.music_btn_play);
			Message msg = mHandler.obtainMessage();
			msg.what = TasDialog.MSG_MOVE_MUSIC_PLAY_SEEKBAR;
			mHandler.sendMessageDelayed(msg, 1000);
		}
	}
	
	/**
	 * Resumes a prepared, paused player; with no player it builds one from musicFileName, but only
	 * if that file exists; with neither, it does nothing.
	 */
	public void start() {
		bPlayCompleted = false;

		if(mPlayer!=null) {				
			if (bPrepared && mPlayer.isPlaying() == false) {
				mPlayer.start();
			}
		} else if(musicFileName != null) {

			File file = new File(musicFileName);
			if (file.exists() == false) {
				return;
			} else {
				dlMusicProgress.setVisibility(View.GONE);
				playBar.setVisibility(View.VISIBLE);
				// Capture the tip's original bounds before playback starts moving it.
				if (tipL[0] == 0 && tipTextView.getVisibility() == View.VISIBLE) {
					tipL[0] = tipTextView.getLeft();
					tipL[1] = tipTextView.getTop();
					tipL[2] = tipTextView.getRight();
					tipL[3] = tipTextView.getBottom();
				}
				mPlayer = new MediaPlayer();
				mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						bPlayCompleted = true;
						playBtn.setImageResource(R.drawable.music_btn_play);
						Message msg = mHandler.obtainMessage();
						msg.what = TasDialog.MSG_PLAY_MUSIC_COMPLETE;
						msg.sendToTarget();
					}
				});
				try {
					// The player takes the file descriptor during setDataSource, so the stream can
					// be closed before the synchronous prepare().
					try (FileInputStream in = new FileInputStream(file)) {
						mPlayer.setDataSource(in.getFD());
					}
					mPlayer.prepare();
					bPrepared = true;
				} catch (Exception e) {
					// A file that cannot be played is deleted and bDownloaded cleared, so the next
					// click downloads it again.
					file.delete();
					bDownloaded = false;
					Toast.makeText(tasDialog.getContext(), "", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
				// A failed prepare leaves mPlayer null, so later clicks take the no-player path.
				if (bPrepared == false) {
					mPlayer.release();
					mPlayer = null;
				} else {
					timeTextView.setVisibility(View.VISIBLE);	
					tipTextView.setVisibility(View.VISIBLE);
					seekBar.setVisibility(View.VISIBLE);
					// Duration in milliseconds split into minutes and seconds: 185000 gives 3 and
					// 5, shown as 03:05.
					int m = mPlayer.getDuration() / (60000);
					int s = (mPlayer.getDuration() % 60000) / (1000);
					timeTextView.setText(String.format("%02d:%02d",m, s));
					
					mPlayer.start();
					playBtn.setImageResource(R.drawable.btn_pause);
					Message msg = mHandler.obtainMessage();
					msg.what = TasDialog.MSG_MOVE_MUSIC_PLAY_SEEKBAR;
					msg.sendToTarget();
				}
				
			}
		}
	}
	
	public void downLoadMusic(final String musicUrl) {
		// One download at a time: a second tap while it runs would write the same file again.
		if (bDownloading) {
			return;
		}
		bDownloading = true;
		dlMusicProgress.setVisibility(View.VISIBLE);
		dlMusicProgress.setMax(100);
		dlMusicProgress.setProgress(0);
		// The URL, musicFileName as it is at this moment, and this listener come back as
		// params[0], params[1] and params[2] in runBody, in that order.
		EasyRunnable run = new EasyRunnable(musicUrl, musicFileName, this){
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
	
	/**
	 * An empty URL, or one for which FileUtils gives an empty path, only hides the play bar.
	 */
	public void playMusic(String musicUrl, boolean bAutoPlay) {
		if (TextUtils.isEmpty(musicUrl)) {
			playBar.setVisibility(View.GONE);
		} else {
			musicFileName = FileUtils.getFilePath(musicUrl, FileUtils.FileType.AUDIO);
			if(TextUtils.isEmpty(musicFileName)) {
				playBar.setVisibility(View.GONE);
			} else {
				this.musicUrl = musicUrl;
				playBtn.setImageResource(R.drawable.music_btn_play);
				playBar.setVisibility(View.VISIBLE);
				File file = new File(musicFileName);
				// A cached file posts MSG_MUSIC_START as if it had just been downloaded. Without
				// autoplay, nothing happens until the button is clicked.
				if (file.exists()) {
					bDownloaded = true;
					if (bAutoPlay) {
						Message msg = mHandler.obtainMessage();
						msg.what = TasDialog.MSG_MUSIC_START;
						msg.sendToTarget();
					}
				} else {
					// Without autoplay nothing is fetched here; a later click starts the download
					// while bDownloaded is false.
					if (bAutoPlay == true) {
						downLoadMusic(musicUrl);
					}
				}
			}//end else
			
		}
	}
	
	/**
	 * Shows remaining time and slides the tip along the seek bar track: a 200000 ms track at 50000
	 * ms shows 02:30, and percent 0.25 on a 400 px track moves the tip 100 px right of its
	 * captured start. Needs a non-null mPlayer.
	 */
	private void moveTipView(float percent) {

		//计算剩多少时间
		int dt = mPlayer.getDuration() - mPlayer.getCurrentPosition();
		int m = dt / (60000);
		int s = (dt % 60000) / (1000);
		tipTextView.setText(String.format("%02d:%02d", m, s));
		//移动tipTextView;
		int trackWidth = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
		int pos = (int) (trackWidth * percent) ;
		if (tipL[0] == 0 && tipTextView.getVisibility() == View.VISIBLE) {
			tipL[0] = tipTextView.getLeft();
			tipL[1] = tipTextView.getTop();
			tipL[2] = tipTextView.getRight();
			tipL[3] = tipTextView.getBottom();
		}
		
		tipTextView.layout(tipL[0] + pos, tipL[1], tipL[2] + pos, tipL[3]);
	}
	
	private SeekBar.OnSeekBarChangeListener seekbarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only drags by the user on a prepared player seek; setProgress calls from moveSeekBar
			// return here.
			if (bPrepared == false || fromUser == false) {
				return;
			}
			float pro = seekBar.getProgress();
			float num = seekBar.getMax();
			float percent = pro / num;
			if(fromUser){
				if (percent <= 0) {
					mPlayer.seekTo(0);
				} else {
					// Progress 40 of 100 on a 200000 ms track seeks to 80000 ms.
					mPlayer.seekTo((int)(mPlayer.getDuration() * percent));
				}
				moveTipView(percent);
			}
		}
	};
	
	//当MediaPlayer播放的时候seekBar和TextView跟着它动起来
	public void moveSeekBar(boolean bComplete) {
		// On completion pins the bar and tip to the end without scheduling another tick.
		if (bComplete) {
			seekBar.setProgress(seekBar.getMax());
			moveTipView(1.0f);
			return;
		}

		// Each tick reschedules itself a second later only while playing, so a pause, a stop or
		// completion ends the chain.
		if (mPlayer != null && !bPlayCompleted) {
			float percent = mPlayer.getCurrentPosition() / (float) mPlayer.getDuration();
			int pos = (int)(seekBar.getMax() * percent);
			seekBar.setProgress(pos);
			moveTipView(percent);
			if (mPlayer.isPlaying()) {
				Message msg = mHandler.obtainMessage();
				msg.what = TasDialog.MSG_MOVE_MUSIC_PLAY_SEEKBAR;
				mHandler.sendMessageDelayed(msg, 1000);
			}
		}
	}
}
