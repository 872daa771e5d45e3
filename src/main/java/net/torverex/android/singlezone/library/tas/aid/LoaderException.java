/*
 * Checked exception the loaders throw when a vsapi call fails, built from a message or wrapping
 * another exception.
 */
package net.torverex.android.singlezone.library.tas.aid;

public class LoaderException extends Exception {
	private static final long serialVersionUID = 1L;
	public LoaderException() {
		super();
	}
	
	public LoaderException(String reason) {
		super(reason);
	}
	
	public LoaderException(Exception ex) {
		super(ex);
	}
}
