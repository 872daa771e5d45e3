package net.torverex.android.singlezone.library.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import net.torverex.android.singlezone.library.R;

/**
 * One cell of the photo wall: the photo (R.id.image) under its loading overlay (R.id.lay_load
 * holding the R.id.duffView progress logo), as tall as given and as wide as its column.
 */
public class PhotoItemView extends FrameLayout {

	public PhotoItemView(Context context, int height) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.photo_item, this);
		// Set before the list adds the cell: the adapters read and resize these params at once.
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height));
	}
}
