/*
 * Shows the photos of one configured zone in a multi-column list and fetches them a page at a
 * time. onCreate wires the list and adapter and starts the first load, and later pages load when
 * scrolling stops at the bottom of the list. Each load runs an AsyncTask that fetches file records
 * through SpotManager, turns them into Photo objects with thumbnails, and appends them to
 * lstPhotos, a list the adapter shares. The flags loading, hasLoad, noMore and isPause decide
 * whether another load may start. Tapping a photo hands the loaded list to PhotoActivity.
 */
package net.torverex.android.singlezone.library;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.huewu.pla.lib.MultiColumnListView;
import com.huewu.pla.lib.internal.PLA_AbsListView;
import com.huewu.pla.lib.internal.PLA_AdapterView;
import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiFile;
import com.fenmeto.jni.vsapiZone;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.entity.Photo;
import net.torverex.android.library.logic.SpotManager;
import net.torverex.android.library.util.NetworkUtil;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.library.widget.CustomProgressDialog2;
import net.torverex.android.singlezone.library.adapter.ZonePhotoListAdapter;
import net.torverex.android.singlezone.library.map.MapTool;

public class PhotoListActivity extends BaseActivity {
	protected static final String TAG = "PhotoListActivity";
	private MultiColumnListView mListView = null;
	private ZonePhotoListAdapter mAdapter = null;	
	
	/**
	 * Passed unchanged, with siteId, to SpotManager.getZoneFiles on every load.
	 */
	private int typeId = 3;
	private List<Photo> lstPhotos;
	/**
	 * Counts the pages loaded so far and is also the next page to request; it grows only after a
	 * load succeeds, so a cancelled load is retried with the same number.
	 */
	private int page = 0; // 页码
	private int pageSize = 20; // 每页显示多少条
	private int siteId = 0; // 站点ID
	private int photoTotal = 0; // 一共的图片数量
	private boolean hasLoad = false; // 是否加载过
	private boolean isBottom = false; // 是否拖动到底部
	private boolean noMore = false; // 判断是否还有更多数据
	private boolean loading = false; // 是否正在加载
	private boolean isPause = false;
	
	private vsapiZone zone;
	
