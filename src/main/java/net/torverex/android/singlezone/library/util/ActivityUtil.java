package net.torverex.android.singlezone.library.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;

import java.util.List;

public final class ActivityUtil {

    /**
     * Reads the top activity of the most recent task; ComponentName.toString() yields
     * "ComponentInfo{package/class}". Returns null when the task list is null or empty.
     */
    private static String getTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> runningTaskInfos = am.getRunningTasks(1);
        return runningTaskInfos != null && !runningTaskInfos.isEmpty() ? runningTaskInfos.get(0).topActivity.toString() : null;
    }

    public static String getPackageName(Context context) {
        String topActivity = getTopActivity(context);
        // Strips through "{" and the final "}", then keeps the part before "/". For example,
        // "ComponentInfo{a.b/a.b.Main}" gives "a.b". No top activity gives null.
        return topActivity == null ? null : topActivity.substring(topActivity.indexOf("{") + 1, topActivity.length() - 1).split("/")[0];
    }

    public static String getActivityName(Context context) {
        String topActivity = getTopActivity(context);
        // Same stripping as getPackageName, but keeps the part after "/". For example,
        // "ComponentInfo{a.b/a.b.Main}" gives "a.b.Main". No top activity gives null.
        return topActivity == null ? null : topActivity.substring(topActivity.indexOf("{") + 1, topActivity.length() - 1).split("/")[1];
    }

    /**
     * True only when a process whose name equals packageName has IMPORTANCE_FOREGROUND. A null or
     * empty process list gives false.
     */
    public static boolean isAppOnForeground(ActivityManager am, String packageName) {
        boolean isInForeground = false;
        List<RunningAppProcessInfo> appProcessList = am.getRunningAppProcesses();
        if (appProcessList != null) {
            for (RunningAppProcessInfo appProcess : appProcessList) {
                if (appProcess.processName.equals(packageName) && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isInForeground = true;
                    break;
                }
            }
        }
        return isInForeground;
    }

}
