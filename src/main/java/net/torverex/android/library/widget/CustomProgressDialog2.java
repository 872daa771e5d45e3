/*
 * A Dialog in the caller's theme that shows only that layout once built and adds no behaviour of
 * its own.
 */
package net.torverex.android.library.widget;

import android.app.Dialog;
import android.content.Context;

import net.torverex.android.singlezone.library.R;

/**
 * 加载中对话框（布局 custom_progresss_dialog）
 */
public class CustomProgressDialog2 extends Dialog {

	public CustomProgressDialog2(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.custom_progresss_dialog);
	}
}
