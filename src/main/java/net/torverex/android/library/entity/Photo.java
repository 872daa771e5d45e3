/*
 * Parcelable photo record, so photos can be passed between components in Intents. Its four URL
 * strings and the wall height h go into the Parcel in one fixed order, and CREATOR reads them back
 * in that same order.
 */
package net.torverex.android.library.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A zone photo: original URL, cache key and the URLs sized for the wall and the viewer.
 */
public class Photo implements Parcelable {

	private String cache;
	private String sUrl;
	private String smallURL;
	private String bigURL;
	/** item height on the photo wall, -1 = not chosen yet */
	public int h = -1;

	public Photo() {
	}

	public String getCache() {
		return cache;
	}

	public void setCache(String cache) {
		this.cache = cache;
	}

	/**
	 * The getter name getsUrl is used as it stands by its callers.
	 */
	public String getsUrl() {
		return sUrl;
	}

	public void setsUrl(String sUrl) {
		this.sUrl = sUrl;
	}

	public String getSmallURL() {
		return smallURL;
	}

	public void setSmallURL(String smallURL) {
		this.smallURL = smallURL;
	}

	public String getBigURL() {
		return bigURL;
	}

	public void setBigURL(String bigURL) {
		this.bigURL = bigURL;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(cache);
		dest.writeString(sUrl);
		dest.writeString(smallURL);
		dest.writeString(bigURL);
		dest.writeInt(h);
	}

	public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {

		@Override
		public Photo createFromParcel(Parcel source) {
			// The fields are read in the order writeToParcel wrote them, so the -1 for "not
			// chosen" comes back unchanged.
			Photo photo = new Photo();
			photo.cache = source.readString();
			photo.sUrl = source.readString();
			photo.smallURL = source.readString();
			photo.bigURL = source.readString();
			photo.h = source.readInt();
			return photo;
		}

		@Override
		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};
}
