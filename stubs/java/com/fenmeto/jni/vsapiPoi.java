// Stand-in for the native vsapi engine's POI record (com.fenmeto.jni.vsapiPoi): a map marker, scenic spot or facility.
package com.fenmeto.jni;

public class vsapiPoi {
	public int id;
	public int uZoneID;
	public int uSiteID;
	public int uContentID;
	public int uListPrice;
	public int uPrice;
	/** degrees x 3,600,000 */
	public int latitude;
	public int longitude;
	public String sName = "";
	/** comma-separated type ids; null when the POI has none */
	public String sTypeIDs;
	public String sDescription = "";
	public String sImage = "";
	public String sIcon = "";
	public String sAddress = "";
}
