/*
 * Backs a list of guides for an AdapterView, taking the count and items straight from the list
 * passed in and using each row's position as its id. Each new row is inflated from guide_item. Its
 * logo, progress bar and four text views are looked up once and stored as a ViewHolder tag, so
 * recycled rows skip those lookups.
 */
package net.torverex.android.singlezone.library.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import net.torverex.android.singlezone.library.R;

public class GuideAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Stored as given with no copy, so later changes by the caller show up in getCount and
	 * getItem.
	 */
	private List lstGuides;
 
	public GuideAdapter(Context context, List lstGuides) {
		this.context = context;
		this.lstGuides = lstGuides;
	}

	@Override
	public int getCount() {
		return lstGuides.size();
	}

	@Override
	public Object getItem(int position) {
		return lstGuides.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids follow positions, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only a brand-new row pays for inflation and findViewById. A recycled convertView already
		// carries its holder in its tag.
		if(convertView == null){
			LayoutInflater inflater = LayoutInflater.from(context);
			// Passing parent with attachToRoot false builds layout params for the parent while
			// leaving attachment to the list.
			convertView = inflater.inflate(R.layout.guide_item, parent, false);
			ViewHolder holder = new ViewHolder();
			holder.guide_logo = (ImageView)convertView.findViewById(R.id.guide_logo);
			holder.progressBar = (ProgressBar)convertView.findViewById(R.id.pb_download);
			holder.tv_name = (TextView)convertView.findViewById(R.id.guide_name);
			holder.tv_distance = (TextView)convertView.findViewById(R.id.distance);
			holder.tv_ticket = (TextView)convertView.findViewById(R.id.ticket);
			holder.tv_size = (TextView)convertView.findViewById(R.id.apk_size);
			convertView.setTag(holder);
		}
		ViewHolder holder = (ViewHolder) convertView.getTag();
		
		return null;
	}
	
	class ViewHolder {
		private ImageView guide_logo;
		private TextView tv_name;
		private TextView tv_distance;
		private TextView tv_ticket;
		private TextView tv_size;
		private ProgressBar progressBar;
	}

}
