/*
 * Animates its own scroll with a Scroller. setSkipToWhichPage starts a run, and each computeScroll
 * during drawing moves one step and asks for another frame until the run ends.
 */
package net.torverex.android.singlezone.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

/**
 * 主界面的滑动面板，盖在左侧菜单之上。
 * 滚动到 scrollX = menuWidth - 宽度 时内容右移，露出左侧菜单，右边只留 menuWidth 宽；scrollX = 0 时内容铺满。
 */
public class HomeCenterLayout extends LinearLayout {

	/** 菜单打开时右侧留下的宽度（标题栏菜单按钮的宽度） */
	public int menuWidth;
	private Scroller scroller;

	public HomeCenterLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
	}

	/** 菜单的宽度设为露出部分的宽度 */
	public void setBrotherLayout(View brother) {
		ViewGroup.LayoutParams lp = brother.getLayoutParams();
		// Uses getWidth(), so it needs layout done first; the menu gets the same width as the
		// slide distance.
		lp.width = getWidth() - menuWidth;
		brother.setLayoutParams(lp);
	}

	/** true 滑开露出菜单，false 滑回铺满 */
	public void setSkipToWhichPage(boolean showMenu) {
		// Example: width 480 and menuWidth 80 give -400, shifting the content 400 pixels right.
		int toX = showMenu ? menuWidth - getWidth() : 0;
		// Starts from the current offset, so a run interrupted mid-slide continues from where it
		// is.
		scroller.startScroll(getScrollX(), 0, toX - getScrollX(), 0);
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}
}
