// Stand-in for the native vsapi engine's file record (com.fenmeto.jni.vsapiFile): a file of a POI, a content or a zone.
package com.fenmeto.jni;

public class vsapiFile {
	/** 3 picture, 2 audio */
	public int iType;
	public String sURL = "";
	public String sCache = "";
}
