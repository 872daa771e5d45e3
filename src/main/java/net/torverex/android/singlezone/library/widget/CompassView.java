package net.torverex.android.singlezone.library.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The AR view's compass: its image turned about its centre by the last direction given, so the
 * north arrow keeps pointing north as the phone turns.
 */
public class CompassView extends ImageView {

	private int direction = 0;

	public CompassView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Degrees clockwise; the AR view passes minus the heading.
	 */
	public void updateDirection(int direction) {
		this.direction = direction;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(direction, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}
