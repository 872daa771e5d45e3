// Stand-in for the native vsapi engine's content record (com.fenmeto.jni.vsapiContent): the intro text or a guide app.
package com.fenmeto.jni;

public class vsapiContent {
	public int id;
	public String sName = "";
	public String sDescription = "";
	public String sPlacard = "";
	/** degrees x 3,600,000 */
	public int latitude;
	public int longitude;
	/** fen */
	public int uPrice;
	/** bytes */
	public int iSize;
	public String sIcon = "";
	public String sInstall = "";
}
