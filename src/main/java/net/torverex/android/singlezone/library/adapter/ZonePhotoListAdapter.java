/*
 * Shows a list of photos as rows of varying height and loads each row's thumbnail from the memory
 * cache, then the file cache, then the network. getView binds a recycled or new PhotoHolder to a
 * position and registers each new holder in m_lstViews. Downloads run on a static thread pool and
 * are deduplicated by URL in mListLoadingURLs. The download listener turns progress and completion
 * into messages for the Handler, which finds the holder by position, decodes the file, caches it
 * and updates the row. A click listener opens PhotoActivity with the list and paging extras.
 */
package net.torverex.android.singlezone.library.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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

public class ZonePhotoListAdapter extends BaseAdapter {

    /**
     * Values of Message.what that the download listener sends and handleMessage switches on; both
     * carry a PhotoEntity in msg.obj.
     */
    public final static int FINISH_DOWNLOAD = 300;//完成下载
    public final static int UPDATE_PROGRESS = 200;//更新进度
    /**
     * Multipliers picked at random for an item's height. If NORMAL_HEIGHT is 540 and 1.4 is drawn,
     * the row is (int)(540 * 1.4) = 756 pixels high.
     */
    private final static double HEIGHT_SCALES[] = { 1, 1.2, 1.4, 1.5, 1.7 };
    public final static String PAGE = "page";
    public final static String PAGE_SIZE = "page_size";
    public final static String PHOTOLIST = "photoList";
    public final static String POSITION = "position";
    private static final String TAG = "ZonePhotoListAdapter";
    /**
     * Static, so every constructor call overwrites it for all adapter instances; it serves both as
     * the base for row heights and as the decode width.
     */
    private static int NORMAL_HEIGHT;       // 标准缩略图的高度

    private Context context;
    private int foreground_color = 0xFFFF8355;
    /**
     * The backing list for getCount, getItem and getView, indexed by adapter position; callers
     * fill it after construction.
     */
    public List<Photo> lstPhotos = null;
    public int photoTotal = 0;
    private MemoryCache memoryCache = null;
    private Random random;

    /**
     * Every holder ever created is registered here and never removed, so it holds one entry per
     * row view the list has inflated; findPhotoHolder scans it to map a position to the row
     * currently showing it.
     */
    private List<PhotoHolder> m_lstViews = Collections.synchronizedList(new ArrayList<PhotoHolder>(12));
    /**
     * Maps each URL being downloaded to its target file path; an entry exists from the start of a
     * download until its finish callback.
     */
    private Map<String, String> mListLoadingURLs = Collections.synchronizedMap(new HashMap<String, String>(50));  // 记录正在进行下载的URLs
    /**
     * Static, so all adapters share one pool; only the first constructor creates it.
     */
    private static EasyThreadPool m_pool = null;

    private int lastPosition = -1;

    //用来跟新UI
    private Handler handler = new Handler(){

        // Runs on the thread whose looper the Handler was built on, which is the one that
        // constructed the adapter, so views are touched there and not on the pool threads.
        @Override
        public void handleMessage(Message msg) {
            PhotoHolder photoHolder;
            switch (msg.what) {
                case UPDATE_PROGRESS:
                    PhotoEntity progress = (PhotoEntity) msg.obj;
                    // If no registered holder is bound to this position any more, because its row
                    // was rebound, the update is dropped.
                    photoHolder = findPhotoHolder(progress.position);
                    if(photoHolder != null){
                        photoHolder.duffView.setProgress(progress.progress);
                        photoHolder.layLoad.setVisibility(View.VISIBLE);
                    }
                    break;

                case FINISH_DOWNLOAD:
                    PhotoEntity entity = (PhotoEntity) msg.obj;
                    photoHolder = findPhotoHolder(entity.position);
                    if(null != photoHolder){
                        final String imageUrl = entity.url;
                        // Recomputes the same path that getFileCachePath gave when the download
                        // started, since both derive it from the URL alone.
                        final String filePath = FileUtils.getFilePath(imageUrl, FileUtils.FileType.IMAGE);
                        Bitmap bitmap = ImageUtils.LoadImage(
                            filePath,
                            photoHolder.width,
                            photoHolder.height,
                            ImageUtils.LoadType.FIT_WIDTH_HEIGHT);
                        memoryCache.put(filePath, bitmap);
                        photoHolder.bitmap = bitmap;

                        if(bitmap != null && !bitmap.isRecycled()) {
                            setBitmap(photoHolder, bitmap, entity.position);
                        }else{ // 下载失败后再次下载，以免出现下载了空图片
                            // The retry counter lives on the holder and restarts when the row is
                            // bound to an item. The download is retried while the counter is below
                            // 3, so there are at most two retries after the first failure.
                            photoHolder.retryCount++;
                            if(photoHolder.retryCount < 3){
                                // The holder was found by entity.position, so its position equals
                                // that value and the retry targets the same item.
                                asyncDownloadImage(
                                    imageUrl,
                                    filePath,
                                    photoHolder.position);
                            }
                        }
                    }
                    break;
            }
        }
    };

