// Stand-in for the native vsapi engine's map tile record: one Web Mercator tile of the zone's map pyramid.
package com.fenmeto.jni;

public class vsapiMap {
	public int iLevel;
	public int iRow;
	public int iCol;
	public String sURL = "";
	/** tile corners in map degrees */
	public double dNorth;
	public double dWest;
	public double dSouth;
	public double dEast;
}
