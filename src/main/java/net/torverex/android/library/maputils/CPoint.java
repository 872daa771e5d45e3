package net.torverex.android.library.maputils;

import android.graphics.drawable.Drawable;

import com.fenmeto.jni.vsapiPoi;

/**
 * A point in map degrees (GCJ-02) with the POI it marks and the POI overlay's label layout state.
 * Keeps identity equals/hashCode: it is a HashMap key and two POIs may share coordinates.
 */
public class CPoint {

	private double latitude;
	private double longitude;
	private vsapiPoi poi;
	/** Index of the POI in the source list. */
	private int sort;

	public String[] types;
	/** 是否设施 */
	public boolean isSheshi;
	/** 0 = not laid out yet, 2 = dropped from the layout area */
	public int state;
	public Drawable drawable;

	/** Shifted label position in degrees, 0 = not shifted. */
	private double envlatitude;
	private double envlongitude;
	private double fontHeight;
	private double iconHeight;
	private double pointWidth;

	/** A point already in map degrees; raw (WGS-84) points go through MapUtil.getRectifyPoint. */
	public CPoint(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public vsapiPoi getPoi() {
		return poi;
	}

	public void setPoi(vsapiPoi poi) {
		this.poi = poi;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public void setEnvlatitude(double envlatitude) {
		this.envlatitude = envlatitude;
	}

	public void setEnvlongitude(double envlongitude) {
		this.envlongitude = envlongitude;
	}

	public void setFontHeight(double fontHeight) {
		this.fontHeight = fontHeight;
	}

	public void setIconHeight(double iconHeight) {
		this.iconHeight = iconHeight;
	}

	public void setPointWidth(double pointWidth) {
		this.pointWidth = pointWidth;
	}
}
