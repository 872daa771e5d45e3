/*
 * A vertical layout that inflates the menu and fills its list from assets/menu.xml once, in the
 * constructor. The adapter reads that same list, and item clicks become indexes for the single
 * listener set by setControl.
 */
package net.torverex.android.singlezone.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.entity.MenuClass;
import net.torverex.android.singlezone.library.util.XMLReader;

/**
 * 左侧菜单（布局 menu）：顶部图片和菜单列表，菜单项读自 assets/menu.xml。
 * 点击第 i 项回调 onClick(i)，最后一项为退出，回调 onClick(-1)。
 */
public class MenuView extends LinearLayout {

	public static interface MyOnClickListener {
		void onClick(int index);
	}

	/**
	 * Starts empty so the list still has an adapter, with no rows, if menu.xml cannot be read.
	 */
	private List<MenuClass> menus = new ArrayList<MenuClass>();
	private MyOnClickListener control;

	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		inflate(context, R.layout.menu, this);
		try {
			// Any failure opening or parsing the file is only logged and leaves the list as it
			// was.
			menus = XMLReader.readMenuXML(context.getAssets().open("menu.xml"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		ListView listView = (ListView) findViewById(R.id.menu_listView);
		listView.setAdapter(new MenuAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (control != null) {
					// Example: with five items, positions 0 to 3 pass through and position 4
					// becomes -1; with no listener set, clicks are ignored.
					control.onClick(position == menus.size() - 1 ? -1 : position);
				}
			}
		});
	}

	public void setControl(MyOnClickListener control) {
		this.control = control;
	}

	private class MenuAdapter extends BaseAdapter {

		public int getCount() {
			return menus.size();
		}

		public Object getItem(int position) {
			return menus.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Rows are inflated without a parent and reused when the list passes one back.
				convertView = inflate(getContext(), R.layout.menu_item, null);
			}
			// The image name is looked up as a drawable in this package; getIdentifier gives 0 if
			// none matches.
			MenuClass menu = menus.get(position);
			((ImageView) convertView.findViewById(R.id.menu_view_img)).setImageResource(
					getResources().getIdentifier(menu.getImage(), "drawable", getContext().getPackageName()));
			((TextView) convertView.findViewById(R.id.menu_view_textView)).setText(menu.getText());
			return convertView;
		}
	}
}
