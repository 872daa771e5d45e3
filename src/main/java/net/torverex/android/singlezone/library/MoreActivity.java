/*
 * Settings page whose four rows open the about screen or the feedback SDK, run an update check, or
 * show an exit dialog. Touches go first to an EventMotionWorkData, which may consume them. Exit
 * stops the service class and vsapi and ends the process within MSG_VSAPI_STOP_MAX_TIME.
 */
package net.torverex.android.singlezone.library;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.umeng.fb.NotificationType;
import com.umeng.fb.UMFeedbackService;

import net.torverex.android.library.AboutActivity;
import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.service.service;
import net.torverex.android.singlezone.library.widget.CustomDialog;

public class MoreActivity extends BaseActivity implements View.OnClickListener {

	/*-----Const-Area-----*/
	private static final int MSG_EXIT_APP = 1000;
	private static final int MSG_VSAPI_STOP_MAX_TIME = 3 * 1000;

	/*-----Private-Area----*/
	private View about, feedback, renew, exit;
	private CustomDialog customDialog;
	private boolean isExiting;
	private IEventMotionData eventMotionWorkData;
	
	/**
	 * MSG_EXIT_APP finishes the activity and ends the process; the stop thread clears a pending
	 * copy before posting its own.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_EXIT_APP:
				MoreActivity.this.finish();
				System.exit(0);
				break;
			}
		}
	};


	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The event reaches the activity's normal dispatch only when motionListener returns false.
		return eventMotionWorkData.motionListener(event) ? true : super.dispatchTouchEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UMFeedbackService.enableNewReplyNotification(this,NotificationType.AlertDialog); 
		setContentView(R.layout.activity_more);
		eventMotionWorkData = new EventMotionWorkData(this);
		about = findViewById(R.id.lay_about);
		feedback = findViewById(R.id.lay_feedback);
		renew = findViewById(R.id.lay_renew);
		exit = findViewById(R.id.lay_exit);
		about.setOnClickListener(this);
		feedback.setOnClickListener(this);
		renew.setOnClickListener(this);
		exit.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		Intent intent = null;

		// Only the about row sets intent; the other rows act directly, so the shared startActivity
		// below runs for that row alone.
		if (id == R.id.lay_feedback) {
			UMFeedbackService.setGoBackButtonVisible();
			UMFeedbackService.openUmengFeedbackSDK(this);
		} 
		else if (id == R.id.lay_about) {
			intent = new Intent(this, AboutActivity.class);
		} 
		else if (id == R.id.lay_renew) {

			Toast.makeText(this, "正在检查更新...", Toast.LENGTH_SHORT).show();
			// When this page is embedded as MenuActivity's page, getParent() is that activity
			// group, and the update check is given it.
			umengUpdate(getParent(), true);
		} 
		else if (id == R.id.lay_exit) {
			showExitDialog();
		}
		if(intent!=null){
			startActivity(intent);
			overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
		}
	}
	
	public void showExitDialog() {
		customDialog = new CustomDialog(this, R.style.CustomDialog);
		customDialog.setMessage(R.string.ExitDlgMessage);
		customDialog.setLeftButtonText(R.string.ExitDlgNegativeBtnText);
		customDialog.setLeftButtonListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(!isExiting)
				customDialog.dismiss();
			}
		});

		customDialog.setRightButtonText(R.string.ExitDlgPositiveBtnText);
		customDialog.setRightButtonListener(new View.OnClickListener() {

			public void onClick(View v) {
				// isExiting makes a second tap do nothing and keeps the left button from
				// dismissing. When vsapi.stop() returns, its thread removes the delayed fallback
				// and posts an immediate exit. If the call takes longer than 3000 ms, the fallback
				// ends the process first.
				if (isExiting)
					return;
				isExiting = true;
				customDialog.setMessage(R.string.ExitDlgExitingMessage);
				Runnable run = new Runnable() {
					
					public void run() {
							vsapi.stop();
							handler.removeMessages(MSG_EXIT_APP);
							handler.sendEmptyMessage(MSG_EXIT_APP);
					}
				};
				new Thread(run).start();
				service.isstop = true;
				Intent intent = new Intent(MoreActivity.this, service.class);
				MoreActivity.this.stopService(intent);
				handler.sendEmptyMessageDelayed(MSG_EXIT_APP, MSG_VSAPI_STOP_MAX_TIME);
			}
		});

		customDialog.show();
	}

}
