/*
 * Shows a full-screen, swipeable photo album whose first page of photos comes in through the
 * launching intent and whose later pages are fetched from the zone file store as the user nears
 * the end. The pager adapter reuses ImageViews and shows a cached bitmap when one exists.
 * Otherwise it starts a download whose progress and completion come back as handler messages. Each
 * page change posts a SLIDER message, so checkHasMore updates the progress views and may request
 * the next page, and it also preloads up to two neighbouring images.
 */
package net.torverex.android.singlezone.library;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.util.File.ImageUtils;
import com.android.util.http.client.OnDownloadingFileListener;
import com.android.util.thread.EasyThreadPool;
import com.fenmeto.jni.vsapiFile;
import com.fenmeto.jni.vsapiZone;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.entity.Photo;
import net.torverex.android.library.logic.SpotManager;
import net.torverex.android.library.util.FileUtils;
import net.torverex.android.library.util.NetworkUtil;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.singlezone.library.map.MapTool;
import net.torverex.android.singlezone.library.util.ShareUtil;
import net.torverex.android.singlezone.library.widget.CustomProgressView;
import net.torverex.android.singlezone.library.widget.CustomSeekBar;
import net.torverex.android.singlezone.library.widget.TitleLayout;

/**
 * 相册浏览界面
 */
public class PhotoActivity extends BaseActivity {
	private static final String TAG = "PhotoActivity";
	/**
	 * Handler codes: SLIDER carries a selected page index in obj, FINISHDOWNLOAD a position in
	 * arg1 and its ImageView in obj, LOADINGSTATUS a position in arg1 and a 0–100 percent in obj.
	 */
	private static final int SLIDER = 100;
	private static final int FINISHDOWNLOAD = 200;
	private static final int LOADINGSTATUS = 300;

	private LinearLayout parent;

	private MyPagerAdapter mAdapter;
	private TitleLayout title_view;
	private ViewPager viewPager;
	private int position; // viewPapger的位置
	private EasyThreadPool m_pool;
	private ProgressBar pb_photo;
	private CustomProgressView progressView;
	private ArrayList<Photo> lstPhoto;
	/**
	 * Next page to request; onPostExecute in getData increments it after each fetch.
	 */
	private int page;
	private int pageSize;
	private int siteId = 0; // 站点ID
	private int typeId = 3; // 图片类型ID

	/**
	 * bLoding is true while a page fetch runs; bNoMore becomes true once a fetch returns fewer
	 * than pageSize photos.
	 */
	private boolean bLoding = false;
	private boolean bNoMore = false;
	/**
	 * Index of the last loaded photo, recomputed on each checkHasMore call.
	 */
	private int end;

	/**
	 * Page last handled through SLIDER; progress and finish messages for other positions leave the
	 * progress view alone.
	 */
	private int current_position = 0;

	private CustomSeekBar customSeekBar;

	private int photoTotal = 0;
	private static int THUMB_WIDTH = 0;

