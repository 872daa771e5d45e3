/*
 * Base activity with static update helpers. appUpdate is the automatic check, and umengUpdate
 * takes a manual flag that decides whether "no update" is reported to the user.
 */
package net.torverex.android.library;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;

import net.torverex.android.singlezone.library.R;

/**
 * 页面基类。不设置内容视图，子类在 super.onCreate 之后自行 requestWindowFeature 和 setContentView。
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/** 自动检查更新，没有新版本时不提示 */
	public static void appUpdate(Activity activity) {
		umengUpdate(activity, false);
	}

	/** 检查更新；manual 为用户手动检查，没有新版本时提示 */
	public static void umengUpdate(Activity activity, boolean manual) {
		// A toast appears only when no update is found and the check is manual. For example,
		// manual=true with no new version shows no_update, while appUpdate passes false and so
		// never toasts.
		if (!UmengUpdateAgent.hasUpdate(activity) && manual) {
			Toast.makeText(activity, R.string.no_update, Toast.LENGTH_SHORT).show();
		}
	}
}
