/*
 * Loads the bitmap for one map piece in three steps: download to piece.path with retries, then
 * either load the file directly when its URL contains "unencrypt" or decrypt it through
 * SpotManager before decoding. The result is stored in piece.bmp, and the piece is then sent to
 * the caller's Handler. The message is ReDrawMapView when a bitmap is present and bmpLoad_failed
 * otherwise. The int constants are the message codes that Handler receives.
 */
package net.torverex.android.singlezone.library.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.util.File.ImageUtils;
import com.android.util.http.client.FileDownloadUtils;

import java.io.IOException;

import net.torverex.android.library.entity.MapPieceInfo;
import net.torverex.android.library.logic.SpotManager;

public class MapsOverlayUtil {
	/**
	 * The loop runs i from 0 to this value inclusive, so a piece gets up to 4 download attempts.
	 */
	public static final int MAX_DOWNLOAD_REPEAT_TIMES = 3;

	public static final int GetNewMaps = 1;	//请求获取最新地图
	public static final int UpdateMapView = 4;	//更新MapView
	public static final int ReDrawMapView = 5;	//重绘地图层
	public static final int UpdateMapView2 = 6;	//更新MapView2

	//图片加载状态
	public static final int bmpLoad_success = 2;
	public static final int bmpLoad_failed = 3;


	//无加密的缓存图片地址中包含此字符
	public static final String MAP_PIECE_UNENCRYPT = "unencrypt";

	public static final int DelayMillis = 1000;

	/**
	 * 加载图片。<br>
	 * 下载图片 --> 判断是否加密 --> 读取/解析图片
	 * @param piece 待加载的mapPiece对象
	 * @return piece 为 null 时返回 false，否则返回 true
	 */
	public static boolean loadBitmap(MapPieceInfo piece, Handler handler) {

		if (piece == null) {
			return false;
		}
		boolean state = true;
		try {
			// A piece that already has a bitmap is not loaded again, but the handler still
			// receives ReDrawMapView.
			if (piece.bmp == null) {

				Log.d("get key3", "开始获取:" + piece.aMap.sURL);

				//如果未下载，则先下载图片
				if (!piece.isDownloaded) {

					boolean isOK = false;
					for (int i = 0; i <= MAX_DOWNLOAD_REPEAT_TIMES; i++) {
						// Attempts stop at the first success; isOK keeps the result of the last
						// attempt.
						isOK = FileDownloadUtils.syncDownloadFile(piece.aMap.sURL, piece.path, null, 604800L);
						if (isOK) {
							break;
						}
					}
					if (!isOK) {
						piece.isDownloaded = false;
						Log.d("get key4", "获取失败:" + piece.aMap.sURL);
					}else{
						piece.isDownloaded = true;
						Log.d("get key4", "获取成功:" + piece.aMap.sURL);
					}
				}

				//解密或直接读取图片
				if (piece.aMap.sURL.indexOf(MAP_PIECE_UNENCRYPT)>-1) {
					//直接读取缓存
					Bitmap mBitmap = ImageUtils.LoadImage(piece.path, -1, -1, ImageUtils.LoadType.AUTO);
					if (mBitmap == null) {
						piece.isDownloaded = false;
						Log.d("get key4", "读取失败:" + piece.aMap.sURL);
					}else{
						piece.bmp = mBitmap;
						Log.d("get key4", "读取成功:" + piece.aMap.sURL);
					}
				}
				//解密图片
				else {
					// createBitmap stores the bitmap in piece.bmp itself, so nothing is assigned
					// here.
					if (createBitmap(piece) == null) {
						piece.isDownloaded = false;
						Log.d("get key4", "解码失败:" + piece.aMap.sURL);
					}else{
						Log.d("get key4", "解码成功:" + piece.aMap.sURL);
					}
				}
			}
		}
		catch (OutOfMemoryError e) {
			// Only these two are caught; any other throwable leaves the method before a message is
			// sent.
			piece.isDownloaded = false;
			e.printStackTrace();
		} catch (IOException e) {
			piece.isDownloaded = false;
			e.printStackTrace();
		}

		// A piece left without a bitmap is reported as failed, so the overlay forgets it; else redraw.
		Message msg = new Message();
		msg.what = piece.bmp == null ? bmpLoad_failed : ReDrawMapView;
		msg.obj = piece;
		handler.sendMessage(msg);
		// Always true here. Failure shows through the message, piece.bmp and piece.isDownloaded.
		return state;
	}

	/**
	 * 解密图片
	 */
	public static Bitmap createBitmap(MapPieceInfo piece) throws IOException, OutOfMemoryError {

		//解密图片
		byte[] bs = SpotManager.decode(piece.path);
		//创建bitmap
		piece.bmp = BitmapFactory.decodeByteArray(bs, 0, bs.length);
		// Null when BitmapFactory cannot decode the decrypted bytes, and piece.bmp is then null as
		// well.
		return piece.bmp;
	}
}