    public ZonePhotoListAdapter(Activity activity) {
        context = activity;
        memoryCache = new MemoryCache();
        // The standard height is half of the first value MapTool.getScreenPixels returns.
        NORMAL_HEIGHT = MapTool.getScreenPixels(activity)[0] / 2;
        if(m_pool == null){
            m_pool = new EasyThreadPool(1,5,60);
        }
        lstPhotos = new ArrayList<Photo>();
        // Random is seeded with the clock, so each adapter assigns its own set of heights.
        random = new Random(System.currentTimeMillis());
    }

    private void addPhotoHolder(PhotoHolder ph) {
        // Skips null and holders that are already registered, so a holder appears at most once.
        if (ph != null && m_lstViews.indexOf(ph) == -1){
            m_lstViews.add(ph);
        }
    }

    /**
     * Linear scan that returns the first holder whose position matches, or null.
     */
    private PhotoHolder findPhotoHolder(int pos){
        PhotoHolder ph = null;
        for (int i = 0; i < m_lstViews.size(); i++) {
            ph = m_lstViews.get(i);
            if(pos == ph.position){
                return ph;
            }
        }
        return null;
    }

    public int getCount() {
        return lstPhotos.size();
    }

    public Object getItem(int position) {
        return lstPhotos.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("static-access")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Photo photo = lstPhotos.get(position);
        // A height of -1 means none is assigned yet. The chosen height is stored on the Photo, so
        // an item keeps its height on every rebind.
        if(-1 == photo.h){
            int rand = random.nextInt(HEIGHT_SCALES.length);
            photo.h = (int) (NORMAL_HEIGHT * HEIGHT_SCALES[rand]);
        }
        PhotoHolder photoHolder = null;
        if(convertView == null){
            convertView = new PhotoItemView(context, photo.h);
            photoHolder = new PhotoHolder();

            photoHolder.image = (ImageView) convertView.findViewById(R.id.image);
            photoHolder.duffView = (PorterDuffView) convertView.findViewById(R.id.duffView);
            photoHolder.duffView.setMax(100);
            photoHolder.layLoad = (RelativeLayout) convertView.findViewById(R.id.lay_load);
            photoHolder.duffView.setForegroundColor(foreground_color);

            // The holder is registered so that download messages, which carry only a position, can
            // reach this row.
            addPhotoHolder(photoHolder);
            convertView.setTag(photoHolder);
        }else{
            photoHolder = (PhotoHolder) convertView.getTag();
        }

        // 调整列表项大小
        ViewGroup.LayoutParams lp = convertView.getLayoutParams();
        // A recycled view still has the previous item's height, so it is resized on every bind.
        lp.height = photo.h;
        convertView.setLayoutParams(lp);

        // Rebinding resets the retry budget. The decode box is NORMAL_HEIGHT wide and as high as
        // the row.
        photoHolder.position = position;
        photoHolder.retryCount = 0;
        photoHolder.width = this.NORMAL_HEIGHT;
        photoHolder.height = photo.h;

        // Clears the image left by the previous item so a recycled row never shows the wrong photo
        // while its own loads.
        if (photoHolder.bitmap != null) {
            photoHolder.image.setImageBitmap(null);
            if (!photoHolder.bitmap.isRecycled()){
                photoHolder.bitmap = null;
            }
        }

        // 本地缓存显示
        String url = getImageUrl(photo);
        Log.e("url=", "" + url);
        long start = System.currentTimeMillis();
        Log.e("start", "==" + start);

        // With an empty URL or path the row stays cleared and nothing is loaded.
        if (!TextUtils.isEmpty(url)){
            String path = getFileCachePath(photo, url);
            if (!TextUtils.isEmpty(path)) {
                // There are three paths: a memory hit is shown at once, a valid file is decoded on
                // an AsyncTask, and otherwise the image is downloaded.
                if (ImageUtils.isValidCache(path)){
                    Bitmap bitmap = memoryCache.get(path);
                    if (bitmap != null){
                        Log.e(TAG, "内存有缓存...");
                        photoHolder.bitmap = bitmap;
                    }else{
                        Log.e(TAG, "读取文件缓存...");
                        // The params are used as the file path at index 0, the holder at index 1
                        // and the bound position at index 3.
                        new AsyncTask<Object, Integer, PhotoHolder>(){
                            private Bitmap bitmap;
                            private int position;

                            @Override
                            protected PhotoHolder doInBackground(Object... params) {
                                PhotoHolder photoHolder = (PhotoHolder) params[1];
                                bitmap = ImageUtils.LoadImage(
                                    (String) params[0],
                                    photoHolder.width,
                                    photoHolder.height,
                                    ImageUtils.LoadType.FIT_WIDTH_HEIGHT
                                );
                                memoryCache.put((String) params[0], bitmap);
                                position = (Integer) params[3];
                                return photoHolder;
                            }

                            @Override
                            protected void onPostExecute(PhotoHolder photoHolder) {
                                // The row may have been rebound to another item while the file was
                                // decoded; then that item's image is the one to show.
                                if (photoHolder.position != position) {
                                    return;
                                }
                                photoHolder.bitmap = bitmap;
                                photoHolder.layLoad.setVisibility(View.GONE);
                                photoHolder.image.setImageBitmap(photoHolder.bitmap);
                                photoHolder.image.setVisibility(View.VISIBLE);
                            }

                        }.execute(path, photoHolder, ImageUtils.LoadType.FIT_WIDTH_HEIGHT, position);
                    }
                    // This bitmap is the local from the memory lookup, so it is non-null only on a
                    // memory hit; the file-decode path shows its image in onPostExecute.
                    if(bitmap != null && !bitmap.isRecycled()) {
                        setBitmap(photoHolder, bitmap, position);
                    }
                }else{
                    Log.e(TAG, "下载网络图片...");
                    // Shows the loading overlay at progress 1 so the bar is visible before the
                    // first progress callback.
                    photoHolder.layLoad.setVisibility(View.VISIBLE);
                    photoHolder.duffView.setProgress(1);
                    asyncDownloadImage(url, path, position);
                }
            }
        }

        Log.e("end", "==" + (System.currentTimeMillis() - start));
        return convertView;
    }

