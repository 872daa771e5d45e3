/*
 * Shows photos in rows of randomly varied heights, loading each thumbnail from a local file and
 * downloading it in the background when no decodable file exists. getView gives each Photo a
 * height once, binds a ViewCache that is both the view's tag and an entry in m_lstViews, and tries
 * the file. On a miss, asyncDownloadImage starts a download on a shared static thread pool unless
 * the URL is already loading. The listener posts progress and finish messages to handler, which
 * finds the ViewCache now bound to that position and updates its progress view or loads the
 * finished file. Clicking an image opens PhotoActivity with the paging extras and the whole list.
 */
package net.torverex.android.singlezone.library.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.android.util.File.ImageUtils;
import com.android.util.http.client.OnDownloadingFileListener;
import com.android.util.thread.EasyThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.torverex.android.library.entity.Photo;
import net.torverex.android.library.util.FileUtils;
import net.torverex.android.singlezone.library.PhotoActivity;
import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.map.MapTool;
import net.torverex.android.singlezone.library.widget.PhotoItemView;
import net.torverex.android.singlezone.library.widget.PorterDuffView;

public class PhotoListAdapter extends BaseAdapter{
	
	private Context context;

	private int foreground_color = 0xFFFF8355;
			
	/**
	 * Read by position in getView and sent whole to PhotoActivity on click. The cast there needs
	 * it to stay an ArrayList if a caller replaces it.
	 */
	public List<Photo> lstPhotos = null;
		


	/**
	 * 显示分页的4个基本信息，页码，每页数量，当前位置,和图片Adapter所需要的List<Photos)
	 */
	public static final String POSITION = "position";
	public static final String PAGE = "page";
	public static final String PAGE_SIZE = "page_size";
	public static final String PHOTOLIST = "photoList";
	
	/**
	 * Not set here; forwarded unchanged to PhotoActivity as PAGE and PAGE_SIZE.
	 */
	public int page;
	public int pageSize;

	/**
	 * Message codes that handler switches on.
	 */
	public static final int UPDATE_PROGRESS = 200;
	public static final int FINISH_DOWNLOAD = 300;

	// 已创建的图片Item View 缓存，初始容量为12
	private List<ViewCache> m_lstViews = Collections.synchronizedList(new ArrayList<ViewCache>(12));
	
	/**
	 * Multipliers of NORMAL_HEIGHT for row heights; with NORMAL_HEIGHT 540, index 1 gives
	 * (int)(540*1.2) = 648.
	 */
	private static final double[] heightScales = {1, 1.2, 1.4, 1.5, 1.7};
	
	/**
	 * Static, so the first adapter creates it and every later adapter reuses it.
	 */
	private static EasyThreadPool m_pool = null;

	// 存储需要下载图片的URL
	private Map<String, String> mListIconURLs = new HashMap<String, String>(50);
	// 存储正在下载的图片的URL
	private Map<String, String> mListLoadingURLs = new HashMap<String, String>(50);
	
	// 图片展示区域的基准尺寸
	private static int NORMAL_HEIGHT;
	
	private Random random;
	
	public PhotoListAdapter(Activity activity) {
		super();

		context = activity;
		// Half of the first value from getScreenPixels. Being static, each new adapter overwrites
		// it for all instances. It also serves as the target load width.
		NORMAL_HEIGHT = MapTool.getScreenPixels(activity)[0] / 2;
		if(m_pool == null)
			m_pool = new EasyThreadPool();
		lstPhotos = new ArrayList<Photo>();
		random = new Random(System.currentTimeMillis());
	}

	/**
	 * ViewCache does not override equals, so indexOf matches by identity and each cache object is
	 * added at most once.
	 */
	private void addViewCache(ViewCache vc) {
		if(null == vc) return;
		if(m_lstViews.indexOf(vc) == -1)
			m_lstViews.add(vc);
	}
	
	/**
	 * Linear scan returning the first cache bound to pos. Since getView rebinds pos on reuse, a
	 * callback reaches whichever view now shows that position, or null if none does.
	 */
	private ViewCache findViewCache(int pos) {
		ViewCache vc = null;
		for(int i=0; i<m_lstViews.size(); i++) {
			vc = m_lstViews.get(i);
			if(pos == vc.pos)
				return vc;
		}
		return null;
	}
	
