/*
 * Displays a title and up to two message lines with a single OK button, hiding any line that is
 * null or empty. The text arrives through the constructor and is bound in onCreate once the layout
 * is set.
 */
package ma.itaxi.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;

/**
 * This class is used to display a message dialog with logo
 * 
 */
public class MessageDialogWithLogo extends Dialog {
	private TextView txt_title, txt_lineOne, txt_lineTwo;
	private String title;
	private String lineOne;
	private String lineTwo;
	private boolean isPrice;

	public MessageDialogWithLogo(Context context, int theme, String title,
			String lineOne, String lineTwo, boolean isPrice) {
		super(context, theme);
		this.title = title;
		this.lineOne = lineOne;
		this.lineTwo = lineTwo;
		this.isPrice = isPrice;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_logo);

		txt_title = (TextView) findViewById(R.id.txt_title);
		txt_lineOne = (TextView) findViewById(R.id.txt_lineOne);
		txt_lineTwo = (TextView) findViewById(R.id.txt_lineTwo);

		txt_title.setText(title);
		// A null or empty line is set to GONE so it takes no space. For example, a lineTwo of ""
		// shows only the title and line one.
		if (lineOne != null && !lineOne.isEmpty()) {
			txt_lineOne.setText(lineOne);
		} else {
			txt_lineOne.setVisibility(View.GONE);
		}

		if (lineTwo != null && !lineTwo.isEmpty()) {
			txt_lineTwo.setText(lineTwo);
		} else {
			txt_lineTwo.setVisibility(View.GONE);
		}

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For a non-price message, OK also makes the main activity go back before the
				// dialog closes. For a price message, OK only closes the dialog.
				if (!isPrice) {
					MainActivity main = (MainActivity) MainActivity.main;
					main.onBackPressed();
				}
				dismiss();
			}
		});

	}

}
