/*
 * Collects the phone number and, on validate, runs SetPhoneTask. A loader shows while the stored
 * user and the number go to Services.setPhone off the main thread. On success ConfirmPhoneFragment
 * opens with the number and the request count; otherwise an error toast appears. The times counter
 * lives in this fragment instance, so it grows with each successful request made from it.
 */
package ma.itaxi.android.fragments;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ma.itaxi.android.R;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.FragmentsManager;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;

/**
 * Onboarding step for an unconfirmed phone: the number is sent to the server, which texts a
 * code, and ConfirmPhoneFragment then checks that code. Its "new code" button comes back here.
 */
public class VerifyFragment extends Fragment implements View.OnClickListener {

	private EditText edtPhone;
	/**
	 * How many codes were asked for from this screen, shown by ConfirmPhoneFragment.
	 */
	private int times;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_verify, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		edtPhone = (EditText) view.findViewById(R.id.edt_phone);
		// As in ProfilFragment's phone dialog: the stored number, else the country code.
		User mUser = User.getStoredUser(getActivity());
		String tel = mUser != null ? mUser.getPhone() : null;
		// A stored number of three characters or fewer is replaced by the prefix, so the field
		// never starts empty or truncated.
		edtPhone.setText(tel == null || tel.length() <= 3 ? "+212" : tel);
		view.findViewById(R.id.btn_validate).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// validateEdit gates the request, so an invalid field starts no task.
		if (Utils.validateEdit(edtPhone))
			new SetPhoneTask(edtPhone.getEditableText().toString()).execute();
	}

	private class SetPhoneTask extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog progress;
		String phone;

		public SetPhoneTask(String phone) {
			this.phone = phone;
		}

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getActivity(), getString(R.string.frag_profil_modif_loading));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			User mUser = User.getStoredUser(getActivity());
			// With no stored user nothing is sent and the result is false, which leads to the
			// error toast.
			return mUser != null && Services.setPhone(getActivity(), mUser, phone);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Dismissed before either branch, so the loader never stays up.
			progress.dismiss();
			if (result) {
				ConfirmPhoneFragment mFragment = new ConfirmPhoneFragment();
				Bundle mBundle = new Bundle();
				mBundle.putString("phone", phone);
				// Incremented only on success, so the first confirmation screen gets "1" and the
				// next "2"; the count is passed as text.
				mBundle.putString("times", String.valueOf(++times));
				mFragment.setArguments(mBundle);
				// Kept on the back stack, so back from the code screen returns here.
				FragmentsManager.switchContentAnim(getActivity(), mFragment, mFragment.getClass()
						.toString(), R.id.container, true, true, true);
			} else {
				Utils.showToast(getActivity(), getString(R.string.msg_error_global));
			}
		}
	}
}
