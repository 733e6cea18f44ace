/*
 * Confirms a phone number with a code the user types in. The phone and a retry count come from the
 * fragment arguments, and the phone is shown on screen. Validating runs a background task that
 * sends the stored user and the code to Services.confirmPhone. On success, the stored user is
 * saved with the phone marked confirmed and the activity moves on. On failure, a toast is shown.
 * The new-code button opens a yes/no dialog whose yes leaves this screen.
 */
package ma.itaxi.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ma.itaxi.android.R;
import ma.itaxi.android.RegistrationActivity;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyEditText;
import ma.itaxi.android.views.MyTextView;

public class ConfirmPhoneFragment extends Fragment implements View.OnClickListener {
	private MyEditText editCode;
	private MyTextView txtPhone;
	private String phone;
	private String times;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Both values come from the arguments bundle. "times" is used only as a format argument in
		// the retry message.
		phone = getArguments().getString("phone");
		times = getArguments().getString("times");
		return inflater.inflate(R.layout.fragment_confirm_phone, container,
				false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		 txtPhone =(MyTextView) view.findViewById(R.id.txt_phone);
		 editCode =(MyEditText) view.findViewById(R.id.edit_code);
		txtPhone.setText(phone);
		view.findViewById(R.id.btn_validate).setOnClickListener(this);
		view.findViewById(R.id.btn_new_code).setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_validate:
			// The task starts only when Utils.validateEdit accepts the code field; otherwise
			// nothing is sent.
			if (Utils.validateEdit(editCode))
				new ConfirmPhoneTask().execute();
			break;
		case R.id.btn_new_code:
				showDialog(getString(R.string.frag_conf_try,times));
			break;
		}

	}

	/**
	 * Changes only the locally stored user. If no user is stored, nothing is saved.
	 */
	private void updateUser() {
		User mUser = User.getStoredUser(getActivity());
		if (mUser != null) {
			mUser.setPhone(phone);
			mUser.setPhoneConfirmed(true);
			User.storeUser(getActivity(),mUser);
		}
	}

	private String getCode() {
		return editCode.getEditableText().toString();
	}
	private class ConfirmPhoneTask extends AsyncTask<Void, Void, Boolean> {
		
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getActivity(),	getString(R.string.frag_conf_processing));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs off the main thread, and the code is read from the field at that moment.
			return Services.confirmPhone(getActivity(),User.getStoredUser(getActivity()),getCode());
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			if (result) {
				Utils.showToast(getActivity(),getString(R.string.frag_conf_succes));
				// The stored user is marked confirmed before the activity switches screens.
				updateUser();
				((RegistrationActivity)getActivity()).showFirstScreenAfterLogin();
			}else{
				Utils.showToast(getActivity(), getString(R.string.frag_conf_code_match));
			}
		}

	}

	private Dialog mDialog;
	private void showDialog(final String message) {
		// Any earlier dialog still on screen is closed first, so only one is open at a time.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_ask);
				MyTextView txt = (MyTextView) findViewById(R.id.txt_message);
				txt.setText(message);
				findViewById(R.id.btn_yes).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mDialog.dismiss();
								// Yes closes the dialog and then performs the activity's back
								// action, leaving this screen.
								getActivity().onBackPressed();
							}
						});
				findViewById(R.id.btn_no).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mDialog.dismiss();

							}
						});
			}
		};
		// Cancelable, so the back key also closes the dialog without either button.
		mDialog.setCancelable(true);
		mDialog.show();
	}
}