    /**
     * Starts a download for the item at this position only when its file cache is not valid; the
     * request goes through the URL deduplication.
     */
    private void loadImage(int position) {
        Photo prePhoto = lstPhotos.get(position);
        String preUrl = getImageUrl(prePhoto);
        String prePath = getFileCachePath(prePhoto, preUrl);
        if (!ImageUtils.isValidCache(prePath)){
            asyncDownloadImage(preUrl, prePath, position);
        }
    }

    private String getImageUrl(Photo photo){
        return photo.getSmallURL();
    }

    /**
     * The path depends only on the URL, so two photos with the same small URL share one cache
     * file.
     */
    private String getFileCachePath(Photo photo, String url) {
        return FileUtils.getFilePath(url, FileUtils.FileType.IMAGE);
    }

    private void asyncDownloadImage(String url, String path, int position) {
        boolean bShouldLoad = false;
        // Deduplicates downloads by URL: the first request registers the URL and starts the
        // download, and later requests for the same URL do nothing until the finish callback
        // removes it. The map is synchronized on itself, the lock below, because callbacks arrive
        // on pool threads.
        if(!mListLoadingURLs.containsKey(url)){
            synchronized (mListLoadingURLs) {
                if(mListLoadingURLs.containsKey(url)) {
                } else {
                    bShouldLoad = !mListLoadingURLs.containsKey(url);
                    mListLoadingURLs.put(url, path);
                }
            }
            if(bShouldLoad){
                // The listener carries the position of the request that started the download, so
                // progress and completion go only to that position.
                ImageUtils.asyncDownloadImage(
                    url,
                    path,
                    new PhotoDownloadListener(position),
                    m_pool
                );
            }
        }
    }

