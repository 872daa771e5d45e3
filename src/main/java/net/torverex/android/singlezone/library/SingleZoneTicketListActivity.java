/*
 * The single-zone ticket list screen: its loading dialog can be cancelled, any key on that dialog
 * stops the web view, and starting a reservation opens SingleZoneReserveActivity.
 */
package net.torverex.android.singlezone.library;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import net.torverex.android.library.TicketListActivity;

public class SingleZoneTicketListActivity extends TicketListActivity {

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getDialog().setCancelable(true);
		getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				getWebView().stopLoading();
				return false;
			}
		});
    }
	
	@Override
	public void startReserveActivity() {
		// isLoginFirst arrives as a string and only "1" counts as true; the product type is always
		// "0".
		openInputOrderInfoActivity(SingleZoneTicketListActivity.this, version,
                phone_no_version, productId,
                "1".equals(isLoginFirst), "0");
		
	}


	void openInputOrderInfoActivity(Context ctx, String ticket_page_version,
                                    int phone_no_version, String productId, boolean isLoginFirst, String producttype) {

		// Carries the version, phone-number version and product id inherited from the base screen.
		Intent intent = new Intent(SingleZoneTicketListActivity.this, SingleZoneReserveActivity.class);
		intent.putExtra("version", ticket_page_version);
		intent.putExtra("phone_no_version", phone_no_version);
		intent.putExtra("pid", productId);
		intent.putExtra("isLoginFirst", isLoginFirst);
		intent.putExtra("producttype",  producttype);
		startActivity(intent);
	}

}
