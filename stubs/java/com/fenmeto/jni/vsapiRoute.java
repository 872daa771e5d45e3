// Stand-in for the native vsapi engine's route record (com.fenmeto.jni.vsapiRoute).
package com.fenmeto.jni;

public class vsapiRoute {
	public int id;
}
