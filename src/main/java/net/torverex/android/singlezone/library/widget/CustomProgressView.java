/*
 * Draws a mask bitmap faint in full and solid over its lower filled part, centred above a percent
 * label. Setters store max and progress and ask for a redraw. onDraw reads each value once into a
 * local and derives both the fill height and the percent from that pair, so each value stays the
 * same for the whole frame.
 */
package net.torverex.android.singlezone.library.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import net.torverex.android.singlezone.library.R;

/**
 * Download progress: the mask image fills in from the bottom as the progress goes from 0 to max,
 * with the percent below it. setMax, getMax and setProgress may be called from worker threads.
 */
public class CustomProgressView extends View {

	/**
	 * Volatile so a value set on a worker thread is seen by the UI thread's draw.
	 */
	private volatile int max = 100;
	private volatile long progress = 0;
	private Bitmap mask = null;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final Rect dst = new Rect();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int gap;

	public CustomProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		textPaint.setColor(Color.GRAY);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
				getResources().getDisplayMetrics()));
		gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4,
				getResources().getDisplayMetrics());
		mask = BitmapFactory.decodeResource(getResources(), R.drawable.load_foreground);
	}

	public void setMaskImage(int resId) {
		mask = BitmapFactory.decodeResource(getResources(), resId);
		requestLayout();
		invalidate();
	}

	public void setMax(int max) {
		// A negative max becomes 0, which draws no fill and 0%; progress is cut back so it never
		// exceeds the new max.
		this.max = max < 0 ? 0 : max;
		if (progress > this.max) {
			progress = this.max;
		}
		postInvalidate();
	}

	public int getMax() {
		return max;
	}

	/**
	 * Clamped to 0..max: a zero-length download reports 0 or Long.MAX_VALUE.
	 */
	public void setProgress(long progress) {
		// Read once so the clamp uses one max even if setMax runs meanwhile.
		int m = max;
		if (progress < 0) {
			progress = 0;
		} else if (progress > m) {
			progress = m;
		}
		this.progress = progress;
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Bitmap b = mask;
		int textHeight = (int) Math.ceil(textPaint.descent() - textPaint.ascent());
		// Wide enough for the mask or for the full "100%" label, whichever is larger.
		int w = Math.max(b != null ? b.getWidth() : 0, (int) textPaint.measureText("100%"));
		// Mask, gap and one text line stacked; without a mask, only the text line.
		int h = (b != null ? b.getHeight() + gap : 0) + textHeight;
		w += getPaddingLeft() + getPaddingRight();
		h += getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(Math.max(w, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(h, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int m = max;
		long p = progress;
		// Example: max 200 and progress 50 give 25. Max 0 gives 0% rather than dividing by zero.
		int percent = m > 0 ? (int) (p * 100 / m) : 0;
		Bitmap b = mask;
		int textHeight = (int) Math.ceil(textPaint.descent() - textPaint.ascent());
		int cx = getWidth() / 2;
		int top = getPaddingTop();
		int bottom = getHeight() - getPaddingBottom();
		if (b != null && !b.isRecycled()) {
			// The mask keeps its size when there is room, else it is scaled down to fit.
			float scale = Math.min(1f, Math.min(
					(getWidth() - getPaddingLeft() - getPaddingRight()) / (float) b.getWidth(),
					(bottom - top - textHeight - gap) / (float) b.getHeight()));
			// Math.max keeps a negative scale, which occurs when padding and text leave no room,
			// from giving negative sizes.
			int mw = (int) (b.getWidth() * Math.max(scale, 0));
			int mh = (int) (b.getHeight() * Math.max(scale, 0));
			// Centres mask, gap and text together in the height left between the paddings.
			top += (bottom - top - mh - gap - textHeight) / 2;
			dst.set(cx - mw / 2, top, cx - mw / 2 + mw, top + mh);
			// The whole image faint, then the done part from the bottom up at full strength.
			paint.setAlpha(70);
			canvas.drawBitmap(b, null, dst, paint);
			// Example: mh 120 and progress 30 of 100 fill the bottom 36 pixels.
			int filled = m > 0 ? (int) (mh * p / m) : 0;
			canvas.save();
			canvas.clipRect(dst.left, dst.bottom - filled, dst.right, dst.bottom);
			paint.setAlpha(255);
			canvas.drawBitmap(b, null, dst, paint);
			canvas.restore();
			top += mh + gap;
		} else {
			top += (bottom - top - textHeight) / 2;
		}
		// Subtracting the negative ascent puts the text's top at top, under the mask.
		canvas.drawText(percent + "%", cx, top - textPaint.ascent(), textPaint);
	}
}
