/*
 * Lets callers swap the title bar's background and its left button image by resource id, on the
 * views the shared base title layout already holds.
 */
package net.torverex.android.singlezone.library.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 标题栏，可换背景和左侧按钮图片
 */
public class TitleLayout extends net.torverex.android.library.widget.TitleLayout {

	public TitleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setTitleLayoutBackground(int resId) {
		layTitle.setBackgroundResource(resId);
	}

	public void setLeftImageViewResource(int resId) {
		imgLeft.setImageResource(resId);
	}
}
