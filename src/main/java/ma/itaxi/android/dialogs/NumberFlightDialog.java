/*
 * Asks for a flight number, prefilled from the main activity's trip options, and reports it
 * through OnValueDialogCloseListener on confirm. Confirm refuses empty input: it shows an error
 * toast and keeps the dialog open. Cancel closes the dialog without reporting anything.
 */
package ma.itaxi.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyEditText;
import ma.itaxi.android.views.MyTextView;

/**
 * This class is used to display the flight number dialog
 */
public class NumberFlightDialog extends Dialog {
	private MyTextView btn_confirm, btn_cancel;
	private MyEditText edit_vol;
	/**
	 * Set only by the constructor; used for the error toast and its string resource.
	 */
	private Context context;
	OnValueDialogCloseListener mListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_numero_vol);
		init();
	}

	public void init() {

		btn_confirm = (MyTextView) findViewById(R.id.btn_confirm);
		btn_cancel = (MyTextView) findViewById(R.id.btn_cancel);
		edit_vol = (MyEditText) findViewById(R.id.edit_vol);

		MainActivity main = (MainActivity) MainActivity.main;
		if (main != null) {
			edit_vol.setText(main.getTripOptions().getFlight()+"");
		}

		btn_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String flight = edit_vol.getText().toString();
				// Empty input shows a toast and leaves the dialog open. Whitespace-only text has a
				// length above zero and is accepted as is.
				if (flight.length() <= 0)
					Utils.showToast(context,
							context.getString(R.string.frag_aero_msg_error_flight));
				else {
					// mListener must have been set through setOnCloseListener before a non-empty
					// confirm.
					mListener.onDialogClose(flight);
					dismiss();
				}
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	public NumberFlightDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}

	public void setOnCloseListener(OnValueDialogCloseListener listener) {
		mListener = listener;
	}

	public interface OnValueDialogCloseListener {
		void onDialogClose(String value);
	}

}
