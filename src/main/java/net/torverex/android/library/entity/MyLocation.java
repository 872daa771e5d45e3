package net.torverex.android.library.entity;

/**
 * The phone's position in map degrees (GCJ-02); 0/0 means no fix yet.
 */
public class MyLocation {

	private double latitude;
	private double longitude;
	/** accuracy in metres */
	private float radius;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}
}
