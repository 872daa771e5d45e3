/*
 * Single-method callback for objects that can refresh themselves.
 */
package net.torverex.android.singlezone.library;

public interface IRefresher {

	public void refresh();
	
}
