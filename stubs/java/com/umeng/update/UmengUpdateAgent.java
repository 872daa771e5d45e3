package com.umeng.update;

import android.content.Context;

/**
 * Stand-in for the Umeng update service (UmengUpdateAgent of Umeng's update SDK): there is no
 * update server here, so every check answers that no newer version of the app exists.
 */
public class UmengUpdateAgent {

	/** 询问更新服务是否有新版本 */
	public static boolean hasUpdate(Context context) {
		return false;
	}
}
