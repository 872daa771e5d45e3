/*
 * Package helpers: check whether an app is installed, launch it, or hand an APK file to the system
 * installer.
 */
package net.torverex.android.library.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

public class AppUtils {

	/**
	 * 是否已安装该包名的应用
	 */
	public static boolean isInstalledApp(Context context, String packageName) {
		// A null or empty name is treated as not installed without asking the package manager.
		if (packageName == null || packageName.length() == 0) {
			return false;
		}
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 打开已安装的应用
	 */
	public static void startApp(Context context, String packageName) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		// A null intent means the package isn't installed or has no launcher activity, so nothing
		// starts.
		if (intent == null) {
			return;
		}
		// NEW_TASK is required when the context is not an Activity, for example an application
		// context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 安装下载好的apk文件
	 */
	public static void installApp(Context context, String apkPath) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(apkPath)), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
}
