package net.torverex.android.singlezone.library.entity;

/**
 * Plain holder for a menu entry's image and text; setImage and getImage use imageName, setText and
 * getText use textName.
 */
public class MenuClass {
	private String imageName;
	private String textName;

	/**
	 * @return the image
	 */
	public String getImage() {
		return imageName;
	}

	/**
	 * @param image
	 *            the image to set
	 */
	public void setImage(String image) {
		this.imageName = image;
	}

	public void setText(String textName) {
		this.textName = textName;
	}

	public String getText() {
		return this.textName;
	}

}
