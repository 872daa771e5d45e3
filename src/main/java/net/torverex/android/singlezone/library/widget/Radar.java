package net.torverex.android.singlezone.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The AR view's radar: its own image as the dial, and on top the sites' dots (drawn north up by
 * ArTool.drawRadar) turned by the round angle so that the heading points up.
 */
public class Radar extends ImageView {

	private Bitmap bgbmp = null;
	private int round = 0;

	public Radar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The dots bitmap, the size of this view.
	 */
	public void setBgbmp(Bitmap bmp) {
		bgbmp = bmp;
		invalidate();
	}

	/**
	 * Degrees clockwise; the AR view passes minus the heading.
	 */
	public void setRound(int round) {
		this.round = round;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Bitmap b = bgbmp;
		if (b != null && !b.isRecycled()) {
			canvas.save();
			canvas.rotate(round, getWidth() / 2f, getHeight() / 2f);
			canvas.drawBitmap(b, 0, 0, null);
			canvas.restore();
		}
	}
}
