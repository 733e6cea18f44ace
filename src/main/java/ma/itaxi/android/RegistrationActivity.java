/*
 * Routes a user through the sign-up steps by reading the stored User and showing the first step
 * still pending. That step is the block dialog, the upgrade dialog, the terms fragment, the phone
 * verification fragment or MainActivity, and the authentication fragment when no user is stored. A
 * "skip" extra lets the phone step be bypassed. Both dialogs share the single mDialog field and
 * clear the stored user when they are first shown, so the next routing falls back to
 * authentication.
 */
package ma.itaxi.android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import ma.itaxi.android.beans.User;
import ma.itaxi.android.fragments.AuthentificationFragment;
import ma.itaxi.android.fragments.CGUFragment;
import ma.itaxi.android.fragments.VerifyFragment;
import ma.itaxi.android.utils.FragmentsManager;
import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyButton;
import ma.itaxi.android.views.MyTextView;

public class RegistrationActivity extends FragmentActivity {

	/**
	 * False unless the launching intent carries a true "skip" extra.
	 */
	private boolean skip;
	private Fragment mContent;
	private Dialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registration);

		init();
	}

	private void init() {

		if (getIntent().hasExtra("skip")) {
			skip = getIntent().getExtras().getBoolean("skip");
		}

		showFirstScreenAfterLogin();
	}

	/**
	 * The checks run in priority order, so a blocked user is stopped even if every other step is
	 * done. For example, a user with terms confirmed, phone unconfirmed and skip true reaches the
	 * last branch and opens MainActivity. With skip false, the same user gets VerifyFragment.
	 */
	public void showFirstScreenAfterLogin() {


		User mUser = User.getStoredUser(this);
		if (mUser != null) {

			Log.e("steps user : " + mUser.toString());

	if (mUser.isBlocked()) {
				Log.d("isBlocked");
                showBlockDialog();

			} else if (mUser.isUpgradeNeeded()) {
				Log.d("isUpgradeNeeded");
				showUpgradeDialog();

			} else if (!mUser.isTermsConfirmed()) {
				Log.d("isTermsConfirmed");
				showCGUFragment();

			} else if (!skip && !mUser.isPhoneConfirmed()) {
				Log.d("isPhoneConfirmed");
				showVerifyFragment();

			} else {
				showMainActivity();

			}
		} else {
			Log.d("mUser == null");
			showAuthentificationFragment();
		}

	}

	/**
	 * CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity, and finish removes the
	 * registration screen from the back stack.
	 */
	private void showMainActivity() {


		Intent mIntent = new Intent(this, MainActivity.class);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mIntent);
		finish();
	}

	private void showAuthentificationFragment() {
		AuthentificationFragment mFragment = new AuthentificationFragment();
		FragmentsManager.switchContentAnim(this, mFragment, mFragment.getClass()
				.toString(), R.id.container, true, false, true);
	}

	private void showVerifyFragment() {
		VerifyFragment mFragment = new VerifyFragment();
		FragmentsManager.switchContentAnim(this, mFragment, mFragment.getClass()
				.toString(), R.id.container, true, false, true);
	}

	private void showCGUFragment() {
		CGUFragment mFragment = new CGUFragment();
		FragmentsManager.switchContentAnim(this, mFragment, mFragment.getClass()
				.toString(), R.id.container, true, false, true);
	}

	@Override
	public void onBackPressed() {
		// On the login fragment, back calls toggle and is consumed when isSubScreenShown is true.
		// Otherwise it finishes and still calls super.
		mContent = getSupportFragmentManager().findFragmentById(R.id.container);

		if (mContent != null
				&& mContent instanceof AuthentificationFragment) {
			if (((AuthentificationFragment) mContent)
					.isSubScreenShown()) {
				((AuthentificationFragment) mContent)
						.toggle();
				return;
			} else {
				finish();
			}
		}
		super.onBackPressed();
	}



	/**
	 * Only finishes this activity, which brings back whatever lies beneath it in the task.
	 */
	public void showSearchingForTaxi() {
        finish();
    }

	private void showBlockDialog() {

		// mDialog is shared with showUpgradeDialog, so a dialog already showing is dismissed
		// before the field is replaced.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

		mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_ask);

				// getThis is needed because inside this anonymous Dialog subclass "this" refers to
				// the dialog, not the activity. The clearing happens when the dialog is first
				// shown, before any button is pressed.
				User.clear(getThis());

				((MyTextView) findViewById(R.id.txt_message))
						.setText(getString(R.string.frag_conf_aero_blocked));
				((MyButton) findViewById(R.id.btn_yes)).setText(getString(R.string.frag_conf_aero_call));
				((MyButton) findViewById(R.id.btn_no)).setText(getString(R.string.frag_conf_aero_okey));

				findViewById(R.id.btn_yes).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mDialog.dismiss();
								RegistrationActivity.this.finish();
								// finish is only requested here and is not immediate, so the
								// activity is still usable as the Context for the call.
								Utils.call(RegistrationActivity.this, getString(R.string.frag_conf_aero_tel));
							}
						});
				findViewById(R.id.btn_no).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mDialog.dismiss();
								RegistrationActivity.this.finish();
							}
						});

			};
		};
		// Cancelling with back closes the dialog without finishing the activity, unlike either of
		// its buttons.
		mDialog.setCancelable(true);
		mDialog.show();
	}

	public void showUpgradeDialog() {

		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}

		// Reads mDialog at click time, so it dismisses the dialog assigned just below rather than
		// one replaced earlier.
		View.OnClickListener mOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		};

		mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_upgrade);

				// The stored user is cleared whichever button is chosen, so the next call to
				// showFirstScreenAfterLogin shows the authentication fragment.
				User.clear(getThis());

				findViewById(R.id.btn_no).setOnClickListener(mOnClickListener);
				findViewById(R.id.btn_yes).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mDialog.dismiss();
								// Unlike the block dialog, neither button here finishes the
								// activity, which stays behind the store screen.
								Utils.goToStore(RegistrationActivity.this);

							}
						});

			};
		};
		mDialog.setCancelable(true);
		mDialog.show();

	}

	private Activity getThis() {
		return this;
	}

}
