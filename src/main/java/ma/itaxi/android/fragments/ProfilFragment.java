/*
 * Shows the stored user's name, phone, email and balance, and lets each of the first three be
 * edited in a full-screen dialog. onViewCreated binds the views, fills them from the stored User
 * and starts two background tasks, one for the email confirmation state and one for the balance.
 * Each dialog's OK button starts a ChangeProfilTask that carries only the values being changed,
 * with the others null. On success the task writes them into the stored User and refreshes the
 * views through setup and setUser. The fields mUser and mDialog are shared by the lifecycle
 * methods, the click handlers and the tasks.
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ma.itaxi.android.BuildConfig;
import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyEditText;
import ma.itaxi.android.views.MyTextView;

public class ProfilFragment extends Fragment implements View.OnClickListener {
	/**
	 * Holds the edit dialog last shown; each show...Dialog method dismisses it if it is still
	 * showing before replacing it, so only one edit dialog is open at a time.
	 */
	private Dialog mDialog;
	private MyTextView txtName, txtPhone, txtMail, txtSolde;
	private Button btnResendTel, btnResendEmail;
	/**
	 * Loaded from storage in onViewCreated and replaced by setUser; the click handlers do nothing
	 * while it is null.
	 */
	private User mUser;
	private LinearLayout lyt_balance;
	private ProgressBar loadingSolde;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_profil, container, false);
	}

	/**
	 * Must run before setup, setUser or any task touches the views, since they all read these
	 * fields.
	 */
	private void init(View view) {
		txtName = (MyTextView) view.findViewById(R.id.txt_name);
		txtPhone = (MyTextView) view.findViewById(R.id.txt_phone);
		txtMail = (MyTextView) view.findViewById(R.id.txt_mail);
		txtSolde = (MyTextView) view.findViewById(R.id.txt_solde);
		btnResendTel = (Button) view.findViewById(R.id.btn_resend_tel);
		btnResendEmail = (Button) view.findViewById(R.id.btn_resend_email);
		loadingSolde=(ProgressBar)view.findViewById(R.id.loading);
		lyt_balance = (LinearLayout) view.findViewById(R.id.lyt_balance);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		init(view);

		// When no user is stored, the views keep their layout content and get no click listeners,
		// but both tasks still start; each then returns false or 0 without calling the server.
		mUser = User.getStoredUser(getActivity());
		if (mUser != null) {
			setup(mUser);
			Log.w(mUser.toString());
			view.findViewById(R.id.img_edit_name).setOnClickListener(this);
			view.findViewById(R.id.img_edit_mail).setOnClickListener(this);
			view.findViewById(R.id.img_edit_phone).setOnClickListener(this);
			btnResendTel.setOnClickListener(this);
			btnResendEmail.setOnClickListener(this);
			lyt_balance.setOnClickListener(this);

			// The resend button shows only for a non-empty phone that is not yet confirmed; a null
			// or empty phone hides it.
			if (mUser.getPhone() != null && mUser.getPhone().length() > 0
					&& !mUser.isPhoneConfirmed()) {
				btnResendTel.setVisibility(View.VISIBLE);
			} else
				btnResendTel.setVisibility(View.GONE);

			if (mUser.getEmail().length() > 0 && !mUser.isEmailConfirmed())
				btnResendEmail.setVisibility(View.VISIBLE);
			else
				btnResendEmail.setVisibility(View.GONE);
		}
		// Running both tasks on the thread pool lets the confirmation check and the balance
		// request proceed in parallel instead of queueing on the default serial executor.
		new CheckEmailConfirmationTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
		new BalanceAsyncTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * The parameter shadows the field. The name line is the first name, a space, then the last
	 * name, and MainActivity.setupProfil is called only while the fragment has an activity.
	 */
	private void setup(User mUser) {
		txtName.setText(mUser.getFirstName() + " " + mUser.getLastName());
		txtPhone.setText(mUser.getPhone());
		txtMail.setText(mUser.getEmail());
		if (getActivity() != null)
			((MainActivity) getActivity()).setupProfil();
	}

	/**
	 * Sets the shared activity's title and icons each time the fragment returns to the foreground,
	 * as ReservationsFragment does for its own screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (getActivity() != null) {
			((MainActivity) getActivity()).setTitle(getString(R.string.title_profil));
			((MainActivity) getActivity()).showLeftIcon(R.drawable.retour);
			((MainActivity) getActivity()).showRightIcon(0);
		}
	}

	/**
	 * Every action is ignored while mUser is null, and resending the email also needs
	 * Utils.isOnline to be true. The phone resend button makes no server call here; it hands over
	 * to MainActivity.showConnexion. A click on the balance layout matches no case and does
	 * nothing.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_edit_name:
			if (mUser != null)
				showChangeNameDialog();
			break;
		case R.id.btn_resend_tel:
			if (mUser != null)
				((MainActivity) getActivity()).showConnexion();
			break;
		case R.id.img_edit_phone:
			if (mUser != null)
				showPhoneDialog();
			break;
		case R.id.btn_resend_email:
			if (Utils.isOnline(getActivity()) && mUser != null)
				new ResendEmailTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		case R.id.img_edit_mail:
			if (mUser != null)
				showEmailDialog();
			break;
		}

	}

	/**
	 * The Dialog subclass builds its content in onCreate, so the fields are filled from mUser when
	 * show() first creates the dialog.
	 */
	private void showChangeNameDialog() {

		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		mDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_change_name);
				// edit1 holds the last name, edit2 the first name
				final MyEditText edit1 = (MyEditText) findViewById(R.id.edit_name);
				final MyEditText edit2 = (MyEditText) findViewById(R.id.edit_name2);
				if (mUser != null) {
					edit1.setText(mUser.getLastName());
					edit2.setText(mUser.getFirstName());
				}
				findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (Utils.validateEdit(edit1)
										&& Utils.validateEdit(edit2)) {
									String name1 = edit1.getEditableText()
											.toString();
									String name2 = edit2.getEditableText()
											.toString();
									// The comparison ignores case, so changing only letter case,
									// e.g. "ali" to "Ali", is reported as no change and nothing is
									// sent.
									if (name1
											.equalsIgnoreCase(mUser.getLastName())
											&& name2.equalsIgnoreCase(mUser
													.getFirstName()))
										Utils.showToast(
												getActivity(),
												getString(R.string.frag_profil_msg_no_changes));
									else {
										mDialog.dismiss();
										// The constructor order is first name, last name, phone,
										// email, so name2 (first) goes before name1 (last); the
										// two nulls mark phone and email as unchanged.
										new ChangeProfilTask(name2, name1,
												null, null).execute();
									}
								}
							}
						});
				findViewById(R.id.btn_cancel).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dismiss();
							}
						});
			};
		};
		mDialog.setCancelable(true);
		mDialog.show();
	}

	/**
	 * Same pattern as the name dialog, but for the email; the new address is passed as the only
	 * non-null argument.
	 */
	private void showEmailDialog() {

		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		mDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_change_email);
				final MyEditText edit1 = (MyEditText) findViewById(R.id.edit_email);
				if (mUser != null) {
					edit1.setText(mUser.getEmail());
				}
				findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (Utils.validateEdit(edit1)
										&& !Utils.validateEmailAdress(edit1)) {
									String str = edit1.getEditableText().toString();
									if (!str.equalsIgnoreCase(mUser.getEmail())) {
										mDialog.dismiss();
										new ChangeProfilTask(null, null, null,
												str).execute();
									} else
										Utils.showToast(
												getActivity(),
												getString(R.string.frag_profil_msg_no_changes));
								}
							}
						});
			
				findViewById(R.id.btn_cancel).setOnClickListener(
						new View.OnClickListener() {
	
							@Override
							public void onClick(View v) {
								dismiss();
							}
						});
			};
		};
		mDialog.setCancelable(true);
		mDialog.show();
	}

	private void showPhoneDialog() {

		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();
		mDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_change_phone);
				final MyEditText txt_phone = (MyEditText) findViewById(R.id.edit_phone);
				TextView lblPhoneFormatExample = (TextView) findViewById(R.id.lblPhoneFormatExample);
				String tel = "";
				if (mUser != null)
					tel = mUser.getPhone();

				// With the "budget" flavor the prefix is "41" and the label reads "Exemple
				// +41612345678".
				String countryCode = "212";
				// With the "itaxi" flavor the prefix is "212" and the label reads
				// "Exemple +212612345678".
				if (BuildConfig.FLAVOR.equals("budget"))
					countryCode = "41";

				lblPhoneFormatExample.setText("Exemple +" + countryCode
						+ "612345678");

				// prefill with the country code when no usable number is stored
				if (tel == null || tel.length() <= 3) {
					// For example, a null phone or a stored "+41" becomes "+212" under the default
					// flavor, while a full stored number is shown as it is.
					txt_phone.setText("+" + countryCode);
				} else
					txt_phone.setText(tel);

				findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (Utils.validateEdit(txt_phone)) {
									String str = txt_phone.getEditableText()
											.toString();
									if (!str.equalsIgnoreCase(mUser.getPhone())) {
										mDialog.dismiss();
										// Only the phone is non-null, so on success
										// ChangeProfilTask stores it as unconfirmed.
										new ChangeProfilTask(null, null, str,
												null).execute();
									} else
										Utils.showToast(
												getActivity(),
												getString(R.string.frag_profil_msg_no_changes));
								}
							}
						});
				findViewById(R.id.btn_cancel).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dismiss();
							}
						});
			};
		};
		mDialog.setCancelable(true);
		mDialog.show();
	}

	/**
	 * For a non-null user, only the two resend buttons are updated; the texts are filled by setup,
	 * which ChangeProfilTask calls first. A null user clears the three texts and hides both
	 * buttons. It uses the bound views, so it must not run before init.
	 */
	public void setUser(User user) {
		mUser = user;
		if (mUser != null) {
			if (user.getPhone() != null && user.getPhone().length() > 0
					&& !user.isPhoneConfirmed())
				btnResendTel.setVisibility(View.VISIBLE);
			else
				btnResendTel.setVisibility(View.GONE);

			if (mUser.getEmail().length() > 0 && !user.isEmailConfirmed())
				btnResendEmail.setVisibility(View.VISIBLE);
			else
				btnResendEmail.setVisibility(View.GONE);
		} else {
			txtName.setText("");
			txtPhone.setText("");
			txtMail.setText("");
			btnResendTel.setVisibility(View.GONE);
			btnResendEmail.setVisibility(View.GONE);
		}
	}

	/**
	 * The arguments left null tell both the server call and onPostExecute which part of the
	 * profile changed.
	 */
	private class ChangeProfilTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progress;
		String firstName, lastName, phone, email;

		public ChangeProfilTask(String firstName, String lastName,
				String phone, String email) {
			this.firstName = firstName;
			this.lastName = lastName;
			this.phone = phone;
			this.email = email;
		}

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getActivity(),
					getString(R.string.frag_profil_modif_loading));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Reads storage again instead of the field, so the request uses the stored user; with
			// none stored it returns false without a server call.
			User mUser = User.getStoredUser(getActivity());
			return mUser != null ? Services.changeProfil(getActivity(), mUser,
					firstName, lastName, phone, email) : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The loader is dismissed before the isAdded check so it does not stay on screen after
			// the fragment has gone.
			progress.dismiss();
			if (result) {
				// The reply can arrive after the fragment has left, so the change is stored through
				// the loader's context, and views and activity are touched only while added.
				User mUser = User.getStoredUser(progress.getContext());
				// Only one branch applies: names when both are set, else phone, else email,
				// matching the three dialogs that each pass one group. A changed phone or email is
				// stored as unconfirmed, which makes setUser show its resend button.
				if (firstName != null && lastName != null) {
					mUser.setFirstName(firstName);
					mUser.setLastName(lastName);
				} else if (phone != null) {
					mUser.setPhone(phone);
					mUser.setPhoneConfirmed(false);
				} else if (email != null) {
					mUser.setEmail(email);
					mUser.setEmailConfirmed(false);
				}
				User.storeUser(progress.getContext(), mUser);
				if (!isAdded())
					return;
				// setup refreshes the texts and setUser the resend buttons.
				setup(mUser);
				setUser(mUser);
				Utils.showToast(getActivity(),getString(R.string.msg_succes_global));
			} else if (isAdded())
				Utils.showToast(getActivity(), getString(R.string.msg_error_global));
		}
	}

	/**
	 * Asks the server whether the email is confirmed. On true the flag is stored and the button
	 * hidden; on false the button keeps the state onViewCreated gave it.
	 */
	private class CheckEmailConfirmationTask extends
			AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			// With no stored user the result is false and the server is not asked.
			User mUser = User.getStoredUser(getActivity());
			return mUser != null ? Services.isEmailConfirmed(getActivity(),
					mUser) : false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (isAdded()){
				if (result) {
					// Rereads storage so the flag is set on the latest stored user rather than on
					// the field.
					User mUser = User.getStoredUser(getActivity());
					mUser.setEmailConfirmed(true);
					User.storeUser(getActivity(), mUser);
					if (mUser.isEmailConfirmed())
						btnResendEmail.setVisibility(View.GONE);
					else
						btnResendEmail.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	/**
	 * Hides the balance text behind a progress bar while the balance is fetched, then shows the
	 * formatted amount.
	 */
	private class BalanceAsyncTask extends
			AsyncTask<Void, Void, Double> {
		
		@Override
		protected void onPreExecute() {
		
			super.onPreExecute();
			txtSolde.setVisibility(View.GONE);
			loadingSolde.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Double doInBackground(Void... params) {
			User mUser = User.getStoredUser(getActivity());
			// With no stored user the balance is 0 and is shown as "0.00" followed by the unit.
			return mUser != null ? Services.getbalance(getActivity(),mUser) : 0;
		}

		@Override
		protected void onPostExecute(Double result) {
			// As in the task above, the views are touched only while added.
			if (!isAdded())
				return;
			// Two decimals in the default locale, e.g. 7.5 becomes "7.50", then a space and the
			// unit string.
			txtSolde.setText(String.format("%.2f", result) + " " + getString(R.string.unit));
			txtSolde.setVisibility(View.VISIBLE);
			loadingSolde.setVisibility(View.GONE);
		
		}
	}


	/**
	 * Asks the server to resend the confirmation email for the field mUser, which onClick checked
	 * to be non-null.
	 */
	private class ResendEmailTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getActivity(),
					getString(R.string.frag_profil_resend_en_cours));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return Services.emailConfirmation(getActivity(), mUser);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			if (!isAdded())
				return;
			// On success the toast text takes the user's email as its format argument.
			if (result)
				Utils.showToast(getActivity(), getString(R.string.msg_forgot_pwd_succes, mUser.getEmail()));
			else
				Utils.showToast(getActivity(),
						getString(R.string.msg_error_global));
		}
	}
}