    /**
     * The payload of a handler message, holding the URL, the percentage and the position it
     * belongs to.
     */
    private class PhotoEntity{
        private String url;
        private int progress = 0;
        public int position = -1;
    }

    /**
     * Per-row state stored as the view tag; position is -1 until the first bind and afterwards
     * names the item the row shows.
     */
    public class PhotoHolder{
        public Bitmap bitmap = null;
        public int position = -1;
        public int width = 0;
        public int height = 0;

        private ImageView image;
        private PorterDuffView duffView;
        private RelativeLayout layLoad;
        public int retryCount = 0;
    }

    /**
     * The percentage is computed in double: 250 bytes written of 1000 gives (int)(0.25 * 100) =
     * 25. With fileLen 0 the division gives infinity or NaN, which the cast turns into
     * Integer.MAX_VALUE or 0. No message is sent when no holder shows this position.
     */
    private void sendDownloadMessage(String url, int position, long fileLen, long fileWrote, Message msg) {
        PhotoHolder photoHolder = findPhotoHolder(position);
        if(photoHolder != null){
            PhotoEntity progress = new PhotoEntity();
            progress.progress = (int) (fileWrote * 1.0 / fileLen * 100);
            progress.position = position;
            progress.url = url;

            msg.obj = progress;
            handler.sendMessage(msg);
        }
    }

    public class PhotoDownloadListener implements OnDownloadingFileListener{

        private int position;

        public PhotoDownloadListener(int position){
            this.position = position;
        }

        @Override
        public boolean onDownloadingFile(String URL, long fileLen, long fileWrote) {
            Message msg = handler.obtainMessage();
            msg.what = UPDATE_PROGRESS;
            sendDownloadMessage(URL, position, fileLen, fileWrote, msg);
            return true;
        }

        @Override
        public void onFinishingDownloadingFile(String URL, String fileSaveFullPath, long fileLen, long fileWrote) {
            Message msg = handler.obtainMessage();
            msg.what = FINISH_DOWNLOAD;
            if(mListLoadingURLs.containsKey(URL)){
                synchronized (mListLoadingURLs) {
                    if(mListLoadingURLs.containsKey(URL)){
                        mListLoadingURLs.remove(URL);
                        sendDownloadMessage(URL, position, fileLen, fileWrote, msg);
                    }
                }
            }
        }
    }

    /**
     * Besides showing the bitmap and hiding the loading overlay, this rebinds the holder to the
     * given position.
     */
    public void setBitmap(PhotoHolder photoHolder, Bitmap bitmap, int position){
        if (photoHolder != null && bitmap != null) {
            photoHolder.layLoad.setVisibility(View.GONE);
            photoHolder.image.setImageBitmap(bitmap);
            photoHolder.image.setVisibility(View.VISIBLE);
            photoHolder.position = position;
        }
    }

    /**
     * Opens PhotoActivity for the clicked position, passing the whole list, the paging values and
     * the total.
     */
    public class PhotoOnClickListener implements View.OnClickListener{
        public final static String PHOTOTOTAL = "photoTotal";
        private int position;

        public PhotoOnClickListener(int position){
            this.position = position;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, PhotoActivity.class);
            intent.putExtra(POSITION, position);
            intent.putExtra(PAGE, page);
            intent.putExtra(PAGE_SIZE, pageSize);
            // The cast succeeds only while lstPhotos is an ArrayList, as the constructor creates
            // it.
            intent.putParcelableArrayListExtra(PHOTOLIST, (ArrayList<? extends Parcelable>) lstPhotos);
            intent.putExtra(PHOTOTOTAL, photoTotal);
            context.startActivity(intent);
        }
    }

    /**
     * Public paging values that callers set; the click listener only forwards them in the intent.
     */
    public int page;
    public int pageSize;
}
