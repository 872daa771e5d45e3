package net.torverex.android.library.entity;

import net.torverex.android.library.maputils.CPoint;
import android.graphics.Bitmap;

import com.fenmeto.jni.vsapiMap;

/**
 * One map tile: its record, local cache file, loaded bitmap and corners in map degrees.
 */
public class MapPieceInfo {

	public vsapiMap aMap;
	/** local cache file of the tile */
	public String path;
	public boolean isDownloaded;
	public Bitmap bmp;
	/** north-west corner */
	public CPoint pointToLeftTop;
	/** south-east corner */
	public CPoint pointToRightBottom;
}
