package net.torverex.android.singlezone.library.tas.tasdialog;

import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.util.thread.EasyThreadPool;

import net.torverex.android.singlezone.library.R;
import net.torverex.android.singlezone.library.tas.TasDialog;

/**
 * Shows a site's narration text in the dialog. The folder button folds the text away and opens
 * it again.
 */
public class SiteInfoView {
	private TextView narrationView = null;
	private ScrollView narrationScroll = null;
	private View narrationContainer = null;
	private View btnFolder = null;
	private EasyThreadPool threadPool = null;
	private TasDialog.LocalHandler mHandler = null;

	public SiteInfoView(TasDialog tasDialog) {
		narrationView = (TextView)tasDialog.findViewById(R.id.tv_narration);
		narrationScroll = (ScrollView)tasDialog.findViewById(R.id.sv_narration);
		narrationContainer = tasDialog.findViewById(R.id.narration_container);
		btnFolder = tasDialog.findViewById(R.id.btn_folder);
		// The text box is 180 base units high, scaled like the picture by the dialog's rateY.
		narrationScroll.getLayoutParams().height = (int)(180 * tasDialog.rateY);
		btnFolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean fold = narrationContainer.getVisibility() == View.VISIBLE;
				narrationContainer.setVisibility(fold ? View.GONE : View.VISIBLE);
				// Selected shows the "open" look of the button.
				btnFolder.setSelected(fold);
			}
		});
	}

	public void setHandler(TasDialog.LocalHandler handler) {
		this.mHandler = handler;
	}

	public void setThreadPool(EasyThreadPool threadPool) {
		this.threadPool = threadPool;
	}

	/**
	 * A null description shows an empty box.
	 */
	public void showInfo(String description) {
		narrationView.setText(description == null ? "" : description);
		narrationScroll.scrollTo(0, 0);
	}

	public void release() {
		narrationView.setText("");
		narrationScroll.scrollTo(0, 0);
	}
}
