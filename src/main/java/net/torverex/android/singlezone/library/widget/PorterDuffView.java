package net.torverex.android.singlezone.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import net.torverex.android.singlezone.library.R;

/**
 * A loading logo that takes the foreground colour from the bottom up as the progress goes from 0
 * to max. With the attribute repeat the logo is tiled over the whole view instead of drawn once.
 */
public class PorterDuffView extends ImageView {

	private int max = 100;
	private int progress = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PorterDuffView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PorterDuffView);
		boolean repeat = a.getBoolean(R.styleable.PorterDuffView_repeat, false);
		a.recycle();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		Drawable d = getDrawable();
		if (repeat && d instanceof BitmapDrawable) {
			((BitmapDrawable) d).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			setScaleType(ScaleType.FIT_XY);
		}
	}

	public void setMax(int max) {
		this.max = max < 0 ? 0 : max;
		invalidate();
	}

	public void setForegroundColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	/**
	 * Clamped to 0..max: a zero-length download gives 0 or Integer.MAX_VALUE.
	 */
	public void setProgress(int progress) {
		if (progress < 0) {
			progress = 0;
		} else if (progress > max) {
			progress = max;
		}
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		int sc = canvas.saveLayer(0, 0, w, h, null);
		super.onDraw(canvas);
		if (max > 0 && progress > 0) {
			// SRC_ATOP keeps the logo's shape and paints the done part in the foreground colour.
			canvas.drawRect(0, h - (float) h * progress / max, w, h, paint);
		}
		canvas.restoreToCount(sc);
	}
}
