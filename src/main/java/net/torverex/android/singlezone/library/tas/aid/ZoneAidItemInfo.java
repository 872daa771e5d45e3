/*
 * Holds one downloadable app entry as loaded, plus its install and download state. init recomputes
 * that state from the installed-package list and the local APK file. Sorting and the list buttons
 * read bDownloaded and bInstalled, so init must run after apkUrl and apkPackageName are set.
 */
package net.torverex.android.singlezone.library.tas.aid;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.io.File;
import java.util.List;

import net.torverex.android.library.util.FileUtils;

public class ZoneAidItemInfo {
    public String name;
    /**
     * Meters from the map center, as filled in by the loader.
     */
    public float distance;
    public double latitude;
    public double longitude;
    /**
     * Shown divided by 100 as 元; apkSize is shown divided by 1000000 as MB.
     */
    public int price;
    public int apkSize;
    public String iconUrl;
    public String apkUrl;
    public String apkPackageName;
    /**
     * Set by init only when it reaches the download check, so it is not updated for an installed
     * app.
     */
    public String localApkFileName;
    public boolean bDownloaded = false;
    public boolean bInstalled = false;
    Context context;

    public ZoneAidItemInfo(Context context) {
        super();
        this.context = context;
    }

    /**
     * 判断该应用的安装，下载状态
     */
    public void init() {
        bInstalled = false;
        bDownloaded = false;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);

        // 是否安装
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            // A null apkPackageName never matches. An installed app counts as downloaded and skips
            // the file check.
            if (packageInfo.packageName.equals(apkPackageName)) {
                bInstalled = true;
                bDownloaded = true;
                return;
            }
        }

        // 是否下载，检查本地apk是否存在，存在则需要校验文件是否有效
        if (!TextUtils.isEmpty(apkUrl)) {
            localApkFileName = FileUtils.getFilePath(apkUrl, FileUtils.FileType.APPLICATION);
            if (!TextUtils.isEmpty(localApkFileName)) {
                File apkFile = new File(localApkFileName);
                if (apkFile.exists()) {
                    // A file the package manager cannot parse is deleted, so the entry reads as
                    // not downloaded and the next check starts without it.
                    PackageInfo info = pm.getPackageArchiveInfo(localApkFileName, PackageManager.GET_ACTIVITIES);
                    if (info != null) {
                        bDownloaded = true;
                    } else {
                        apkFile.delete();
                    }
                }
            }
        }
    }
}
