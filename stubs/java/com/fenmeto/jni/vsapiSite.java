// Stand-in for the native vsapi engine's site record (com.fenmeto.jni.vsapiSite): a site on a route.
package com.fenmeto.jni;

public class vsapiSite {
	public int id;
	public String sName = "";
	/** degrees x 3,600,000 */
	public int latitude;
	public int longitude;
}
