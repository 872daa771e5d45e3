/*
 * Hosts a Google MapView whose MapControlView is driven through a GoogleTool, and manages shake
 * and phone-angle sensor listeners across the activity lifecycle. If Util.isAppDead reports true,
 * onCreate and onResume do no setup, so the view fields can stay null. onPause and onDestroy
 * null-check them for that reason. Whether the shake listener is released in onPause or in
 * onDestroy depends on MenuActivity.isShowMenu at that moment.
 */
package net.torverex.android.singlezone.library;

import android.os.Bundle;

import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.umeng.analytics.MobclickAgent;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.util.Util;
import net.torverex.android.singlezone.library.map.GoogleTool;
import net.torverex.android.singlezone.library.map.MapControlView;
import net.torverex.android.singlezone.library.service.ShakeEventListener;
import net.torverex.android.singlezone.library.service.ShakeListener;

public class GoogleActivity extends MapActivity {

	public static final String TAG = "GoogleActivity";

	public MapView mapView;

	public MapControlView mapControlView;
	private ShakeEventListener eventListener;// 感应器事件的监听
	private ShakeListener shakeListener;

	private GoogleTool googleTool;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!Util.isAppDead(this)) {
			setContentView(R.layout.map_google);
			findView();
			init();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		/**
		 * 应用已失效时不再执行更新和初始化
		 */
		if (!Util.isAppDead(this)) {
			// Update checks and analytics resume tracking run on every resume, not only on the
			// first start.
			BaseActivity.appUpdate(this);

			MobclickAgent.onResume(this);
			/**
			 * 注册甩动手机监听
			 */
			if (eventListener != null) {
				eventListener.unregisterSensorListener();
			}
			eventListener = new ShakeEventListener(this);
			// A new listener pair is made on every resume, replacing the one that onPause leaves
			// registered while MenuActivity.isShowMenu is false; onDestroy releases the last.
			shakeListener = new ShakeListener(this);
			eventListener.setOnShakeListener(shakeListener);

			mapControlView.registerPhoneAngleListener();

			googleTool.onResume();
		}
	}

	private void findView() {
		mapView = (MapView) findViewById(R.id.mapview);
		mapControlView = (MapControlView) findViewById(R.id.mapControlView);

		// GoogleTool wraps the MapView and becomes the map interface the control view calls into,
		// so it must exist before init and onResume use it.
		googleTool = new GoogleTool(this, mapView);
		mapControlView.setMapInterface(googleTool);
	}

	private void init() {
		googleTool.initOverlay();
	}

	/**
	 * MapActivity requires this method; false reports that no route is shown on the map.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		// The shake listener is unregistered on pause only while the menu is showing. Otherwise it
		// keeps listening until the next resume replaces it or onDestroy releases it.
		if (MenuActivity.isShowMenu) {
			if (eventListener != null) {
				eventListener.unregisterSensorListener();
			}
		}

		if (mapControlView != null) {
			mapControlView.unregisterPhoneAngleListener();
		}

		if (googleTool != null) {
			googleTool.onPause();
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// This is the complement of onPause's test: with the menu hidden, the listener left
		// registered on pause is released here.
		if (!MenuActivity.isShowMenu) {
			if (eventListener != null) {
				eventListener.unregisterSensorListener();
			}
		}

		if (mapControlView != null) {
			mapControlView.unregisterPhoneAngleListener();
		}

		super.onDestroy();
	}
}
