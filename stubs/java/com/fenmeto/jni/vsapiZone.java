// Stand-in for the native vsapi engine's zone record (com.fenmeto.jni.vsapiZone).
package com.fenmeto.jni;

public class vsapiZone {
	public int id;
}
