package net.torverex.android.singlezone.library.entity;

/**
 * A point on the radar, in pixels of the radar view, with the distance level of its site.
 */
public class ScreenPoi {

	public int level;

	public double x;

	public double y;

	public ScreenPoi() {
	}

	public ScreenPoi(int level, double x, double y) {
		this.level = level;
		this.x = x;
		this.y = y;
	}
}
