package net.torverex.android.library.util;

import net.torverex.android.singlezone.library.R;
import android.content.Context;
import android.content.res.Resources;

/**
 * 项目配置: per-app values read from the resources by init(), which the app's start calls.
 */
public class ProjectConfig {

	public static int iTicketListZoneId;
	/** Put as the int extra "version" for the ticket list. */
	public static int iTicketListVersion;
	public static int iTicketPhoneNoVersion;

	/** AR and nearby-site range in metres. */
	public static int zone_length;
	public static int ar_level1_length;
	public static int ar_level2_length;

	public static int aid_list_columnid;
	public static int aid_list_size;

	/** The zone's south, north, west and east bounds in WGS-84 decimal degrees. */
	public static String single_s;
	public static String single_n;
	public static String single_w;
	public static String single_e;

	public static void init(Context context) {
		Resources res = context.getResources();
		iTicketListZoneId = res.getInteger(R.integer.tickets_list_zone_id);
		iTicketListVersion = res.getInteger(R.integer.tickets_list_version);
		iTicketPhoneNoVersion = res.getInteger(R.integer.tickets_phone_no_version);
		zone_length = res.getInteger(R.integer.zone_length);
		ar_level1_length = res.getInteger(R.integer.ar_level1_length);
		ar_level2_length = res.getInteger(R.integer.ar_level2_length);
		aid_list_columnid = res.getInteger(R.integer.aid_list_columnid);
		aid_list_size = res.getInteger(R.integer.aid_list_size);
		single_s = res.getString(R.string.single_s);
		single_n = res.getString(R.string.single_n);
		single_w = res.getString(R.string.single_w);
		single_e = res.getString(R.string.single_e);
	}
}
