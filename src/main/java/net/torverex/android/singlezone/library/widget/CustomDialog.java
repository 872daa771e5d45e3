/*
 * A Dialog whose message and two button labels are set from string resource ids, and whose buttons
 * report clicks to the listeners the caller attaches.
 */
package net.torverex.android.singlezone.library.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.torverex.android.singlezone.library.R;

/**
 * 提示对话框：一条消息和左右两个按钮（布局 custom_dialog）。
 * 按钮不会自行关闭对话框，由监听器决定。
 */
public class CustomDialog extends Dialog {

	private TextView message;
	private Button btnLeft;
	private Button btnRight;

	public CustomDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.custom_dialog);
		// Looked up only after setContentView, since before that the dialog has no such views;
		// each setter below works on one of these.
		message = (TextView) findViewById(R.id.message);
		btnLeft = (Button) findViewById(R.id.btn_left);
		btnRight = (Button) findViewById(R.id.btn_right);
	}

	public void setMessage(int resId) {
		message.setText(resId);
	}

	public void setLeftButtonText(int resId) {
		btnLeft.setText(resId);
	}

	public void setLeftButtonListener(View.OnClickListener l) {
		btnLeft.setOnClickListener(l);
	}

	public void setRightButtonText(int resId) {
		btnRight.setText(resId);
	}

	public void setRightButtonListener(View.OnClickListener l) {
		btnRight.setOnClickListener(l);
	}
}
