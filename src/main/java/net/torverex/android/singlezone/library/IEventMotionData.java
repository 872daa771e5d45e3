/*
 * Contract for a touch handler that an activity feeds each MotionEvent, exposing its gesture
 * state.
 */
package net.torverex.android.singlezone.library;

import android.view.MotionEvent;

public interface IEventMotionData {
	
	boolean motionListener(MotionEvent event);
	
	public float getmLastMotionX() ;

	public void setmLastMotionX(float mLastMotionX) ;

	public boolean isCatch() ;

	public void setCatch(boolean isCatch) ;

}
