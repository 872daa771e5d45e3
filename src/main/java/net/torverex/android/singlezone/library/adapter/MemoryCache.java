package net.torverex.android.singlezone.library.adapter;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded photo wall thumbnails by file path. Bounded to an eighth of the heap, least recently
 * used first out. Evicted bitmaps are only dropped, never recycled, since a row may still show
 * them.
 */
public class MemoryCache {

	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	/**
	 * A null bitmap (a failed decode) is not stored.
	 */
	public void put(String key, Bitmap bmp) {
		if (key != null && bmp != null) {
			cache.put(key, bmp);
		}
	}

	public Bitmap get(String key) {
		if (key == null) {
			return null;
		}
		return cache.get(key);
	}
}
