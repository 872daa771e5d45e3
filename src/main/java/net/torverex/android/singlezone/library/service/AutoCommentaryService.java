/*
 * Listens for network location fixes and records the nearest point of interest once the device is
 * close to it. onCreate attaches the service as observer of a MyLocationListener, which is an
 * Observable, and registers that listener for network fixes at most every 10 seconds with no
 * distance floor. Each fix is stored in the service's location field. On the first fix, or one at
 * least 10 from the last notified fix, the listener picks the nearest POI in MyApplication.lstPois
 * and notifies. update then adds that POI to commentaryVsapiPois if it is new and within 20 of the
 * stored fix.
 */
package net.torverex.android.singlezone.library.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.fenmeto.jni.vsapiPoi;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import net.torverex.android.singlezone.library.MyApplication;
import net.torverex.android.singlezone.library.util.ArTool;

@SuppressLint("NewApi")
public class AutoCommentaryService extends Service implements Observer {
    private static final String TAG="AutoCommentaryService";
    private MyLocationListener loc_listener;
    /**
     * Filled only by update, which skips POIs already in the list; nothing in this class removes
     * entries.
     */
    private List<vsapiPoi> commentaryVsapiPois=new ArrayList();
    /**
     * Written by the listener just before it notifies, so update reads a fix no older than the one
     * that triggered it.
     */
    private Location location;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "AutocommentaryService启动");

        // 获取系统LocationManager服务
        LocationManager locManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        // 定义一个位置监听器       
        loc_listener = new MyLocationListener();
        loc_listener.addObserver(this);
        //四个参数： 1.提供器的类型    
        //2.位置事件通知的最小时间间隔    
        //3.位置事件通知的最小距离间隔 
        //4.监听位置变化的对象
        locManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, loc_listener);

    }

    /**
     * Removes the same listener instance that onCreate registered, so no fixes arrive after the
     * service is gone.
     */
    @Override
    public void onDestroy() {
        ((LocationManager) this.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(loc_listener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void update(Observable observable, Object data) {
        if(null!=data){
            // Notifications carry either null or the POI chosen by getNearestPoi, so the cast
            // holds.
            vsapiPoi vsapiPoi =(vsapiPoi) data;
            // Coordinates are divided by 1E06 only for display; the distance check below passes
            // the raw fields.
            Toast.makeText(this.getApplicationContext(), "景点的坐标为：[" + vsapiPoi.latitude / 1E06 + "," + vsapiPoi.longitude / 1E06 + "]", Toast.LENGTH_LONG).show();

            System.out.println("update 景点的名称为:" + "[" + vsapiPoi.sName+"]" + " 景点的坐标为：[" + vsapiPoi.latitude / 1E06 + "," + vsapiPoi.longitude / 1E06 + "]");
            if(!commentaryVsapiPois.contains(vsapiPoi)){
                double distance=ArTool.getDistance(location.getLatitude(),location.getLongitude(), vsapiPoi.latitude,vsapiPoi.longitude);
                // The bound is inclusive: a distance of 20 is recorded, 20.5 is logged as too far.
                if(distance<=20){//20米
                    commentaryVsapiPois.add(vsapiPoi);
                }else{
                    System.out.println("当前位置与景点相距太远...."+distance);
                }
            }
        }
    }

    // 实现位置监听器
    public class MyLocationListener extends Observable implements LocationListener {
        
        /**
         * Holds the fix of the last notification, not the last fix received.
         */
        private Location lastLocation;
        
        public MyLocationListener() {
            super();
       }
        // 位置发生改变后调用
        @Override
        public void onLocationChanged(Location location) {
            // 第一次初始化的时候设置
            AutoCommentaryService.this.location=location;
            // The first fix becomes its own baseline, so the distance is 0; it is passed on too.
            if(null==lastLocation){
                lastLocation=location;
            }
            // The baseline moves only on notification, so small steps add up: fixes 4, 8 and 12
            // away from it give only the third a notification.
            double distance=ArTool.getDistance(location.getLatitude(),location.getLongitude(), lastLocation.getLatitude(),lastLocation.getLongitude());
            if(distance>=10 || lastLocation==location){
                vsapiPoi vsapiPoi=getNearestPoi(location);
                // notifyObservers does nothing unless setChanged was called first, and it clears
                // the flag again, so each notification needs its own call.
                setChanged();  
                notifyObservers(vsapiPoi);
                lastLocation=location;
            }
        }

        // provider的状态在可用、暂时不可用、无服务三个状态直接切换时触发此函数
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        // Provider被enable时触发此函数，比如GPS被打开
        @Override
        public void onProviderEnabled(String provider) {
        }

        // Provider被disable时触发此函数，比如GPS被关闭
        @Override
        public void onProviderDisabled(String provider) {

        }

        // 获取最近的景点
        public vsapiPoi getNearestPoi(Location location) {
            double latitude = location.getLatitude();// 当前所在的纬度
            double longitude = location.getLongitude();// 当前所在的经度
            Toast.makeText(AutoCommentaryService.this.getApplicationContext(), "当前的坐标为：[" + latitude + "," + longitude + "]", Toast.LENGTH_LONG).show();

            // Stays null when lstPois is null, and that null is what the observer receives.
            vsapiPoi nearestPoi = null;
            if (null != MyApplication.lstPois) {
                // Seeds the search with the first entry, so a non-null but empty list makes get(0)
                // throw.
                vsapiPoi srcPoi = MyApplication.lstPois.get(0);
                nearestPoi = srcPoi;
                double minDistance = ArTool.getDistance(latitude, longitude, srcPoi.latitude, srcPoi.longitude);
                for (int i = 1; i < MyApplication.lstPois.size(); i++) {
                    vsapiPoi mPoi = MyApplication.lstPois.get(i);
                    double distance = ArTool.getDistance(latitude, longitude, mPoi.latitude, mPoi.longitude);
                    // Strict comparison keeps the earliest POI on a tie: with distances 5, 3, 3
                    // the second entry wins.
                    if (distance < minDistance) {
                        minDistance = distance;
                        nearestPoi = mPoi;
                    }
                }
                return nearestPoi;
            } else {
                return nearestPoi;
            }
        }

    }

}
