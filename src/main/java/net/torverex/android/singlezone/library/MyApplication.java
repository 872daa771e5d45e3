/*
 * Starts process-wide pieces once: ProjectConfig is initialised from this context, the native
 * vsapi library is started with a directory under external files, the bundled zone.json asset and
 * a string resource, and then the background service is launched.
 */
package net.torverex.android.singlezone.library;

import android.app.Application;
import android.content.Intent;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiPoi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.torverex.android.library.service.service;
import net.torverex.android.library.util.ProjectConfig;

/**
 * 全局变量application
 */
public class MyApplication extends Application {

	/**
	 * Static, so these lists live for the whole process rather than one activity.
	 */
	public static List<vsapiPoi> lstPois = new ArrayList<vsapiPoi>();

	public static List<vsapiPoi> commentaryVsapiPois = new ArrayList<vsapiPoi>();
	
	public static LinkedList<vsapiPoi> messageQueue = new LinkedList<vsapiPoi>();

	@Override
	public void onCreate() {
		super.onCreate();
		ProjectConfig.init(this);
		try {
			vsapi.start(getExternalFilesDir(null) + "/vsapi", getAssets().open("zone.json"), getString(R.string.vsapi));
		} catch (IOException e) {
			// A failure to open the asset is only logged, and the service below still starts.
			e.printStackTrace();
		}
		startService(new Intent(this, service.class));
	}
}