	/**
	* 拦截手势事件
	* 
	*/
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// When the gesture helper claims the event, it is consumed here and no view in the list
		// sees it.
		if (eventMotionWorkData.motionListener(event)) {
			return true;
		}
		return super.dispatchTouchEvent(event);

	}
	
	private IEventMotionData eventMotionWorkData;
	
	private CustomProgressDialog2 progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_photo_list);
		eventMotionWorkData = new EventMotionWorkData(PhotoListActivity.this);
		progressDialog = new CustomProgressDialog2(this, R.style.CustomProgressDialog);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling the dialog does not stop the task; doInBackground polls isPause and
				// drops the page, and the next load clears the flag as it starts.
				isPause = true;
			}
		});
		// findView must run before initAdapter, which sets the adapter on mListView, and both must
		// run before loadData, whose result handler writes to lstPhotos and mAdapter.
		findView();
		if(!NetworkUtil.isAcailable(PhotoListActivity.this)) {
			// Only warns; the first load still starts.
			Toast.makeText(this, "\u7f51\u7edc\u4e0d\u7ed9\u529b\uff0c\u8bf7\u68c0\u67e5\u8fde\u63a5\u72b6\u6001", Toast.LENGTH_LONG).show();
		}
		initAdapter();
		loadData(page, pageSize);
	}

	private void findView() {
		mListView = (MultiColumnListView) findViewById(R.id.list);
		// 设置列表项点击事件
		mListView.setOnItemClickListener(new PLA_AdapterView.OnItemClickListener() {
            public void onItemClick(PLA_AdapterView<?> parent, View view, int position, long id) {
            	// Passes the whole loaded list and the paging state so PhotoActivity can carry on
            	// paging from where this list stopped; the cast holds because initAdapter creates
            	// lstPhotos as an ArrayList.
            	Intent intent = new Intent(PhotoListActivity.this, PhotoActivity.class);
            	intent.putExtra("position", position);
            	intent.putExtra("page", page);
            	intent.putExtra("page_size", pageSize);
            	intent.putParcelableArrayListExtra("photoList", (ArrayList<? extends Parcelable>) lstPhotos);
            	intent.putExtra("photoTotal", photoTotal);
            	startActivity(intent);
            }
        });
		// 设置列表滚动加载事件
		mListView.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {
		    public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
		    	// 拉到底部，自动加载下一页数据
		    	if(scrollState == PLA_AbsListView.OnScrollListener.SCROLL_STATE_IDLE 
		    			&& isBottom && hasLoad && !noMore && !loading) {
		    		loadData(page, pageSize);
		    	}
		    }
		    public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    	// 用户拖到底部
		    	isBottom = (firstVisibleItem + visibleItemCount == totalItemCount);
		    }
		});
	}
	
	/**
	 * The parameters shadow the fields, so the result handler compares against the requested size
	 * and must update the page field through PhotoListActivity.this.
	 */
	private void loadData(int page, int pageSize) {
		new AsyncTask<Integer, Integer, List<Photo>>() {

			protected void onPreExecute() {
				super.onPreExecute();
				progressDialog.show();
				// onPreExecute runs synchronously inside execute() on the UI thread, so loading is
				// already true when onResume checks it right after onCreate's first load.
				loading = true;
				isPause = false;
			}
			
			@Override
			protected List<Photo> doInBackground(Integer... args) {
				int page_ = args[0];
				int pageSize_ = args[1];
				zone=new vsapiZone();
				zone.id = ProjectConfig.iTicketListZoneId;
				List<vsapiFile> datas = SpotManager.getZoneFiles(zone, siteId, typeId, page_, pageSize_);
				// Checked before and during the conversion, so a cancelled dialog makes the task
				// return null and nothing is appended.
				if(isPause) return null;
				List<Photo> tmp=new ArrayList<Photo>();
				if(datas!=null){
					for (int i = 0; i < datas.size(); i++) {
						if(isPause) return null;
						Photo photo = new Photo();
						photo.setCache(datas.get(i).sCache);
						photo.setsUrl(datas.get(i).sURL);
						tmp.add(photo);
						if(isPause) return null;
					}
					// Thumbnails are sized to half the screen in each direction, e.g. 540 by 960
					// on a 1080 by 1920 screen.
					int w = MapTool.getScreenPixels(PhotoListActivity.this)[0] / 2;
					int h = MapTool.getScreenPixels(PhotoListActivity.this)[1] / 2;
					SpotManager.setSmallPhotoList(tmp, w, h, SpotManager.ImageFitType.LESS);
					return tmp;
				}	
				// A null fetch yields an empty list, which the result handler treats as the last
				// page because 0 is less than pageSize.
				return tmp;
			}
			
			@Override
			protected void onPostExecute(List<Photo> result) {
				super.onPostExecute(result);
				// A cancelled load leaves the list and page unchanged and only resets the flags;
				// setting hasLoad lets the next stop at the bottom try again.
				if(result == null){ isPause = false; hasLoad = true; loading = false; }
				else {
					// 判断是否还有更多数据
					if(result.size() == pageSize) hasLoad = true;// 此次加载完之后还能加载
					else if(result.size() < pageSize && result.size() >= 0) noMore = true;
					// The total is read from the library's global counter only while it is still
					// 0, so later loads keep the first non-zero value.
					if(photoTotal == 0) photoTotal = vsapi.uTotalZoneFiles;
					lstPhotos.addAll(result);
					PhotoListActivity.this.page += 1; // 加载完成后才 +1
					// The adapter is given the same list object plus the paging values each time,
					// then redraws.
					mAdapter.page = PhotoListActivity.this.page;
					mAdapter.pageSize = pageSize;
					mAdapter.lstPhotos = lstPhotos;
					mAdapter.photoTotal = photoTotal;
					mAdapter.notifyDataSetChanged();
					progressDialog.dismiss();
					loading = false;
				}
			}
		}.execute(new Integer[]{page, pageSize});
	}
	
	private void initAdapter() {
		lstPhotos = new ArrayList<Photo>();
		mAdapter = new ZonePhotoListAdapter(PhotoListActivity.this);
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	public void onBackPressed() {
		Log.i(TAG, "\u6309\u4e0b\u8fd4\u56de\u6309\u94ae...");
		if(progressDialog.isShowing()) progressDialog.dismiss();
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		// Reloads when nothing has been loaded and no task is running, for example after the first
		// page was cancelled.
		if(lstPhotos.size() == 0 && !loading) {
			loadData(page, pageSize);
			isPause = false;
		}
		super.onResume();
	}
	
}
