/*
 * Starts commentary on the nearest point of interest when a location broadcast arrives. onCreate
 * loads the package names in R.array.no_commentary_vsapipoi and registers a receiver for
 * service.ACTION_NAME, and onDestroy unregisters it. A broadcast does nothing once lstPois is
 * empty. Otherwise it branches on whether the app is in the foreground. In the background it goes
 * on unless the top package is on that list or the static activity is null or reported dead; in
 * the foreground it goes on only while the menu is hidden and the static autoCommentary flag is
 * set. Both paths hand the nearest POI and service.myLocation to commentary, which applies the
 * already-played and distance checks.
 */
package net.torverex.android.singlezone.library.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.fenmeto.jni.vsapiPoi;

import net.torverex.android.library.entity.MyLocation;
import net.torverex.android.library.service.service;
import net.torverex.android.library.util.Util;
import net.torverex.android.singlezone.library.MenuActivity;
import net.torverex.android.singlezone.library.MyApplication;
import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.map.MapTool;
import net.torverex.android.singlezone.library.tas.TasDialog;
import net.torverex.android.singlezone.library.util.ActivityUtil;
import net.torverex.android.singlezone.library.util.CommentaryUtils;

/**
 * 收到位置变化通知时,对最近的景点进行自动解说
 */
public class AutoCommentaryServices extends Service {
    private static final String TAG = "AutoCommentaryServices";
    private AutoCommentaryLocationReceiver receiver;
    /**
     * Inclusive radius used by commentary(), in metres.
     */
    private static final double DISTANCE = 20;
    /**
     * Public and static, so other classes set it; this class only reads it, and background
     * commentary needs it non-null.
     */
    public static Activity activity=null;
    /**
     * Foreground switch read on every broadcast; nothing in this class writes it.
     */
    public static boolean autoCommentary =false;
    /**
     * Packages that block background commentary while on top, matched by exact string equality.
     */
    private String[] noCommentaryPackages = null;
    
    private CommentaryUtils commentaryUtils=null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "AutoCommentaryServices已启动....");
        commentaryUtils=CommentaryUtils.getInstance();
        receiver = new AutoCommentaryLocationReceiver();
        this.noCommentaryPackages = this.getResources().getStringArray(R.array.no_commentary_vsapipoi);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(service.ACTION_NAME);
        registerReceiver(receiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Adds nothing to the default start handling; all set-up happens in onCreate.
     */
    public void onStart(Intent intent, int startId) {

        super.onStart(intent, startId);
    }

    class AutoCommentaryLocationReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "收到通知，位置发生变化...");
            // Narrated POIs leave lstPois, so an empty list means every POI has been narrated.
            if (MyApplication.lstPois.size() > 0) {
                ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                String packageName = AutoCommentaryServices.this.getPackageName();
                if (!ActivityUtil.isAppOnForeground(am, packageName)) { // 程序后台运行
                    
                    Log.i(TAG,"程序运行在后台....");
                    
                    // Starts true and is cleared by the first list entry equal to the top package,
                    // where the loop stops.
                    boolean needCommentary=true;
                    String topActivitypackageName=ActivityUtil.getPackageName(getApplication());
                    for(String packagename:noCommentaryPackages){
                        if(packagename.equals(topActivitypackageName)){
                            needCommentary=false;
                            break;
                        }
                    }
                    
                    Log.i(TAG,"topActivitypackageName"+topActivitypackageName+",Activity="+activity);
                    if(needCommentary){
                        // When the stored activity is null or Util.isAppDead reports it, only a
                        // log line is written.
                        if(activity!=null&&!Util.isAppDead(activity)){
                            MyLocation location = service.myLocation;
                            // 获取最近的POI
                            vsapiPoi tmpPoi = MapTool.getNearestPoi(MyApplication.lstPois);
                            if (null != tmpPoi) {
                                // true tells commentaryPoi the app is running in the background.
                                commentary(tmpPoi, location, true);
                            }
                        }else{
                            Log.i(TAG,"Kill.....");
                        }
                    }else{
                        Log.i(TAG,"在使用不需要弹出解说框的应用...");
                    }
                    
                } else {
                    Log.i(TAG, "程序运行在前台...");
                    // While the menu page is shown no foreground commentary happens, whatever
                    // autoCommentary says.
                    if (!MenuActivity.isShowMenu) {
                        if (autoCommentary) {
                            Log.i(TAG, "需要自动解说(自动解说已开启)");
                            
                            MyLocation location = service.myLocation;
                            // 获取最近的POI
                            vsapiPoi tmpPoi = MapTool.getNearestPoi(MyApplication.lstPois);
                            if (null != tmpPoi) {
                                // false marks commentary started with the app in the foreground.
                                commentary(tmpPoi, location, false);
                            }
                            
                        } else {
                            Log.i(TAG, "不需要自动解说(自动解说未开启)");
                        }
                    } else {
                        Log.i(TAG, "显示菜单页");
                    }
                }
            } else {
                Log.i(TAG, "所以景點已解說完....");
            }
        }
    }

    /**
     * Narrates only a POI absent from MyApplication.commentaryVsapiPois and no more than DISTANCE
     * from location, logging each check that fails; location's coordinates are read directly, so
     * it must be non-null.
     */
    public void commentary(vsapiPoi tmpPoi, MyLocation location, boolean isRunningBackground) {
        // 判断是否已经播放过
        if (!MyApplication.commentaryVsapiPois.contains(tmpPoi)) {
            Log.i(TAG,"进行解说...");
            // 判断是否需要解说
            double distance = MapTool.getPoiDistance(tmpPoi, location.getLatitude(), location.getLongitude());
            // For example, 20.0 narrates and 20.1 is logged as too far.
            if (distance <= DISTANCE) {
                commentaryUtils.commentaryPoi(getApplication(),tmpPoi, TasDialog.POI_SRC_TYPE_SERVICE, true, isRunningBackground);
            } else {
               Log.i(TAG,"当前位置与景点之间的距离太远...");
            }
        } else {
            Log.i(TAG, tmpPoi.sName+"已解说过...");
        }
    }

    @Override
    public void onDestroy() {
        // Pairs with registerReceiver in onCreate; the check skips unregistering when no receiver
        // was created.
        if (receiver != null){
            unregisterReceiver(receiver);
        }
        super.onDestroy();
    }

}
