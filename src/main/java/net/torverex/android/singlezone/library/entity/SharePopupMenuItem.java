/*
 * Plain data holder with three public fields and no behavior; its Integer fields may be null.
 */
package net.torverex.android.singlezone.library.entity;

public class SharePopupMenuItem {

	public Integer position;

	public Integer menuDrawable;

	public String menuName;
}
