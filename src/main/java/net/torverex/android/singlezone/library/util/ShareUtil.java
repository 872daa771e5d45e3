/*
 * Builds a popup list of share targets and turns a chosen target index into an Android send
 * intent. createSharePopupWindow reads row names and icon names from resource arrays, asks the
 * package manager which targets can be handled, hides the rest, and reports a click with the row's
 * index from before that filtering. The caller then passes that index to share. In share, indices
 * 0 to 2 launch a fixed package's image-send activity directly, 3 opens an email chooser and 4
 * opens an MMS chooser. The popup lives in one static field, so a click always closes the most
 * recently created popup.
 */
package net.torverex.android.singlezone.library.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.entity.SharePopupMenuItem;
import net.torverex.android.singlezone.library.map.MapTool;

public final class ShareUtil {
	private static final String SINA_WEIBO = "com.sina.weibo";
	private static final String TENCENT_WEIBO = "com.tencent.WBlog";
	private static final String TENCENT_WEIXIN = "com.tencent.mm";
	/**
	 * Order matters: index i here is the menu row hidden when this package is absent, and it
	 * matches share's cases 0 to 2.
	 */
	private static String[] packages = { SINA_WEIBO, TENCENT_WEIBO, TENCENT_WEIXIN};
	/**
	 * Overwritten by each createSharePopupWindow call; the delayed dismiss closes whatever this
	 * holds when it runs.
	 */
	private static PopupWindow popup_share;

	/**
	 * URI schemes used with ACTION_SENDTO only to find apps that handle messaging or email; the
	 * intents actually sent use ACTION_SEND.
	 */
	private static final String TYPE_SMS = "smsto:";
	private static final String TYPE_MMS = "mmsto:";
	private static final String TYPE_EMAIL = "mailto:";

