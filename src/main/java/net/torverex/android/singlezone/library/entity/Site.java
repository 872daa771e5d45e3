/*
 * Public-field record for one site, filled by SiteManager.getNearbySites; distance stays null
 * until it is set.
 */
package net.torverex.android.singlezone.library.entity;

public class Site {

	public int id;

	public double latitude;

	public double longitude;

	public Integer distance;

	public String sName;

	public String sAbName;

	public String sAddress;

	public String sImage;
	
	public int uContentID;
	
	public int iListPrice;

	public int iPrice;

	@Override
	public String toString() {
		// Only id, sAbName, the coordinates and distance go into the log text.
		return "Zone [id=" + id + ", sAbName=" + sAbName + ", latitude="
				+ latitude + ", longitude=" + longitude + ", distance="
				+ distance+"]";
	}
}
