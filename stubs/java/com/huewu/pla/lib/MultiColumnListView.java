/*
 * Stand-in for MultiColumnListView of the PLA (PinterestLikeAdapterView) library, which no registry
 * serves: a vertically scrolling list that puts each adapter view into the shortest of its columns
 * (attribute plaColumnNumber, 2 by default). A data change rebinds every item to its own view and
 * appends the new ones, so the scroll position stays.
 */
package com.huewu.pla.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.huewu.pla.lib.internal.PLA_AbsListView;

import java.util.ArrayList;

public class MultiColumnListView extends PLA_AbsListView {

	private final LinearLayout[] mColumns;
	private final ArrayList<View> mItems = new ArrayList<View>();
	private ListAdapter mAdapter;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	private final View.OnClickListener mItemClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = mItems.indexOf(v);
			if (position >= 0) {
				performItemClick(v, position, mAdapter.getItemId(position));
			}
		}
	};

	public MultiColumnListView(Context context) {
		this(context, null);
	}

	public MultiColumnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		int columnNumber = 2;
		if (attrs != null) {
			for (int i = 0; i < attrs.getAttributeCount(); i++) {
				if ("plaColumnNumber".equals(attrs.getAttributeName(i))) {
					columnNumber = attrs.getAttributeIntValue(i, 2);
				}
			}
		}
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		mColumns = new LinearLayout[Math.max(1, columnNumber)];
		for (int c = 0; c < mColumns.length; c++) {
			mColumns[c] = new LinearLayout(context);
			mColumns[c].setOrientation(LinearLayout.VERTICAL);
			row.addView(mColumns[c], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		addView(row, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		clear();
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		fill();
	}

	private void clear() {
		for (LinearLayout column : mColumns) {
			column.removeAllViews();
		}
		mItems.clear();
	}

	private void fill() {
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		if (count < mItems.size()) {
			clear();
		}
		for (int i = 0; i < count; i++) {
			if (i < mItems.size()) {
				View old = mItems.get(i);
				LinearLayout column = (LinearLayout) old.getParent();
				View v = mAdapter.getView(i, old, column);
				if (v != old) {
					int index = column.indexOfChild(old);
					column.removeViewAt(index);
					column.addView(v, index);
					v.setOnClickListener(mItemClick);
					mItems.set(i, v);
				}
			} else {
				LinearLayout column = shortestColumn();
				View v = mAdapter.getView(i, null, column);
				column.addView(v);
				v.setOnClickListener(mItemClick);
				mItems.add(v);
			}
		}
		invokeOnScroll();
	}

	private LinearLayout shortestColumn() {
		LinearLayout shortest = mColumns[0];
		int min = Integer.MAX_VALUE;
		for (LinearLayout column : mColumns) {
			int h = 0;
			for (int i = 0; i < column.getChildCount(); i++) {
				h += itemHeight(column.getChildAt(i));
			}
			if (h < min) {
				min = h;
				shortest = column;
			}
		}
		return shortest;
	}

	private int itemHeight(View v) {
		ViewGroup.LayoutParams lp = v.getLayoutParams();
		if (lp != null && lp.height > 0) {
			return lp.height;
		}
		v.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return v.getMeasuredHeight();
	}

	@Override
	protected void invokeOnScroll() {
		if (mOnScrollListener == null) {
			return;
		}
		int top = getScrollY();
		int bottom = top + getHeight();
		int first = -1;
		int last = -1;
		for (int i = 0; i < mItems.size(); i++) {
			View v = mItems.get(i);
			View column = (View) v.getParent();
			int itemTop = ((View) column.getParent()).getTop() + column.getTop() + v.getTop();
			int itemBottom = itemTop + v.getHeight();
			if (v.getHeight() > 0 && itemBottom > top && itemTop < bottom) {
				if (first < 0) {
					first = i;
				}
				last = i;
			}
		}
		if (first < 0) {
			mOnScrollListener.onScroll(this, 0, 0, mItems.size());
		} else {
			mOnScrollListener.onScroll(this, first, last - first + 1, mItems.size());
		}
	}
}
