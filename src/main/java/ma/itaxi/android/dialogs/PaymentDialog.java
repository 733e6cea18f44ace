/*
 * Lets the user pick one of five payment modes and returns its key string through
 * OnValueDialogCloseListener on confirm. init runs from onCreate: it finds the views, labels the
 * corporate option with the stored user's corporate name, and checks the option matching the
 * trip's current mode. onlinePaymentOnly can then narrow the choice to online payment alone.
 * Because onlinePaymentOnly uses the views found in init, it works only after the dialog has been
 * created.
 */
package ma.itaxi.android.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.views.MyButton;

/**
 * This class is used to display the payment dialog
 */
public class PaymentDialog extends Dialog {
	private RadioGroup radioGroup;
	private RadioButton radioPrepaid,radioOnline,radioDebit,radioCash,radioCorporate;
	private MyButton btn_confirm, btn_cancel;
	/**
	 * No constructor sets this; init assigns the static main activity to it.
	 */
	private Context context;
	OnValueDialogCloseListener mListener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_option_payment);
		init();
	}

	public void init() {
		MainActivity main = (MainActivity) MainActivity.main;
		context = main;

		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		btn_confirm = (MyButton) findViewById(R.id.btn_confirm);
		btn_cancel = (MyButton) findViewById(R.id.btn_cancel);

		radioPrepaid = (RadioButton) findViewById(R.id.radioPrepaid);
		radioOnline = (RadioButton) findViewById(R.id.radioOnline);
		radioDebit = (RadioButton) findViewById(R.id.radioDebit);
		radioCash = (RadioButton) findViewById(R.id.radioCash);
		radioCorporate = (RadioButton) findViewById(R.id.radioCorporate);

		// Reads the profile saved by User.storeUser; getStoredUser returns null when no user id
		// above zero is stored.
		User user = User.getStoredUser(main);
		radioCorporate.setText("Mon compte "+user.getNameCorporate());

		initRadioButtons(main.getTripOptions().getModePayment());
		
    	btn_confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// mListener must be set through setOnCloseListener before the user confirms.
				mListener.onDialogClose(getSelectedPaymentMethod());
				dismiss();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

	}

	private String getSelectedPaymentMethod() {

		// Options are tested in a fixed order and the first checked one wins. With nothing
		// checked, the result is an empty string.
		return radioPrepaid.isChecked()?
				"prepaid"
				:radioOnline.isChecked()?
				"online"
				:radioDebit.isChecked()?
				"debit"
				:radioCash.isChecked()?
				"cash"
				:radioCorporate.isChecked()?"corporate":"";
	}

	public PaymentDialog(Context context) {
		super(context);
	}

	public PaymentDialog(Context context, int theme) {
		super(context, theme);
	}

	protected PaymentDialog(Context context, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);

	}

	/**
	 * Maps a payment key back to its radio button, the inverse of getSelectedPaymentMethod. Any
	 * unknown key falls back to cash, and a null key throws because a switch on a String
	 * dereferences it. Must run after init has found the buttons.
	 */
	public void initRadioButtons(String key){
		switch (key) {
		case "cash":

			radioCash.setChecked(true);
			break;
		case "debit":

			radioDebit.setChecked(true);
			break;
		case "prepaid":

			radioPrepaid.setChecked(true);
			break;
		case "online":

			radioOnline.setChecked(true);
			break;
		case "corporate":

			radioCorporate.setChecked(true);
			break;
		default:
			radioCash.setChecked(true);
			break;
		}
	}

	public void setOnCloseListener(OnValueDialogCloseListener listener) {
		mListener = listener;
	}

	public interface OnValueDialogCloseListener {
		void onDialogClose(String value);
	}

	/**
	 * Hides every option except online, checks online and shows the online-only label, overriding
	 * whatever initRadioButtons had selected.
	 */
	public void onlinePaymentOnly(){
		radioCash.setVisibility(View.GONE);
		radioDebit.setVisibility(View.GONE);
		radioPrepaid.setVisibility(View.GONE);
		radioOnline.setVisibility(View.VISIBLE);
		radioCorporate.setVisibility(View.GONE);

		radioOnline.setChecked(true);
		findViewById(R.id.lblOnlineOnly).setVisibility(View.VISIBLE);
		
	}
}
