/*
 * Turns a horizontal swipe that starts within 100 px of the left edge into a drag of
 * MenuActivity.homeCenterLayout, and on release either returns to the left menu or cancels.
 * mLastMotionX and isCatch carry state from ACTION_DOWN through the MOVE and UP events of one
 * gesture, so a gesture is only handled if its DOWN was seen first. The return value tells the
 * caller whether the event was consumed.
 */
package net.torverex.android.singlezone.library;

import android.app.Activity;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import net.torverex.android.library.util.Util;

public class EventMotionWorkData implements IEventMotionData {
	private float mLastMotionX = 0;
	private boolean isCatch = true;
	private Activity act;
	
	public EventMotionWorkData(Activity act){
		this.act = act;
	}

	public float getmLastMotionX() {
		return mLastMotionX;
	}

	public void setmLastMotionX(float mLastMotionX) {
		this.mLastMotionX = mLastMotionX;
	}

	public boolean isCatch() {
		return isCatch;
	}

	public void setCatch(boolean isCatch) {
		this.isCatch = isCatch;
	}

	

	@Override
	public boolean motionListener(MotionEvent event) {
		boolean consumed = false;
		// While MenuActivity.overlayView is visible every event is ignored and false is returned, so the
		// touch passes on.
		if(MenuActivity.overlayView.getVisibility()!=View.VISIBLE){
		// A DOWN further right than x = 100 turns tracking off for the whole gesture. Every later
		// MOVE and UP then falls through with isCatch false and returns false.
		if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() > 100) {
			isCatch = false;
			return consumed;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = event.getX();
			Log.e("lastMotion","RawX=="+event.getRawX()+"last=="+mLastMotionX);
			isCatch = true;
			consumed = true;
			break;
		case MotionEvent.ACTION_MOVE:
			
			if (isCatch) {

				float x = event.getX();
				// The distance is measured from the x recorded at DOWN, not from the previous
				// MOVE, because mLastMotionX is only set on DOWN.
				int distanceX = (int) (x - mLastMotionX);
				Log.e("distanceX", "===" + distanceX);
				// The layout only scrolls while its new scroll position would stay negative, that
				// is, while it is shifted right. Example: scrollX 0 and distanceX 30 give -30, so
				// it scrolls; a leftward move from scrollX 0 gives a positive value and is
				// ignored.
				if ((MenuActivity.homeCenterLayout.getScrollX() + (-distanceX) < 0)) {
					// Once the finger's screen x is within menuWidth of the right edge, the event
					// is still consumed but the layout is not moved further.
					if(event.getRawX()>= Util.getViewWidthInPix(act)-MenuActivity.homeCenterLayout.menuWidth){
						consumed = true;
					}else{
						MenuActivity.homeCenterLayout.scrollBy(-distanceX, 0);
						consumed = true;
					}
					
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			Log.e("距离=","=="+event.getRawX()+"速度"+(event.getRawX()-mLastMotionX)/event.getEventTime()+"=="+mLastMotionX+"=="+Util.getViewWidthInPix(act)/2+"=="+isCatch);
			// Example: on a 720 px wide screen the distance threshold is 240 px, so a 300 px swipe
			// opens the menu. A shorter swipe still opens it if its speed in px per ms since DOWN
			// is above 40.
			if (isCatch) {
				// 滑动距离或速度足够时返回左侧菜单
				if ((event.getRawX()-mLastMotionX) > Util.getViewWidthInPix(act)/3
						|| (event.getRawX()-mLastMotionX)/(event.getEventTime()-event.getDownTime()) > 40)
				{
					Log.e("距离=","=="+(event.getX()-mLastMotionX)+"=="+event.getDownTime());
					// The overlay is made visible after returning to the menu, so from then on
					// motionListener ignores all touches.
					MenuActivity.backToLeftMenu();
					MenuActivity.overlayView.setVisibility(View.VISIBLE);
				}
				else
					MenuActivity.homeCenterLayout.setSkipToWhichPage(false);
			}
			break;
		}
		}

		return consumed;
	}

}