	@Override
	public int getCount() {
		return lstPhotos.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Photo photo = lstPhotos.get(position);
		// -1 marks a photo without a height. The chosen value is stored on the Photo, so the row
		// keeps the same height on every later bind.
		if(-1 == photo.h) {
			// 计算每个View的高度
			int index = Math.abs(random.nextInt(heightScales.length)) % heightScales.length;
			photo.h = (int) (NORMAL_HEIGHT * heightScales[index]);
		}

		ViewCache viewCache;
		if (convertView == null) {
			convertView = new PhotoItemView(context, photo.h);
			viewCache = new ViewCache();
			viewCache.image = (ImageView) convertView.findViewById(R.id.image);
			viewCache.duffView = (PorterDuffView) convertView.findViewById(R.id.duffView);
			viewCache.duffView.setMax(100);
			viewCache.lay_load = convertView.findViewById(R.id.lay_load);
			viewCache.duffView.setForegroundColor(foreground_color);
			addViewCache(viewCache);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}

		// 统一设置每个View 的高度
		android.view.ViewGroup.LayoutParams lp = convertView.getLayoutParams();
		lp.height = photo.h;
		convertView.setLayoutParams(lp);
		
		// Rebinding pos here is what routes later progress and finish messages to this view.
		viewCache.pos = position;
		viewCache.width = NORMAL_HEIGHT;
		viewCache.height = photo.h;
		
		// 如果viewCache里面已经存在图片了，那么先清除掉
		if (viewCache.b != null) {
			viewCache.image.setImageBitmap(null);
			if(!viewCache.b.isRecycled())
				viewCache.b.recycle();
			viewCache.b = null;
		}
		viewCache.lay_load.setVisibility(View.VISIBLE);
		// Progress starts at 1 out of the max of 100 set on creation.
		viewCache.duffView.setProgress(1);
		
		String url;
		if(TextUtils.isEmpty(photo.getSmallURL())) 
			url = photo.getsUrl();
		else
			url = photo.getSmallURL();
		// A path recorded by an earlier download request takes priority; otherwise FileUtils
		// derives one from the URL.
		String path = mListIconURLs.get(url);
		if (TextUtils.isEmpty(path))
			path = FileUtils.getFilePath(url, FileUtils.FileType.IMAGE);

		// A null result, meaning no usable file yet, leaves the loading layer visible and triggers
		// a download.
		Bitmap b = ImageUtils.LoadImage(path, viewCache.width, viewCache.height, ImageUtils.LoadType.FIT_WIDTH_HEIGHT);
		viewCache.b = b;
		if (b != null) {
			viewCache.image.setImageBitmap(b);
			viewCache.image.setVisibility(View.VISIBLE);
			viewCache.lay_load.setVisibility(View.GONE);
		} else {
			asyncDownloadImage(url, path, position);
		}
		viewCache.duffView.setTag(position);
		
		// Re-set on every bind, so the listener captures this bind's position.
		viewCache.image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, PhotoActivity.class);
				intent.putExtra(POSITION, position);
				intent.putExtra(PAGE, page);
				intent.putExtra(PAGE_SIZE, pageSize);
				intent.putParcelableArrayListExtra(PHOTOLIST, (ArrayList<? extends Parcelable>) lstPhotos);
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}
		
	// 异步下载图片
	private void asyncDownloadImage(String url, String path, int position) {
		boolean bShouldLoad;
		// The check and both puts share one lock on mListIconURLs, which also guards
		// mListLoadingURLs. Two binds of the same URL therefore start only one download.
		synchronized (mListIconURLs) {
			if (mListLoadingURLs.containsKey(url)) {
				bShouldLoad = false;
			} else {
				bShouldLoad = true;
			}
			mListLoadingURLs.put(url, path);
			mListIconURLs.put(url, path);
		}
		
		if(bShouldLoad) {
			ImageUtils.asyncDownloadImage(url, path, new MyOnLoadImageListener(position), m_pool);
		}
	}
		
	// 下载图片的回调函数
	class MyOnLoadImageListener implements OnDownloadingFileListener {
		/**
		 * Position the download was requested for, matched against ViewCache.pos when reporting.
		 */
		private int m_pos = -1;
		
		public MyOnLoadImageListener(int pos) {
			m_pos = pos;
		}
		
		@Override
		public boolean onDownloadingFile(String url, long fileLen, long fileWrote) {
			Message msg = handler.obtainMessage();
			msg.what = UPDATE_PROGRESS;

			ViewCache vc = findViewCache(m_pos);
			if (vc != null) {
				Entity entity = new Entity();
				// Percent done as an int: 512 of 2048 bytes gives 25; with fileLen 0 and fileWrote
				// 0, the NaN casts to 0.
				entity.progress = (int) (((double) fileWrote / (double) fileLen) * 100);
				entity.pos = m_pos;
				entity.url = url;
				msg.obj = entity;
				handler.sendMessage(msg);
			}
			return true;
		}

		@Override
		public void onFinishingDownloadingFile(String url, String path, long fileLen, long fileWrote) {
			// A finish message is posted only when every byte was written. The URL is removed from
			// the loading map either way, so a later bind can request it again.
			if (fileLen == fileWrote) {
				Message msg = handler.obtainMessage();
				msg.what = FINISH_DOWNLOAD;

				ViewCache vc = findViewCache(m_pos);
				if (vc != null) {
					Entity entity = new Entity();
					entity.progress = (int) (((double) fileWrote / (double) fileLen) * 100);
					entity.pos = m_pos;
					entity.url = url;
					msg.obj = entity;
					handler.sendMessage(msg);
				}
			}

			synchronized (mListIconURLs) {
				mListLoadingURLs.remove(url);
			}
		}
	}

	/**
	 * Created with the no-argument Handler constructor, so messages run on the Looper of the
	 * thread that built the adapter, where the views can be touched.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			ViewCache vc;
			switch (msg.what) {
				case UPDATE_PROGRESS:
					Entity entity = (Entity) msg.obj;
					vc = findViewCache(entity.pos);
					if (vc != null) {
						vc.duffView.setProgress(entity.progress);
						// Progress also re-shows the loading layer in case the view was rebound
						// meanwhile.
						vc.lay_load.setVisibility(View.VISIBLE);
					}
	
					break;
				case FINISH_DOWNLOAD:
					entity = (Entity) msg.obj;
					vc = findViewCache(entity.pos);
					// If no view shows this position any more, nothing is loaded now; getView
					// reads the file from disk when the row is bound again.
					if (vc == null) return;
					
					// Resolves the path the same way getView does.
					String path = mListIconURLs.get(entity.url);
					if (TextUtils.isEmpty(path))
						path = FileUtils.getFilePath(entity.url, FileUtils.FileType.IMAGE);
	
					Bitmap b = ImageUtils.LoadImage(path, vc.width, vc.height, ImageUtils.LoadType.FIT_WIDTH_HEIGHT);
					vc.b = b;
					if (b != null) {
						vc.image.setImageBitmap(b);
						vc.image.setVisibility(View.VISIBLE);
						vc.lay_load.setVisibility(View.GONE);
					}
	
					break;
			}
		};
	};
	
	// 定义实体类来存储数据（进度，当前图片位置，URL）
	private class Entity {
		/**
		 * Percent done, computed on the download thread and applied by handler.
		 */
		private int progress;
		public int pos;
		private String url;
		
		public Entity() {
			progress = 0;
			// -1 means no position, matching the unbound value of ViewCache.pos.
			pos = -1;
		}
	}

	
	// 图片Item View 的控件及显示状态缓存
	class ViewCache {
		private ImageView image;
		private View lay_load;
		private PorterDuffView duffView;
		/**
		 * Position currently bound, -1 until the first bind.
		 */
		public int pos = -1;
		/**
		 * Bitmap currently shown, kept so getView can recycle it before reuse.
		 */
		public Bitmap b = null;		
		/**
		 * Target size for LoadImage, set on each bind to NORMAL_HEIGHT and the photo's height.
		 */
		public int width = 0;
		public int height = 0;
		
		public ViewCache() {
		}
	}
}
