/*
 * A LinearLayout that inflates the title bar into itself and applies its XML attributes once when
 * built. After that the screen changes the title, the right icon and both click handlers through
 * setters over the looked-up child views.
 */
package net.torverex.android.library.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.torverex.android.singlezone.library.R;

/**
 * 标题栏：左右两个图片按钮和居中的标题（布局 title）。
 * XML 属性 left_visbility、right_visbility（默认显示）和 title_text。
 */
public class TitleLayout extends LinearLayout {

	protected View layTitle;
	protected ImageView imgLeft;
	protected ImageView imgRight;
	protected TextView txtTitle;

	public TitleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated with this as root, so the views looked up below are children of this layout.
		inflate(context, R.layout.title, this);
		layTitle = findViewById(R.id.lay_title);
		imgLeft = (ImageView) findViewById(R.id.img_back);
		imgRight = (ImageView) findViewById(R.id.img_share);
		txtTitle = (TextView) findViewById(R.id.txt_title);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.title_view);
		imgLeft.setVisibility(a.getBoolean(R.styleable.title_view_left_visbility, true) ? View.VISIBLE : View.GONE);
		imgRight.setVisibility(a.getBoolean(R.styleable.title_view_right_visbility, true) ? View.VISIBLE : View.GONE);
		// Without title_text the string is null and the title shows empty.
		txtTitle.setText(a.getString(R.styleable.title_view_title_text));
		// The TypedArray goes back to the pool only after every attribute is read.
		a.recycle();
	}

	public void setTitle(String title) {
		txtTitle.setText(title);
	}

	public String getTitle() {
		return txtTitle.getText().toString();
	}

	public void setLeftImageViewOnClickListener(View.OnClickListener l) {
		imgLeft.setOnClickListener(l);
	}

	public void setRightImageViewResource(int resId) {
		imgRight.setImageResource(resId);
	}

	/**
	 * Takes View.VISIBLE, INVISIBLE or GONE and overrides the right_visbility attribute.
	 */
	public void setRightImageViewVisibility(int visibility) {
		imgRight.setVisibility(visibility);
	}

	public void setRightImageViewOnClickListener(View.OnClickListener l) {
		imgRight.setOnClickListener(l);
	}
}
