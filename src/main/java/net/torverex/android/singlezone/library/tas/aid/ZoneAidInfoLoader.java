/*
 * Loads downloadable app entries from the vsapi content source on whichever thread runs it, turns
 * each content row into a ZoneAidItemInfo with distance and install state, and reports through a
 * DataLoaderListener. run opens the contents and reads rows by index. For each row it calls
 * createItemInfo, which opens and closes a files query for that row's first file, then
 * insertion-sorts the item into the result list. Set the listener before run starts. The listener
 * can cancel between rows, gets onDataFinish on success or cancel, and gets onDataError on any
 * exception.
 */
package net.torverex.android.singlezone.library.tas.aid;

import android.content.Context;
import android.location.Location;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiContent;
import com.fenmeto.jni.vsapiFile;

import java.util.ArrayList;

import net.torverex.android.library.maputils.CPoint;
import net.torverex.android.library.maputils.MapUtil;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.singlezone.library.map.MapTool;

public class ZoneAidInfoLoader implements Runnable, DataLoader {

	Context context = null;
	DataLoaderListener listener = null;

	public ZoneAidInfoLoader(Context context) {
		this.context = context;
	}

	/**
	 * 设置加载的监听
	 */
	public void setLoaderListener(DataLoaderListener listener) {
		this.listener = listener;
	}

	public void run() {
		ArrayList<ZoneAidItemInfo> zoneInfoList = new ArrayList<ZoneAidItemInfo>();
		boolean bCancel = false;

		vsapiContent aContent = new vsapiContent();
		try {
			int columnId = ProjectConfig.aid_list_columnid;
			int size = ProjectConfig.aid_list_size;
			// A negative total is treated as failure; zero gives an empty list that is still
			// delivered through onDataFinish as success.
			int total = vsapi.contentsOpen(columnId, 0, 0, 0, size, 0, 0);
			if (total < 0) {
				throw new LoaderException("vsapi.contentsOpen result=" + total);
			}

			for (int i = 0; i < total; i++) {
				if (listener != null) {
					// Checked before each row, so a cancel stops before the next read; the count
					// argument is always 0 here.
					bCancel = listener.onDataLoading(0, this);
					if (bCancel)
						break;
				}

				// aContent is reused for every row, so createItemInfo copies its fields into a new
				// item before the next read overwrites it.
				int ret = vsapi.contentsRead(i, aContent);
				if (ret != 0)
					throw new LoaderException("vsapi.contentsRead result=" + ret);

				ZoneAidItemInfo itemInfo = createItemInfo(aContent);
				// init needs apkUrl and apkPackageName, which createItemInfo has just filled in.
				itemInfo.init();	// 排序要用下载状态
				addItemInfo(zoneInfoList, itemInfo);
			}

			if (listener != null) {
				if (bCancel) {
					// A cancel delivers null rather than the partial list.
					listener.onDataFinish(CODE_RESULT_CANCLE, null);
				} else {
					listener.onDataFinish(CODE_RESULT_SUCC, zoneInfoList);
				}
			}

		} catch (Exception ex) {
			// Every failure is reported as CODE_ERR_VSAPI. That includes a LoaderException from
			// contentsOpen, contentsRead or createItemInfo, and any exception thrown by the
			// listener itself.
			if (listener != null)
				listener.onDataError(CODE_ERR_VSAPI, ex);
			else
				ex.printStackTrace();
		} finally {
			// Runs even when contentsOpen failed or a row threw.
			vsapi.contentsClose();
		}
	}

	/**
	 * Builds one item from the current content row. Distance is the Location.distanceBetween
	 * result in meters from MapTool.center_cPoint to the rectified row position, so that static
	 * point must be set before loading. Latitude and longitude are stored as read, without the
	 * division or rectification. Throws LoaderException when the files query fails.
	 */
	public ZoneAidItemInfo createItemInfo(vsapiContent aContent) throws LoaderException {
		ZoneAidItemInfo itemInfo = new ZoneAidItemInfo(context);
		itemInfo.name = aContent.sName.trim();
		float[] d = new float[1];
		CPoint p = MapUtil.getRectifyPoint(aContent.latitude / 3600000.0, aContent.longitude / 3600000.0);	// 中心点是修正后的坐标
		Location.distanceBetween(MapTool.center_cPoint.getLatitude(), MapTool.center_cPoint.getLongitude(), p.getLatitude(), p.getLongitude(),
				d);
		itemInfo.distance = d[0];
		itemInfo.latitude = aContent.latitude;
		itemInfo.longitude = aContent.longitude;
		itemInfo.price = aContent.uPrice;
		itemInfo.apkSize = aContent.iSize;
		itemInfo.iconUrl = aContent.sIcon.trim();
		itemInfo.apkPackageName = aContent.sInstall.trim();

		// 查询文件表的第一条数据，包含apk文件地址
		vsapiFile aFile = new vsapiFile();
		try {
			int ret = vsapi.filesOpen(aContent.id, 0, aContent);
			// Any result of zero or below counts as failure; only the first file row is read, for
			// the APK URL.
			if (ret <= 0) {
				throw new LoaderException("vsapi.filesOpen result=" + ret);
			}
			int fr = vsapi.filesRead(aFile);
			if (fr == 0) {
				itemInfo.apkUrl = aFile.sURL.trim();
			} else {
				throw new LoaderException("vsapi.filesRead result=" + fr);
			}
		} catch (LoaderException ex) {
			// LoaderExceptions pass through unchanged and anything else is wrapped, so callers see
			// one exception type.
			throw ex;
		} catch (Exception ex) {
			throw new LoaderException(ex);
		} finally {
			// Closes the files query on every path, including the throws above.
			vsapi.filesClose();
		}
		return itemInfo;
	}

	/**
	 * Inserts before the first entry with the same downloaded state and a strictly greater
	 * distance, or before the first not-downloaded entry when info is downloaded; equal distances
	 * keep arrival order. Example: for [downloaded 500 m, not 200 m], a not-downloaded 100 m item
	 * skips index 0 because the states differ and info is not downloaded. It lands at index 1,
	 * giving [500 downloaded, 100, 200].
	 */
	private void addItemInfo(ArrayList<ZoneAidItemInfo> zoneInfoList, ZoneAidItemInfo info) {
		/***
		 * 插入排序：按ZoneAidItemInfo的bDownloaded和distance进行排序
		 * 已经下载的在未下载的前面，距离近的在距离远的前面
		 */
		boolean bAdded = false;
		int len = zoneInfoList.size();
		for (int i = 0; i < len; i++) {
			ZoneAidItemInfo temp = zoneInfoList.get(i);
			if (info.bDownloaded == temp.bDownloaded) {
				if (info.distance < temp.distance) {
					zoneInfoList.add(i, info);
					bAdded = true;
					break;
				}
			} else if (info.bDownloaded) {
				zoneInfoList.add(i, info);
				bAdded = true;
				break;
			}
		}
		if (!bAdded) {
			zoneInfoList.add(info);
		}
	}
}
