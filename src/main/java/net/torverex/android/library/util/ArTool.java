package net.torverex.android.library.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenmeto.jni.vsapiPoi;

/**
 * The library's ArTool: the distance and AR helpers are the app's own ArTool's (so both give the
 * same metres); this adds the POI popup of the map.
 */
public class ArTool extends net.torverex.android.singlezone.library.util.ArTool {

	/**
	 * 景点弹出框: shows the POI's name; tapping it calls onDetail. Touching outside closes it.
	 */
	public static PopupWindow poiWindow2(Context context, vsapiPoi poi, View.OnClickListener onDetail) {
		TextView name = new TextView(context);
		name.setText(poi.sName);
		name.setTextColor(Color.WHITE);
		name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		name.setPadding(pad, pad, pad, pad);
		name.setOnClickListener(onDetail);
		PopupWindow pw = new PopupWindow(name, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		pw.setBackgroundDrawable(new ColorDrawable(0xCC333333));
		pw.setOutsideTouchable(true);
		return pw;
	}
}
