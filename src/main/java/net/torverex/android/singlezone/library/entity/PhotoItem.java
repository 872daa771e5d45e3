/*
 * Holds a vsapiFile with two mutable values: h, which starts at -1, and progress.
 */
package net.torverex.android.singlezone.library.entity;

import com.fenmeto.jni.vsapiFile;

public class PhotoItem {
	public vsapiFile vsapiFile;
	public int h = -1;
	public Float progress;
	
	public PhotoItem(vsapiFile vsapiFile) {
		this.vsapiFile = vsapiFile;
	}

}
