/*
 * Shows a map screen. onCreate inflates the map layout, wraps the MapView in an AmapTool and gives
 * that tool to the MapControlView as its map interface, then sets up overlays. Each resume
 * rebuilds the shake listener, registers the phone-angle listener and forwards resume to the tool.
 * Pause and destroy undo this.
 */
package net.torverex.android.singlezone.library;

import android.os.Bundle;

import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapView;
import com.umeng.analytics.MobclickAgent;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.util.Util;
import net.torverex.android.singlezone.library.map.MapControlView;
import net.torverex.android.singlezone.library.map.amap.AmapTool;
import net.torverex.android.singlezone.library.service.ShakeEventListener;
import net.torverex.android.singlezone.library.service.ShakeListener;

public class AmapActivity extends MapActivity {

	public static final String TAG = "AmapActivity";

	public MapView mapView;
	public MapControlView mapControlView;

	private AmapTool amapTool;

	private ShakeEventListener eventListener;
	private ShakeListener shakeListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// skip setup when the app has been killed
		if (!Util.isAppDead(this)) {
			// Views and amapTool are set only on this path, so they stay null when the app is
			// dead.
			setContentView(R.layout.map_amap);

			findView();
			init();
		}
	}

	/**
	 * find view
	 */
	private void findView() {
		this.mapView = (MapView) findViewById(R.id.mapview);
		this.mapControlView = (MapControlView) findViewById(R.id.mapControlView);
		// AmapTool needs the found MapView, and setMapInterface needs the tool, so this order
		// matters.
		this.amapTool = new AmapTool(this, mapView);

		this.mapControlView.setMapInterface(amapTool);
	}
	
	private void init() {
		amapTool.initOverlay();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (Util.isAppDead(this)) {
			return;
		}

		BaseActivity.appUpdate(this);
		MobclickAgent.onResume(this);

		// A fresh listener pair is built on every resume; the one left registered by onPause goes.
		if (eventListener != null) {
			eventListener.unregisterSensorListener();
		}
		eventListener = new ShakeEventListener(this);
		shakeListener = new ShakeListener(this);
		eventListener.setOnShakeListener(shakeListener);
		mapControlView.registerPhoneAngleListener();

		amapTool.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		// Releases the shake sensor only while MenuActivity.isShowMenu is true; otherwise the
		// next onResume or onDestroy releases it, so this flag decides which callback unregisters.
		if (MenuActivity.isShowMenu == true && null != eventListener) {
			eventListener.unregisterSensorListener();
		}
		// Null checks cover an onCreate that skipped findView, which leaves these fields unset.
		if (mapControlView != null) {
			mapControlView.unregisterPhoneAngleListener();
		}
		
		if (amapTool != null) {
			amapTool.onPause();
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// This is the reverse of onPause: it unregisters only when isShowMenu is false, so if the
		// flag is unchanged, one of the two releases the sensor.
		if (MenuActivity.isShowMenu == false && null != eventListener) {
			eventListener.unregisterSensorListener();
		}
		if (mapControlView != null) {
			mapControlView.unregisterPhoneAngleListener();
		}
		super.onDestroy();
	}

	

}
