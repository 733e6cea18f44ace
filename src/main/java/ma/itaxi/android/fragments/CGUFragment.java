/*
 * Shows the terms screen and records that the user accepted it. Tapping the terms link opens a
 * full-screen dialog that loads the bundled terms page in a WebView. Tapping validate runs a
 * background task that sends the stored user to Services.confirmTerms. When the service returns
 * true, the stored user is marked as having confirmed the terms and saved again before the hosting
 * RegistrationActivity shows its first screen; otherwise an error toast is shown.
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
import android.webkit.WebView;

import ma.itaxi.android.R;
import ma.itaxi.android.RegistrationActivity;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;

public class CGUFragment extends Fragment {

	private Dialog mDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_cgu, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.findViewById(R.id.btn_validate).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new ConfirmTermsTask().execute();
					}

				});
		view.findViewById(R.id.txt_cgu).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCGUDialog();
			}
		});
	}

	private void showCGUDialog() {
		// A dialog still on screen is dismissed before mDialog is replaced, so repeated taps never
		// stack dialogs.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_cgu);
				WebView mWeb = (WebView) findViewById(R.id.web);
				// The page is read from the app's assets, so showing it needs no network.
				mWeb.loadUrl("file:///android_asset/terms.html");
				findViewById(R.id.btn_yes).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mDialog.dismiss();
							}
						});
			}
		};
		mDialog.setCancelable(true);
		mDialog.show();
	}

	private class ConfirmTermsTask extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getActivity(),
					getString(R.string.frag_cgu_confirm));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			User mUser = User.getStoredUser(getActivity());
			return Services.confirmTerms(getActivity(), mUser);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			// The local flag is saved only after the service reports success, and before the
			// activity moves on.
			if (result) {
				updateUser();
				((RegistrationActivity)getActivity()).showFirstScreenAfterLogin();
			} else {
				Utils.showToast(getActivity(),
						getString(R.string.msg_error_global));
			}
		}
	}

	private void updateUser() {
		// Reads the stored user again instead of reusing the one the task sent, sets the flag and
		// writes the user back.
		User mUser = User.getStoredUser(getActivity());
		mUser.setTermsConfirmed(true);
		User.storeUser(getActivity(), mUser);
	}

}
