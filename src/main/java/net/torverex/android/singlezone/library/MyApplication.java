package net.torverex.android.singlezone.library;

import android.app.Application;

import com.fenmeto.jni.vsapiPoi;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 全局变量application
 */
public class MyApplication extends Application {

	/**
	 * Static lists live for the whole process and are shared by every activity, not per screen.
	 */
	public static List<vsapiPoi> lstPois = new ArrayList<vsapiPoi>();

	public static List<vsapiPoi> commentaryVsapiPois = new ArrayList<vsapiPoi>();
	
	public static LinkedList<vsapiPoi> messageQueue = new LinkedList<vsapiPoi>();
}
