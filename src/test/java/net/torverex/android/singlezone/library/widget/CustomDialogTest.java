/*
 * Shows that a CustomDialog stays open after its right button is clicked, and that setMessage on a
 * showing dialog updates the visible message text.
 */
package net.torverex.android.singlezone.library.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import net.torverex.android.singlezone.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomDialogTest {

	@Test
	public void buttonKeepsDialogOpenAndMessageChangesWhileShowing() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		final CustomDialog dialog = new CustomDialog(activity, R.style.CustomDialog);
		dialog.setMessage(R.string.ExitDlgMessage);
		dialog.setRightButtonListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.setMessage(R.string.ExitDlgExitingMessage);
			}
		});
		dialog.show();
		// The listener replaces the message; both asserts fail if the button also dismisses the
		// dialog or if setMessage after show() leaves the view unchanged.
		dialog.findViewById(R.id.btn_right).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.ExitDlgExitingMessage),
				((TextView) dialog.findViewById(R.id.message)).getText().toString());
	}
}
