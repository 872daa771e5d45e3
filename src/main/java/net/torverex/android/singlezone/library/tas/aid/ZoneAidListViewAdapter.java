/*
 * Backs the app list view with two parallel arrays: data of ZoneAidItemInfo and mList of
 * ZoneAidListItem, kept the same length and index-aligned. mList is sized once from data in the
 * constructor. init builds every row up front, and getView builds a row on demand when its slot is
 * empty or no view is offered. refresh re-runs each built row's init and checkState. It then
 * re-sorts both arrays together, downloaded and nearer rows first, renumbers the rows and notifies
 * the list.
 */
package net.torverex.android.singlezone.library.tas.aid;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.util.thread.EasyThreadPool;

import java.util.ArrayList;

import net.torverex.android.singlezone.library.GuideListActivity;
import net.torverex.android.singlezone.library.R;

public class ZoneAidListViewAdapter extends BaseAdapter {

    private LayoutInflater inflater = null;

    private GuideListActivity activity;
    private ArrayList<ZoneAidItemInfo> data;

    private ZoneAidListItem[] mList = null;
    private EasyThreadPool threadPool = null;
    private Handler mHandler = null;

    /**
     * changeItem clears and refills this same list object, so the caller's list is re-sorted too.
     */
    public ZoneAidListViewAdapter(GuideListActivity activity, ArrayList<ZoneAidItemInfo> data, EasyThreadPool threadPool, Handler handler) {
        super();
        this.activity = activity;
        this.data = data;
        this.threadPool = threadPool;
        this.mHandler = handler;
        mList = new ZoneAidListItem[data.size()];
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the row object, which is null for a position whose row has not been built yet.
        return mList[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getItemView(int position) {
        return mList[position].getItemView();
    }

    public ZoneAidItemInfo getItemInfo(int position) {
        return data.get(position);
    }

    /**
     * 刷新
     */
    public void refresh() {
        changeItem();
        notifyDataSetChanged();
    }

    /**
     * 刷新item, 对其状态进行检查,如果状态发生改变,需要对列表进行调整
     */
    private void changeItem() {
        // Re-checks install and download state for every built row, so the sort below uses fresh
        // bDownloaded values.
        for (int i = 0; i < mList.length; i++) {
            if (mList[i] != null) {
                mList[i].init();
                mList[i].checkState();
            }
        }

        // 列表重新排列，已下载的靠前, 距离近的靠前
        ArrayList<ZoneAidItemInfo> sortedInfos = new ArrayList<ZoneAidItemInfo>();
        ArrayList<ZoneAidListItem> sortedItems = new ArrayList<ZoneAidListItem>();
        // 未创建的条目(null)也保留其数据
        for (int i = 0; i < mList.length; i++) {
            // Each row is inserted at the same index as its info, so the two arrays stay aligned
            // after sorting.
            storItem(mList[i], data.get(i), sortedItems, sortedInfos);
        }
        data.clear();
        data.addAll(sortedInfos);
        // The renumbering below makes later download and icon messages carry the new positions.
        mList = sortedItems.toArray(new ZoneAidListItem[0]);
        for (int i = 0; i < mList.length; i++) {
            if (mList[i] != null)
                mList[i].setItemId(i);
        }
    }

    /**
     * Same ordering as the loader's insertion sort. Ties on state and distance keep their current
     * order, so repeated refreshes do not shuffle equal rows.
     */
    private void storItem(ZoneAidListItem item, ZoneAidItemInfo info, ArrayList<ZoneAidListItem> sortedItems, ArrayList<ZoneAidItemInfo> sortedInfos) {
        /***
         * 插入排序：按ZoneAidItemInfo的bDownloaded和distance进行排序
         * 已经下载的在未下载的前面，距离近的在距离远的前面
         */
        boolean bAdded = false;
        int len = sortedInfos.size();
        for (int i = 0; i < len; i++) {
            ZoneAidItemInfo temp = sortedInfos.get(i);
            if (info.bDownloaded == temp.bDownloaded) {
                if (info.distance < temp.distance) {
                    sortedInfos.add(i, info);
                    sortedItems.add(i, item);
                    bAdded = true;
                    break;
                }
            } else if (info.bDownloaded) {
                sortedInfos.add(i, info);
                sortedItems.add(i, item);
                bAdded = true;
                break;
            }
        }
        if (!bAdded) {
            sortedInfos.add(info);
            sortedItems.add(item);
        }
    }

    /**
     * 初始化所有列表项
     */
    public void init() {
        int len = data.size();
        // Each row gets its position as itemId, the shared activity, handler and thread pool, then
        // sets up its views and checks its state.
        for (int i = 0; i < len; i++) {
            final ZoneAidItemInfo itemInfo = data.get(i);
            View vi = inflater.inflate(R.layout.guide_item, null);

            ZoneAidListItem item = new ZoneAidListItem(i);
            item.setItemView(vi);
            item.setViewActivity(activity);
            item.setItemInfo(itemInfo);
            item.setmHandler(mHandler);

            item.setThreadPool(threadPool);
            item.init();
            item.checkState();
            mList[i] = item;
        }
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final ZoneAidListItem item = mList[position];
        View vi;
        // A row is built when no view is offered for recycling or the slot is empty, and this also
        // replaces an existing row when convertView is null. Otherwise the row's own view is
        // returned, and convertView is never reused for another position.
        if (convertView == null || item == null) {
            ZoneAidItemInfo itemInfo = data.get(position);
            vi = inflater.inflate(R.layout.guide_item, null);

            ZoneAidListItem newItem = new ZoneAidListItem(position);
            newItem.setItemView(vi);
            newItem.setViewActivity(activity);
            newItem.setItemInfo(itemInfo);
            newItem.setmHandler(mHandler);

            newItem.setThreadPool(threadPool);
            newItem.init();
            newItem.checkState();
            mList[position] = newItem;
        } else {
            vi = item.getItemView();
        }
        return vi;
    }

}