	/**
	 * Lists activities that accept ACTION_SEND with an image MIME type. share searches this list
	 * by package, so if an installed package has no such activity, nothing is started.
	 */
	private static List<ResolveInfo> getShareTargets(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND, null);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setType("image/*");
		PackageManager pm = context.getPackageManager();
		return pm.queryIntentActivities(intent,
				0);
	}

	/**
	 * Scans the whole list without stopping, so when a package exposes several matching activities
	 * the last one wins. Package names are compared case-insensitively, and the result is null
	 * when none matches.
	 */
	private static ResolveInfo getResolveInfo(List<ResolveInfo> infos,
			String pkgname) {
		ResolveInfo r = null;
		for (int i = 0; i < infos.size(); i++) {
			if (pkgname.equalsIgnoreCase(infos.get(i).activityInfo.packageName)) {
				r = infos.get(i);
			}
		}
		return r;
	}
	
	
	
	/**
	 * A null or empty path or content just leaves that extra out, and with no path no MIME type is
	 * set. The chooser is limited to apps that answer the mmsto scheme.
	 */
	private static void sendMMS(Activity activity,String content,String path) {
		   Intent intent = new Intent(Intent.ACTION_SEND);
		 if(path!=null&&!"".equals(path)){
			 File file = new File(path);
		 	 Uri u = Uri.fromFile(file);
		 	 intent.putExtra(Intent.EXTRA_STREAM, u);
			 intent.setType("image/*");
		  }
		 if(content!=null&&!"".equals(content)){
		    intent.putExtra(Intent.EXTRA_TEXT, content);}
		    activity.startActivity(createChooserIntent(activity,TYPE_MMS,intent,"请选择彩信分享"));
	}
	
	private static void sendEmail(Activity activity,String content,String subject,String path){
		Intent intent = new Intent(Intent.ACTION_SEND);
		if(subject!=null&&!"".equals(subject)){
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);}
		if(content!=null&&!"".equals(content)){
			intent.putExtra(Intent.EXTRA_TEXT, content);}
		if(path!=null&&!"".equals(path)){
			intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(new File(path)));
			intent.setType("image/*");}
		// The flag is set on the inner intent, which createChooserIntent copies once for each
		// target app.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(createChooserIntent(activity,TYPE_EMAIL,intent,"请选择邮件分享应用"));
	}
	
	
	/**
	 * Starts the resolved activity by its explicit component, so no chooser appears. Any exception
	 * from startActivity is only printed, and the caller gets no sign that it failed.
	 */
	private static void shareSinaOrTencent(String content, String subject, Context context,
			ResolveInfo resolveInfo,String path) {
		try {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setComponent(new ComponentName(
					resolveInfo.activityInfo.packageName,
					resolveInfo.activityInfo.name));
			if(content!=null&&!"".equals(content)){
			shareIntent.putExtra(Intent.EXTRA_TEXT, content);}
			if(subject!=null&&!"".equals(subject))
			{shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);}
			if(path!=null&&!"".equals(path)){
				File file = new File(path);
				Uri u = Uri.fromFile(file);
				shareIntent.putExtra(Intent.EXTRA_STREAM, u);
				shareIntent.setType("image/*");}
			shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(shareIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * position uses the popup's original indices. Values 0 to 2 look up the package at that index
	 * in packages and do nothing if it isn't found; 3 and 4 always open a chooser; any other value
	 * does nothing. Example: position 1 looks up the second package and, if found, starts it with
	 * content, subject and filePath.
	 */
	public static void share(final Activity activity, String content,
			String subject, int position, final String filePath) {

		// Queried on every call, so the result reflects the apps installed now rather than when
		// the popup was built.
		List<ResolveInfo> resolveInfos = getShareTargets(activity);
		ResolveInfo resolveInfo = null;
		switch (position) {
		case 0:
			resolveInfo = getResolveInfo(resolveInfos, SINA_WEIBO);
			if (resolveInfo != null) {
				shareSinaOrTencent(content, subject, activity, resolveInfo,filePath);
			}
			break;
		case 1:
			resolveInfo = getResolveInfo(resolveInfos, TENCENT_WEIBO);
			if (resolveInfo != null) {
				shareSinaOrTencent(content, subject, activity, resolveInfo,filePath);
			}
			break;
		case 2:
			resolveInfo = getResolveInfo(resolveInfos, TENCENT_WEIXIN);
			if (resolveInfo != null) {
				shareSinaOrTencent(content, subject, activity, resolveInfo,filePath);
			}
			break;
		case 3:
			sendEmail(activity,content,subject,filePath);
			break;
		case 4:
			sendMMS(activity,content,filePath);
			break;
		}
	}
	
	/**
	 * Returns the handlers for ACTION_SENDTO on the given scheme; an empty list hides the email or
	 * MMS row.
	 */
	private static List<ResolveInfo> getResolveInfos(Activity activity, String type){
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(type));
		return activity.getPackageManager()
				.queryIntentActivities(i,0);
	}

	
	/**
	 * Copies intent once for each app that handles ACTION_SENDTO on type, and pins each copy to
	 * that app's package. The first copy becomes the chooser's target and the rest are passed as
	 * initial intents, so only those apps are offered. Example: handlers A, B and C give a chooser
	 * for A, with B and C as extras. With no handlers it falls back to a chooser over intent
	 * itself.
	 */
	private static Intent createChooserIntent(Activity activity,String type,Intent intent,CharSequence chooserTitle){
		Stack<Intent> intents = new Stack<Intent>();
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(type));
		List<ResolveInfo> activities = activity.getPackageManager()
				.queryIntentActivities(i,0);
		for (ResolveInfo ri : activities) {
			Intent target = new Intent(intent);
			target.setPackage(ri.activityInfo.packageName);
			intents.add(target);
		}
		Intent chooser;
		if (!intents.isEmpty()) {
			chooser = Intent.createChooser(intents.remove(0),
					chooserTitle);
			chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
					intents.toArray(new Parcelable[intents.size()]));
		} else {
			chooser = Intent.createChooser(intent,
					chooserTitle);
		}
		return chooser;
	}
	
	public interface OnShareMenuItemClickListener {
		public void onShareMenuItemClick(AdapterView<?> parent, View view,
				int position, long id);
	}
	
	
	/**
	 * Returns null when every menu row would be hidden, so callers must check for null before
	 * showing the popup.
	 */
	public static PopupWindow createSharePopupWindow(Activity activity,final OnShareMenuItemClickListener onShareMenuItemClickListener) {
		View popView = View.inflate(activity, R.layout.popup_share, null);
		// The width is half of the first value from MapTool.getScreenPixels, truncated to an int.
		int screenWidth = (int)(MapTool.getScreenPixels(activity)[0]*0.5f);
		popup_share = new PopupWindow(popView, screenWidth,ViewGroup.LayoutParams.WRAP_CONTENT,false);
		popup_share.setAnimationStyle(R.style.mypopwindow_anim_style);
		popup_share.setFocusable(true);
		popup_share.setOutsideTouchable(true);
		popup_share.update();
		popup_share.setBackgroundDrawable(new BitmapDrawable());
		ListView listView = (ListView) popView.findViewById(R.id.listview);	
		String[] names = activity.getResources().getStringArray(R.array.share_popup_name);
		int[] drawables = new int[names.length];
	    String[] drawableNameList= activity.getResources().getStringArray(R.array.share_popup_icon);
	      // Each icon name is resolved to a drawable id in this app's package; getIdentifier gives
	      // 0 when no drawable has that name.
	      for(int i=0;i<drawableNameList.length;i++){
	        int  drawableId = activity.getResources().getIdentifier(drawableNameList[i], "drawable", activity.getPackageName()); 
	        drawables[i] = drawableId;
	      }
	    List<SharePopupMenuItem> menuItem = new ArrayList<SharePopupMenuItem>();
		for(int i=0;i<names.length;i++){
			SharePopupMenuItem item = new SharePopupMenuItem();
			item.menuName = names[i];
			item.menuDrawable = drawables[i];
			// position keeps the row's index in the resource arrays from before filtering; it
			// survives the adapter's removals and is the value the click listener reports.
			item.position = i;
			menuItem.add(item);
		}
		
		//未安装应用
		List<Integer> noInstallApp = new ArrayList<Integer>();
		// getPackageInfo throws NameNotFoundException for a package that isn't installed, so
		// either branch adds index i to the hidden list.
		for(int i=0;i<packages.length;i++){
			try {
				if(activity.getPackageManager().getPackageInfo(packages[i], 0)==null){
					noInstallApp.add(i);
				}
			} catch (PackageManager.NameNotFoundException e) {
				noInstallApp.add(i);
			}
		}
		// Indices are added in ascending order, 0 to 4, which the adapter relies on when it
		// removes rows from the end backwards.
		if(getResolveInfos(activity, TYPE_EMAIL).isEmpty()){
			noInstallApp.add(3);
		}
		if(getResolveInfos(activity, TYPE_MMS).isEmpty()){
			noInstallApp.add(4);
		}
		// Only the counts are compared, so when every row's index is in the list, nothing can be
		// shared.
		if(noInstallApp.size()==menuItem.size()){
			//如果没有应用的情况
			return null;
		}else{
			SharePopupMenuAdapter adapter = new SharePopupMenuAdapter(menuItem,noInstallApp, activity);			
			listView.setAdapter(adapter);
			if (onShareMenuItemClickListener != null) {
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The dismiss is posted to run later, so the listener below still runs
						// while the popup is showing.
						dismiss();
						SharePopupMenuItem item = (SharePopupMenuItem) parent.getItemAtPosition(position);
						// Passes the item's original index as both position and id, not the
						// visible row. For example, with row 0 hidden, tapping the first visible
						// row reports 1.
						onShareMenuItemClickListener.onShareMenuItemClick(parent, view,
								item.position, item.position);
					}
				});
			}
			return popup_share ;
		}
	}
	
	/**
	 * Posts popup_share.dismiss() to the calling thread's Looper after 1 ms. The Handler
	 * constructor needs that thread to have a Looper, which the UI thread does.
	 */
	private static void dismiss(){
	   final Handler handler = new Handler();
	   handler.postDelayed(new Runnable() {
	        @Override
	        public void run() {
	        	popup_share.dismiss();
	        }
	    }, 1);
	}
	
	public static class SharePopupMenuAdapter extends BaseAdapter{
		
		
		private List<SharePopupMenuItem> menuItem;
		private Activity activity;
		
		/**
		 * Removes hidden rows from the caller's own list, not from a copy. Going through noMenu
		 * from its end removes the higher indices first, so each lower index still points at the
		 * same item. For example, hidden {1,3} removes item 3 first and then item 1.
		 */
		public SharePopupMenuAdapter(List<SharePopupMenuItem> menuItem,List<Integer> noMenu,Activity activity){
			this.menuItem = menuItem;
			this.activity = activity;
			if(noMenu.size()>0){
				for(int i=noMenu.size()-1;i>=0;i--){
					this.menuItem.remove(this.menuItem.get(noMenu.get(i)));
				}
			}
		}
		
		@Override
		public int getCount() {
			return menuItem.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItem.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row reuses the child views found when it was first inflated, so
			// findViewById isn't called on every bind.
			ShareMenuHolder shareMenuHolder = null;			
			if(convertView == null){
				convertView = activity.getLayoutInflater().inflate(R.layout.popup_share_item, parent, false);
				shareMenuHolder = new ShareMenuHolder();
				shareMenuHolder.menuName = (TextView) convertView.findViewById(R.id.name);
				shareMenuHolder.menuDrawable = (ImageView) convertView.findViewById(R.id.logo);
				convertView.setTag(shareMenuHolder);
			}else{
				shareMenuHolder = (ShareMenuHolder) convertView.getTag();
			}
			
			SharePopupMenuItem item = menuItem.get(position);
			shareMenuHolder.menuName.setText(item.menuName);
			shareMenuHolder.menuDrawable.setImageDrawable(activity.getResources().getDrawable(item.menuDrawable));
			
			return convertView;
		}
	}
	
	public static class ShareMenuHolder{
		public TextView menuName;
		public ImageView menuDrawable;
	}

}