	/**
	 * Decode bounds for bitmaps; -1 until the pager is measured, in which case loadImage falls
	 * back to the display size.
	 */
	private int mWidth = -1;
	private int mHeight = -1;

	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_photo);

		parent = (LinearLayout) findViewById(R.id.parent);

		// 标题栏
		title_view = (TitleLayout) findViewById(R.id.title_view);
		title_view.setLeftImageViewOnClickListener(new View.OnClickListener() {
			// 返回按钮
			public void onClick(View v) {
				PhotoActivity.this.finish();
			}
		});
		title_view.setRightImageViewOnClickListener(new View.OnClickListener() {
			// 分享按钮
			public void onClick(View v) {
				PopupWindow popup_share = ShareUtil.createSharePopupWindow(
						PhotoActivity.this, new SharePopupMenuItemClickListener());
				if (null != popup_share){
					popup_share.showAtLocation(
							parent,
							Gravity.TOP | Gravity.RIGHT,
							(int)(0.02*title_view.getWidth()),
							(int)(1.45f*title_view.getHeight()));
				}
			}
		});
		title_view.setTitleLayoutBackground(R.drawable.photo_title_bg);
		title_view.setLeftImageViewResource(R.drawable.btn_arrow_back_selector);
		title_view.setRightImageViewResource(R.drawable.btn_share_selector);

		viewPager = (ViewPager) findViewById(R.id.guidePages);

		ViewTreeObserver vto = viewPager.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// The listener removes itself, so the size is recorded from the first layout only.
				viewPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				mWidth = viewPager.getMeasuredWidth();
				mHeight = viewPager.getMeasuredHeight();
			}
		});

		pb_photo = (ProgressBar) findViewById(R.id.pb_photo);
		progressView = (CustomProgressView) findViewById(R.id.progressView);

		progressView.setMax(100);
		progressView.setProgress(0);

		// 得到动态当前的page
		page = this.getIntent().getIntExtra("page", 0);
		pageSize = this.getIntent().getIntExtra("page_size", 20);
		// 得到图片的位置
		position = this.getIntent().getIntExtra("position", 0);

		// 获得初始图片列表
		lstPhoto = this.getIntent().getParcelableArrayListExtra("photoList");
		Log.e("Pohtolist==", lstPhoto.size() + "");

		// 获取所有图片数量
		photoTotal = this.getIntent().getIntExtra("photoTotal", 0);
		Log.e("photoTotal==", photoTotal + "");

		m_pool = new EasyThreadPool();

		setBigPhotoList(lstPhoto);

		mAdapter = new MyPagerAdapter();
		viewPager.setAdapter(mAdapter);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());

		if (!NetworkUtil.isNetworkAvailable(PhotoActivity.this)) {
			Toast.makeText(PhotoActivity.this, "网络不给力，请检查连接状态",
					Toast.LENGTH_LONG).show();
		}

		// At position 0 onResume selects no new page, so onPageSelected does not fire and
		// checkHasMore must be called here.
		if (position == 0) {
			checkHasMore(position);
		}

		// 自定义SeekBar
		customSeekBar = (CustomSeekBar) findViewById(R.id.custom_seek_bar);
		// The seek bar spans photo indices 0 to photoTotal-1, matching setProgress(position) in
		// onPageSelected.
		customSeekBar.setMax(photoTotal - 1);

		// 初始化SeekBar的位置
		customSeekBar.setProgress(0);

		// 设置图片(动态顾片的位置)
		Bitmap bitmap = BitmapFactory
				.decodeResource(getResources(), R.drawable.photo_album_color_indicator);

		// Prevents dividing by zero below; with no total the thumb is sized as for one photo.
		photoTotal = photoTotal == 0 ? 1 : photoTotal;

		// The thumb narrows as the count grows, e.g. a 10-pixel indicator and 100 photos give
		// 10*163/100 = 16, then raised to the 20-pixel minimum.
		int width = bitmap.getWidth() * 163 / photoTotal;

		if (width <= 20) {
			width = 20;
		}

		Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, width,
				bitmap.getHeight(), false);

		bitmap.recycle();

		if (newBitmap != null) {
			BitmapDrawable thumb = new BitmapDrawable(newBitmap);
			customSeekBar.setThumb(thumb);
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		// For a nonzero position this fires onPageSelected, which drives checkHasMore and the
		// preloads; position follows the pages turned, so coming back keeps the photo shown.
		viewPager.setCurrentItem(position);
	}

	/**
	 * Index from the previous preLoadImage call; 0 marks the first call, which preloads on both
	 * sides instead of only in the swipe direction.
	 */
	private int lastCurrentItem = 0;

	/**
	 * 预览之前的两张之后的两张图片
	 * 
	 * @param current_position
	 */
	private void preLoadImage(int current_position) {

		Log.i(TAG, "开始预下载...current_position=" + current_position
				+ ",lastCurrentItem =" + lastCurrentItem);

		if (lastCurrentItem == 0) {
			// 第一次进来
			if (current_position >= 2 && current_position <= lstPhoto.size() - 3) {
				preLoadLeftImage(current_position);
				preLoadRightImage(current_position);
			}else {

				if (current_position == 1) {
					Photo photo = lstPhoto.get(0);
					String url = getImageUrl(photo);
					String path = getFileCachePath(photo, url);
					ImageUtils.asyncDownloadImage(url, path, null, pool);
					preLoadRightImage(current_position);
				}

				if (current_position == lstPhoto.size() - 2) {
					Photo photo = lstPhoto.get((lstPhoto.size() - 1));
					String url = getImageUrl(photo);
					String path = getFileCachePath(photo, url);
					ImageUtils.asyncDownloadImage(url, path, null, pool);
					preLoadLeftImage(current_position);
				}

				if (current_position == 0) {
					preLoadRightImage(current_position);
				} else if (current_position == lstPhoto.size()-1 ) {
					preLoadLeftImage(current_position);
				}

			}
		} else {
			// Later calls preload only in the swipe direction: moving right from 4 to 5 of 20
			// loads 6 and 7, moving left from 5 to 4 loads 3 and 2.
			if ((current_position + 2) < (lstPhoto.size()-1) && lastCurrentItem < current_position) {
				Log.i(TAG, "向右滑动....");
				preLoadRightImage(current_position);
			} else if ((current_position - 2) >= 0
					&& lastCurrentItem > current_position) {
				Log.i(TAG, "向左滑动....");
				preLoadLeftImage(current_position);
			}
		}
		// Recorded after the direction test so the next call compares against this index.
		lastCurrentItem = current_position;
	}

	/**
	 * 预加载后面的第一个图片和第二个图片
	 * 
	 * @param current_position
	 */
	private void preLoadRightImage(int current_position) {
		// Stops at the end of the list, so fewer than two may be preloaded.
		for (int i = 1; i <= 2 && current_position + i < lstPhoto.size(); i++) {
			int position = current_position + i;
			Photo photo = lstPhoto.get(position);
			String url = getImageUrl(photo);
			String path = getFileCachePath(photo, url);
			ImageUtils.asyncDownloadImage(url, path, null, pool);
		}
	}

	/**
	 * 预加载前面的第一个图片和第二个图片
	 * 
	 * @param current_position
	 */
	private void preLoadLeftImage(int current_position) {
		// Stops at the start of the list, so fewer than two may be preloaded.
		for (int i = 1; i <= 2 && current_position - i >= 0; i++) {

			int position = current_position - i;

			Photo photo = lstPhoto.get(position);
			String url = getImageUrl(photo);
			String path = getFileCachePath(photo, url);
			ImageUtils.asyncDownloadImage(url, path, null, pool);
		}
	}

	private String getImageUrl(Photo photo) {
		// Falls back to the small URL when no big URL is set; cache paths and downloads all key on
		// the chosen URL.
		return TextUtils.isEmpty(photo.getBigURL()) ?
			photo.getsUrl() : photo.getBigURL();
	}

	private String getFileCachePath(Photo photo, String url) {
		// The path is derived from the URL alone.
		return FileUtils.getFilePath(url, FileUtils.FileType.IMAGE);
	}

	/**
	 * 适配器
	 */
	public class MyPagerAdapter extends PagerAdapter {
		/**
		 * Views released by destroyItem; setViewPagerImageView takes from here before creating a
		 * new one.
		 */
		private List<ImageView> ivCache;
		public MyPagerAdapter() {
			if (ivCache == null) {
				ivCache = new ArrayList<ImageView>();
			}
		}


		@Override
		public void destroyItem(View container, int position, Object object) {
			ImageView imageView = ((ImageView) object);
			ivCache.add(imageView);
			// Clears the image and recycles the bitmap that loadImage stored in the tag, so a
			// pooled view is reused empty.
			imageView.setImageBitmap(null);
			Bitmap b = (Bitmap)imageView.getTag();
			if ((null != b) && !b.isRecycled()){
				b.recycle();
			}
			((ViewPager) container).removeView(imageView);
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			// Grows as getData appends pages; notifyDataSetChanged then lets the pager see the new
			// count.
			return lstPhoto.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			String url = TextUtils.isEmpty(lstPhoto.get(position).getBigURL()) ?
				lstPhoto.get(position).getsUrl(): lstPhoto.get(position).getBigURL();
			String path = FileUtils.getFilePath(url, FileUtils.FileType.IMAGE);
			return setViewPagerImageView(position, url, path);
		}

		private ImageView setViewPagerImageView(final int position,
				String url, String path) {
			ImageView imageView;
			if (ivCache.size() > 0) {
				imageView = ivCache.remove(0);
			} else {
				imageView = new ImageView(PhotoActivity.this);
				imageView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				imageView.setDrawingCacheEnabled(true);
			}

			// A cached image is shown and its view added at once. Otherwise the download starts
			// and the view is not added yet; on completion the handler's notifyDataSetChanged
			// rebuilds the pages, and this method runs again and finds the cached file.
			if (loadImage(imageView, url)) {
				viewPager.addView(imageView);
			} else {

				ImageUtils.asyncDownloadImage(url, path,
						new MyOnLoadImageListener(position, imageView), m_pool);
				progressView.setProgress(0);
			}
			return imageView;

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every notifyDataSetChanged destroy and re-create all live pages,
			// which is how finished downloads and appended pages appear.
			return POSITION_NONE;
		}
	}

	/**
	 * 设置ViewPager对应位置的图片
	 * 
	 * @param iv
	 * @param url
	 * @return
	 */
	private boolean loadImage(ImageView iv, String url) {
		// Before the layout listener has measured the pager, the screen size serves as the decode
		// bound.
		if (-1==mWidth || -1==mHeight){
			DisplayMetrics displayMetrics = new DisplayMetrics();
			PhotoActivity.this.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			mWidth = displayMetrics.widthPixels;
			mHeight = displayMetrics.heightPixels;
		}
		String path = FileUtils.getFilePath(url, FileUtils.FileType.IMAGE);
		// A null bitmap makes this method return false, which setViewPagerImageView answers with a
		// download.
		Bitmap b = ImageUtils.LoadImage(path, mWidth, mHeight, ImageUtils.LoadType.FIT_WIDTH_HEIGHT);
		iv.setImageBitmap(b);
		// Kept in the tag so destroyItem can recycle it.
		iv.setTag(b);

		return null != b;
	}

	/**
	 * 设置成大图传入
	 *
	 * @param lstPhoto
	 */

	private void setBigPhotoList(List<Photo> lstPhoto) {
		int w = MapTool.getScreenPixels(this)[0];
		int h = MapTool.getScreenPixels(this)[1];
		SpotManager.setBigPhotoList(lstPhoto, w, h, SpotManager.ImageFitType.CLOSEST);
	}

	public void checkHasMore(int position) {

		// 检查是否图片已经存在本地,不存在显示下载信息;
		String url = "";
		if (TextUtils.isEmpty(lstPhoto.get(position).getBigURL())) {
			url = lstPhoto.get(position).getsUrl();
		} else {
			url = lstPhoto.get(position).getBigURL();
		}

		String path = FileUtils.getFilePath(url, FileUtils.FileType.IMAGE);
		// The cache check only decides whether the progress view shows; the page fetch below is
		// decided separately.
		boolean isValidImage = ImageUtils.isValidCache(path);
		if (!isValidImage) {
			Log.i(TAG, "没有缓存 ，开始下载网络图片");
			progressView.setVisibility(View.VISIBLE);
			progressView.setProgress(0);

		} else {
			Log.i(TAG, "有文件缓存文件，加载缓存文件");
			progressView.setVisibility(View.INVISIBLE);
		}

		end = lstPhoto.size() - 1;
		// The next page is requested within two photos of the end; bLoding stops a second request
		// while one is in flight, bNoMore after the last page.
		if ((end <= (position + 2)) && !bLoding && !bNoMore) {
			getData(page, pageSize);
			preLoadImage(position);
		}
		// On the last photo, pb_photo shows only while a fetch runs and is hidden once no pages
		// remain.
		if ((position == end)) {
			if (bNoMore) {
				pb_photo.setVisibility(View.GONE);
			} else if (bLoding) {
				pb_photo.setVisibility(View.VISIBLE);
			}
		}
		// Anywhere before the end the loading indicator is hidden.
		if (end > position) {
			pb_photo.setVisibility(View.GONE);
		}
	}

	/**
	 * 加载更多数据
	 */
	private void getData(int page, int pageSize) {
		new AsyncTask<Integer, Integer, List<Photo>>() {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// Set on the UI thread before the background work, so page changes in the meantime
				// see the fetch in flight.
				bLoding = true;
			}

			protected List<Photo> doInBackground(Integer... ids) {
				int page = ids[0];
				int pageSize = ids[1];

				vsapiZone zone = new vsapiZone();
				// Photos come from the zone configured in ProjectConfig, filtered by siteId and
				// typeId.
				zone.id = ProjectConfig.iTicketListZoneId;

				List<vsapiFile> datas = SpotManager.getZoneFiles(zone, siteId, typeId, page, pageSize);
				List<Photo> tmp = new ArrayList<Photo>();
				Photo photo;
				// A null result from SpotManager yields an empty list, which onPostExecute treats
				// as the last page.
				if (datas != null) {
					for (int i = 0; i < datas.size(); i++) {
						photo = new Photo();
						photo.setCache(datas.get(i).sCache);
						photo.setsUrl(datas.get(i).sURL);
						tmp.add(photo);
					}
					setBigPhotoList(tmp);
					return tmp;
				}
				return tmp;
			}

			protected void onPostExecute(List<Photo> result) {
				super.onPostExecute(result);
				// A short page marks the end, e.g. with pageSize 20 a result of 7 sets bNoMore.
				if (result.size() >= 0 && result.size() < PhotoActivity.this.pageSize) {
					bNoMore = true;
				}
				// page advances even when the result is short or empty.
				PhotoActivity.this.page++;

				// Appended on the UI thread just before notifyDataSetChanged, so the list and the
				// adapter count change together.
				lstPhoto.addAll(result);
				Log.e("PhotoActivity==", lstPhoto.size() + "");

				mAdapter.notifyDataSetChanged();
				// Cleared only after the new photos are in place, so checkHasMore cannot request
				// the same page twice.
				bLoding = false;
				pb_photo.setVisibility(View.GONE);
			}

		}.execute(page, pageSize);
	}

	// 加载图片监听
	private class MyOnLoadImageListener implements OnDownloadingFileListener {

		private int m_pos = -1;
		private ImageView imageView;

		public MyOnLoadImageListener(int pos, ImageView imageView) {
			super();
			m_pos = pos;
			this.imageView = imageView;
		}

		@Override
		public boolean onDownloadingFile(String url, long fileLen, long fileWrote) {
			Message msg = handler.obtainMessage();
			msg.what = LOADINGSTATUS;
			// Percent from bytes: 250,000 of 1,000,000 gives 0.25*100 = 25.
			long progress = (long) ((double) fileWrote/fileLen*100);

			// 下载中状态刷新进度;
			msg.arg1 = m_pos;
			msg.obj = progress;
			// Progress goes to the UI thread through the handler, which applies it only if m_pos
			// is still the current page.
			handler.sendMessage(msg);
			return true;
		}

		@Override
		public void onFinishingDownloadingFile(String url, String path,
                                               long fileLen, long fileWrote) {
			Message msg = handler.obtainMessage();
			msg.what = FINISHDOWNLOAD;
			msg.arg1 = m_pos;
			// The ImageView travels with the message so the handler decodes the finished file into
			// the view the adapter returned.
			msg.obj = imageView;
			handler.sendMessage(msg);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SLIDER:
				// Stored before checkHasMore so later progress and finish messages are matched
				// against this page.
				current_position = (Integer) msg.obj;
				checkHasMore(current_position);
				break;
			case FINISHDOWNLOAD:

				int update_pos = msg.arg1;
				ImageView imageView = (ImageView) msg.obj;
				if (current_position == update_pos) {
					// 下载完毕隐藏进度条
					progressView.setVisibility(View.GONE);
				}
				String url = TextUtils.isEmpty(lstPhoto.get(update_pos).getBigURL()) ?
					lstPhoto.get(update_pos).getsUrl() : lstPhoto.get(update_pos).getBigURL();
				// Decodes the downloaded file into the view; the following notifyDataSetChanged
				// rebuilds the pages so the pager shows it.
				loadImage(imageView, url);
				mAdapter.notifyDataSetChanged();
				break;
			case LOADINGSTATUS:

				int pos = msg.arg1;
				if (current_position == pos) {
					// 获取进度
					long progress = (Long) msg.obj;

					// 设置进度条上的显示
					progressView.setProgress(progress);
				}
				break;
			}
		}
	};

	class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// checkHasMore runs later through the handler, while position, the seek bar and
			// preloading are updated right away.
			Message msg = handler.obtainMessage();
			msg.what = SLIDER;
			msg.obj = position;
			handler.sendMessage(msg);
			PhotoActivity.this.position = position;
			customSeekBar.setProgress(position);
			preLoadImage(position);
		}
	}

	/**
	 * Pool for preload downloads, separate from m_pool, which the adapter uses for pages being
	 * shown.
	 */
	private EasyThreadPool pool = new EasyThreadPool(3, 5, 30 * 60);

	public class SharePopupMenuItemClickListener implements
			ShareUtil.OnShareMenuItemClickListener {
		@Override
		public void onShareMenuItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Shares the cached file of the photo on screen; the chosen menu position is passed on
			// to ShareUtil.share.
			int currentItem = viewPager.getCurrentItem();
			Photo photo = lstPhoto.get(currentItem);
			
			String filePath = FileUtils.getFilePath(TextUtils.isEmpty(photo.getBigURL()) ?
					photo.getsUrl() : photo.getBigURL(), FileUtils.FileType.IMAGE);
			ShareUtil.share(PhotoActivity.this, null, null, position, filePath);
		}
	}

}
