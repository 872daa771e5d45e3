package net.torverex.android.singlezone.library.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.entity.Site;

/**
 * One site's label over the camera picture: its name and distance. Level 1 is the nearest band
 * (the large label), 3 the farthest (the small one). The label is drawn from the current zone
 * and level, which the AR screen copies in from freshly built views.
 */
public class ArView extends View {

	/** Screen centre of the label, set when the site is in the camera's view. */
	public int x;
	/** Top of the label as its band places it. */
	public int y;
	/** Top of the label once its height is known; 0 until then. */
	public int y2;
	public int height;
	public int width;
	/** Bearing of the site from the viewer, degrees clockwise from north. */
	public int angle;
	public int level;
	public Site zone;

	private final TextPaint namePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	private final TextPaint distancePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

	public ArView(Context context, Site site, int level) {
		super(context);
		this.zone = site;
		this.level = level;
		Resources res = context.getResources();
		if (level == 1) {
			width = res.getDimensionPixelSize(R.dimen.ar_poi_l_width);
			height = res.getDimensionPixelSize(R.dimen.ar_poi_l_height);
			setBackgroundResource(R.drawable.arview_l);
		} else if (level == 2) {
			width = res.getDimensionPixelSize(R.dimen.ar_poi_m_width);
			height = res.getDimensionPixelSize(R.dimen.ar_poi_m_height);
			setBackgroundResource(R.drawable.arview_m);
		} else {
			width = res.getDimensionPixelSize(R.dimen.ar_poi_s_width);
			height = res.getDimensionPixelSize(R.dimen.ar_poi_s_height);
			setBackgroundResource(R.drawable.arview_s);
		}
		namePaint.setColor(Color.WHITE);
		namePaint.setTextAlign(Paint.Align.CENTER);
		namePaint.setFakeBoldText(true);
		distancePaint.setColor(Color.WHITE);
		distancePaint.setTextAlign(Paint.Align.CENTER);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(width, height);
	}

	/**
	 * The AR screen moves the label with this after copying in a new zone, so redraw as well.
	 */
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (zone == null) {
			return;
		}
		int w = getWidth();
		int h = getHeight();
		namePaint.setTextSize(h * 0.34f);
		distancePaint.setTextSize(h * 0.26f);
		String name = zone.sName == null ? "" : zone.sName;
		name = TextUtils.ellipsize(name, namePaint, w * 0.9f, TextUtils.TruncateAt.END).toString();
		canvas.drawText(name, w / 2f, h * 0.46f, namePaint);
		canvas.drawText(getDistanceText(), w / 2f, h * 0.82f, distancePaint);
	}

	private String getDistanceText() {
		if (zone.distance == null) {
			return "";
		}
		int d = zone.distance;
		if (d < 1000) {
			return d + "米";
		}
		return String.format("%.1f公里", d / 1000.0);
	}

	@Override
	public String toString() {
		return "ArView [zone=" + zone + ", x=" + x + ", y=" + y + ", y2=" + y2 + ", level=" + level
				+ ", angle=" + angle + "]";
	}
}
