/*
 * Stand-in for the feedback screen of the old Umeng feedback SDK, which no registry serves: a text
 * field and a send button, built in code. What is sent is appended, with its time, to the app's
 * file feedback.txt (under getFilesDir()).
 */
package com.umeng.fb.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SendFeedback extends Activity {

	public static final String EXTRA_GO_BACK = "go_back";
	private static final String FEEDBACK_FILE = "feedback.txt";

	private EditText content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int pad = (int) (12 * getResources().getDisplayMetrics().density);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(pad, pad, pad, pad);

		LinearLayout bar = new LinearLayout(this);
		bar.setGravity(Gravity.CENTER_VERTICAL);
		if (getIntent().getBooleanExtra(EXTRA_GO_BACK, false)) {
			Button back = new Button(this);
			back.setText("返回");
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			bar.addView(back);
		}
		TextView title = new TextView(this);
		title.setText("意见反馈");
		title.setTextSize(20);
		title.setPadding(pad, 0, 0, 0);
		bar.addView(title);
		root.addView(bar);

		content = new EditText(this);
		content.setHint("请输入您的意见或建议");
		content.setGravity(Gravity.TOP);
		content.setMinLines(5);
		root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		Button send = new Button(this);
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		root.addView(send, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		setContentView(root);
	}

	private void send() {
		String text = content.getText().toString().trim();
		if (text.length() == 0) {
			Toast.makeText(this, "请输入反馈内容", Toast.LENGTH_SHORT).show();
			return;
		}
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
		try {
			// Unlike the Umeng SDK, which uploads feedback to Umeng's servers, this stub only
			// writes locally; the true argument opens the file for appending, so each send adds an
			// entry below the earlier ones instead of replacing them.
			Writer out = new OutputStreamWriter(new FileOutputStream(new File(getFilesDir(), FEEDBACK_FILE), true), "UTF-8");
			try {
				out.write(time + "\n" + text + "\n\n");
			} finally {
				out.close();
			}
		} catch (IOException e) {
			Toast.makeText(this, "反馈保存失败", Toast.LENGTH_SHORT).show();
			return;
		}
		Toast.makeText(this, "反馈已发送，谢谢！", Toast.LENGTH_SHORT).show();
		finish();
	}
}
