/*
 * Drives the sign-in screen: one container view is refilled with the main, email-login or
 * subscription layout, and a flag tracks whether a sub-layout is showing so the host can switch
 * back with toggle. Button clicks start background tasks that call Services for email sign-in,
 * subscription, Facebook sign-in and password recovery. Each task gets a loader, dismisses it when
 * done, and on success asks the hosting RegistrationActivity to show its first screen. Facebook
 * login results arrive through onActivityResult, which must pass them to the callback manager
 * registered in onCreate. The last e-mail tried for sign-in is kept to prefill the
 * password-recovery dialog.
 */
package ma.itaxi.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.common.SignInButton;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import ma.itaxi.android.BuildConfig;
import ma.itaxi.android.R;
import ma.itaxi.android.RegistrationActivity;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyButton;
import ma.itaxi.android.views.MyEditText;
import ma.itaxi.android.views.MyTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthentificationFragment extends Fragment implements View.OnClickListener {

	private static final int RC_SIGN_IN = 658;

	// views
	private MyButton btnConnect, btnValidate;
	private SignInButton btn_gplus;
	private MyTextView txtSubcribtion, txtConnexion, txtPwdForgotten;
	private MyEditText editName, editMail, editPassword, editlogin, editPwd;
	private MyEditText editName2;
	private LinearLayout container, lyt_hotline;
	private LayoutInflater mInflater;
	private ImageView imgBackground;
	private boolean subScreenShown;

	// facebook
	private CallbackManager callbackManager;

	/**
	 * Logs, at debug level, the Base64 SHA digest of each certificate that signed the package
	 * named below. Base64.DEFAULT ends each logged value with a newline. Every
	 * exception is only logged and never rethrown.
	 */
	public static void printHashKey(Context pContext) {
		try {
			PackageInfo info = pContext.getPackageManager().getPackageInfo(
					"ma.itaxi.android", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				String hash = new String(Base64.encode(md.digest(), Base64.DEFAULT));
				Log.d(hash);
			}
		}

		catch (PackageManager.NameNotFoundException e1) {
			Log.e(e1.toString());
		} catch (NoSuchAlgorithmException e) {
			Log.e(e.toString());
		} catch (Exception e) {
			Log.e(e.toString());
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("Facebook SDK : " + FacebookSdk.getSdkVersion());
		// The SDK is initialised with the application context before the callback manager is
		// created and before any other Facebook call in this fragment.
		FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
		callbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(callbackManager,
				new FacebookCallback<LoginResult>() {

					@Override
					public void onSuccess(LoginResult loginResult) {

						Log.d("facebook success");
						// If no current profile is available, the task returns null and
						// onPostExecute shows the connection-failure message.
						Profile p = Profile.getCurrentProfile();

						// The constructor runs here on the main thread, which is where it obtains
						// its loader dialog.
						SignWithFacebookTask task = new SignWithFacebookTask(p);
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

					}

					@Override
					public void onCancel() {
						Log.d("facebook cancel");

					}

					@Override
					public void onError(FacebookException exception) {
						Log.d("facebook error");

					}

				});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflater is kept because the container is refilled later by inflateMainView and the
		// other inflate methods, not only during view creation.
		mInflater = inflater;

		return inflater
				.inflate(R.layout.fragment_authentification, container, false);
	}

	// views initialisation
	private void init(View view) {
		container = (LinearLayout) view.findViewById(R.id.container);
		imgBackground = (ImageView) view.findViewById(R.id.img_background);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		init(view);
		// init must run first, since every inflate method clears and fills the container it looks
		// up.
		inflateMainView();
	}

	public void inflateMainView() {
		// Clearing first keeps exactly one layout in the container; fields still point at the
		// views of the previous layout, but those views are detached.
		container.removeAllViews();
		// Inflated with a null parent and then added below, so the root's layout parameters from
		// XML are not applied when it is inflated.
		View mView = mInflater.inflate(R.layout.view_login, null);
		txtSubcribtion = (MyTextView) mView.findViewById(R.id.txt_subscribe);
		txtConnexion = (MyTextView) mView.findViewById(R.id.txt_connexion);

		txtConnexion.setOnClickListener(this);
		container.addView(mView);
		lyt_hotline = (LinearLayout) mView.findViewById(R.id.lyt_hotline);
		// On the budget flavor the hotline is made INVISIBLE rather than GONE, so it still takes
		// its space, and its click listener is still set.
		if (BuildConfig.FLAVOR.equals("budget"))
			lyt_hotline.setVisibility(View.INVISIBLE);
		txtSubcribtion.setOnClickListener(this);
		lyt_hotline.setOnClickListener(this);

	}

	public void inflateConnexionView() {
		container.removeAllViews();
		View mView = mInflater.inflate(R.layout.view_connexion, null);
		editlogin = (MyEditText) mView.findViewById(R.id.edit_login);
		editPwd = (MyEditText) mView.findViewById(R.id.edit_pwd);
		txtPwdForgotten = (MyTextView) mView
				.findViewById(R.id.txt_password_forgotten);

		btnConnect = (MyButton) mView.findViewById(R.id.btn_connect);
		// This field is shared with the subscription layout and points at whichever of the two
		// layouts was inflated last; both send clicks to the same case in onClick.
		lyt_facebook_login = (RelativeLayout) mView
				.findViewById(R.id.lyt_facebook_login);
		
		lyt_facebook_login.setOnClickListener(this);
		
		btnConnect.setOnClickListener(this);
		txtPwdForgotten.setOnClickListener(this);
		container.addView(mView);

	}

	public void inflateSubcriptionView() {
		container.removeAllViews();
		View mView = mInflater.inflate(R.layout.view_subscription, null);
		editName = (MyEditText) mView.findViewById(R.id.edit_name);
		editName2 = (MyEditText) mView.findViewById(R.id.edit_name2);
		editMail = (MyEditText) mView.findViewById(R.id.edit_email);
		editPassword = (MyEditText) mView.findViewById(R.id.edit_password);
		btnValidate = (MyButton) mView.findViewById(R.id.btn_validate);
		lyt_facebook_login = (RelativeLayout) mView
				.findViewById(R.id.lyt_facebook_login);
		lyt_facebook_login.setOnClickListener(this);
		btnValidate.setOnClickListener(this);
		container.addView(mView);
	}

	private RelativeLayout lyt_facebook_login;

	@SuppressWarnings("deprecation")
	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.txt_connexion:
			// subScreenShown is true while a sub-screen is shown. toggle() sets it back to false
			// and restores the main screen, and isSubScreenShown() reports it.
			subScreenShown = true;
			inflateConnexionView();
			break;

		case R.id.btn_validate:
			// Fields are read only after validation passes. editName2 becomes the first name and
			// editName the last name given to SubscribeTask.
			if (validateSubscription()) {
				String mail = editMail.getEditableText().toString();
				String pwd = editPassword.getEditableText().toString();
				String name = editName2.getEditableText().toString();
				String lastName = editName.getEditableText().toString();
				new SubscribeTask(name, lastName, mail, pwd).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);
			}

			break;

		case R.id.lyt_facebook_login:

			// Logging out first clears the stored access token and profile, so the permission
			// request runs a new login and onSuccess reads the profile of that login.
			LoginManager.getInstance().logOut();
			LoginManager.getInstance().logInWithReadPermissions(this,
					Arrays.asList("public_profile"));
			break;
		case R.id.txt_password_forgotten:
			showPasswordForgottenDialog();
			break;

		case R.id.btn_connect:
			if (validateConnexion()) {
				String login = editlogin.getEditableText().toString();
				String pwd = editPwd.getEditableText().toString();
				new SignInEmailTask(login, pwd).executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR);

			}

			break;

		case R.id.lyt_hotline:
			Utils.showDialogCall(getContext());
			break;

		case R.id.txt_subscribe:
			subScreenShown = true;
			inflateSubcriptionView();
			break;

		}
	}

	private boolean validateConnexion() {
		// Short-circuits: the password field is checked only when the login field passes.
		return Utils.validateEdit(editlogin) && Utils.validateEdit(editPwd);

	}

	private boolean validateSubscription() {
		// All four checks must pass, in this order. The mail check passes when
		// Utils.validateEmailAdress returns false, the same negated form used in the recovery
		// dialog.
		if (Utils.validateEdit(editName) && Utils.validateEdit(editName2)
				&& !Utils.validateEmailAdress(editMail)
				&& Utils.validateEdit(editPassword)) {

			// Example: a password of "ab" (length 2) is cleared and flagged with an error; "abc"
			// (length 3) is accepted.
			if (editPassword.getEditableText().toString().length() < 3) {
				editPassword.requestFocus();
				editPassword.setText("");
				editPassword.setError(getString(R.string.msg_error_pwd));
				return false;
			}

			return true;
		}
		return false;

	}

	/**
	 * Used by the host to leave a sub-layout. It resets the flag and inflates a new main layout,
	 * so text typed in the sub-layout is not kept.
	 */
	public void toggle() {
		subScreenShown = false;
		inflateMainView();
	}

	public boolean isSubScreenShown() {
		return subScreenShown;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Every extra is logged as key, value and value class before the result is forwarded.
		Bundle bundle = data != null ? data.getExtras() : null;
		if (bundle != null) {
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				Log.d(String.format("%s %s (%s)", key, value.toString(), value
						.getClass().getName()));
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
		// Without this call the Facebook login result never reaches the callbacks registered in
		// onCreate.
		callbackManager.onActivityResult(requestCode, resultCode, data);

	}

	private class SignWithFacebookTask extends AsyncTask<Void, Void, User> {

		Profile fbProfile;
		ProgressDialog mProgress;

		public SignWithFacebookTask(Profile p) {
			fbProfile = p;
			// The loader is obtained in the constructor rather than in onPreExecute, so it exists
			// as soon as the task is built in onSuccess.
			mProgress = Utils.getLoader(getActivity(),
					getString(R.string.msg_connexion));
		}

		@Override
		protected User doInBackground(Void... params) {

			// A null profile skips the service call and yields null.
			if (fbProfile != null) {
				String emailAddress = "";
				String id = fbProfile.getId();
				String name = fbProfile.getFirstName();
				String lastname = fbProfile.getLastName();

				return Services.auth_facebook(getActivity(), id, emailAddress,
						name, lastname);

			}

			return null;
		}

		@Override
		protected void onPostExecute(User user) {

			mProgress.dismiss();
			// The reply can arrive after the fragment has left (the screen was turned, say); the
			// activity is used only while added.
			if (!isAdded())
				return;
			// Three outcomes: null means the call failed, id -1 means the credentials were
			// rejected, and any other id is a signed-in user.
			if (user != null) {
				if (user.getId() == -1) {
					Utils.showToast(getActivity(),
							getString(R.string.msg_wrong_auth));
				} else {
					((RegistrationActivity) getActivity())
							.showFirstScreenAfterLogin();

				}
			} else {
				Utils.showToast(getActivity(),
						getString(R.string.msg_connexion_fail));
			}
		}

	}

	private String mEmail;

	private Dialog mDialog;

	private class SignInEmailTask extends AsyncTask<Void, Void, User> {

		String email, password;
		ProgressDialog mProgress;

		public SignInEmailTask(String email, String password) {
			this.email = email;
			this.password = password;
		}

		@Override
		protected void onPreExecute() {
			mProgress = Utils.getLoader(getActivity(),
					getString(R.string.msg_connexion));
		}

		@Override
		protected User doInBackground(Void... params) {
			// Written from the background thread and read later by the recovery dialog to prefill
			// its field; it holds the last address tried, whether or not sign-in succeeds.
			mEmail = email;
			return Services.signInWithEmail(getActivity(), email, password);
		}

		@Override
		protected void onPostExecute(User result) {
			mProgress.dismiss();
			if (!isAdded())
				return;
			if (result != null) {
				// wrong authentification
				if (result.getId() == -1) {
					Utils.showToast(getActivity(), getString(R.string.msg_wrong_auth));
				}
				else {
					((RegistrationActivity) getActivity())
							.showFirstScreenAfterLogin();
				}
			} else {
				Utils.showToast(getActivity(),
						getString(R.string.msg_connexion_fail));
			}
		}
	}

	private class SubscribeTask extends AsyncTask<Void, Void, JSONObject> {

		ProgressDialog mProgress;
		String firstName, lastName, email, password;

		public SubscribeTask(String fn, String ln, String email, String pwd) {
			this.firstName = fn;
			this.lastName = ln;
			this.password = pwd;
			this.email = email;
		}

		@Override
		protected void onPreExecute() {
			mProgress = Utils.getLoader(getActivity(),
					getString(R.string.msg_sub));
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			return Services.subscribe(getActivity(), email, firstName,
					lastName, password);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			mProgress.dismiss();
			if (!isAdded())
				return;
			if (result != null) {
				try {
					// alreadyExists is optional and is checked with has first. ok and vm are read
					// without that check, so a missing key raises JSONException, which is only
					// printed and shows no message. A null result also shows nothing.
					if (result.has("alreadyExists") && result.getBoolean("alreadyExists")) {
						Utils.showToast(getActivity(), getString(R.string.msg_account_already_exist));
					} else {
						if (!result.getBoolean("ok")) {
							Utils.showToast(getActivity(), getString(R.string.msg_error_global));
						} else {
							User mUser = User.parseUser(result.getJSONObject("vm"));
							if (mUser != null) {
								// The parsed user is stored before the activity moves to its first
								// screen.
								User.storeUser(getContext(), mUser);
								((RegistrationActivity) getActivity())
										.showFirstScreenAfterLogin();
							} else {
								Utils.showToast(getActivity(), getString(R.string.msg_error_global));
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void forgotPasswordTask(final String email) {
		// When offline, nothing is sent and no message is shown.
		boolean isOnline = Utils.isOnline(getActivity());
		if (isOnline) {
			// Started with execute() on the default executor, unlike the other tasks here, which
			// use the thread pool.
			new AsyncTask<Void, Void, Boolean>() {

				ProgressDialog progress;

				@Override
				protected void onPreExecute() {
					progress = Utils.getLoader(getActivity(),
							getString(R.string.msg_loading_recup_pwd));
				}

				@Override
				protected Boolean doInBackground(Void... params) {
					return Services.forgotPassword(getActivity(), email);
				}

				@Override
				protected void onPostExecute(Boolean result) {
					progress.dismiss();
					if (!isAdded())
						return;
					if (result) {
						Utils.showToast(
								getActivity(),
								getString(R.string.msg_forgot_pwd_succes,
										email));
					} else {
						Utils.showToast(
								getActivity(),
								getString(R.string.msg_forgot_pwd_fail, email));
						// On failure the dialog opens again, prefilled with mEmail if set, so the
						// user can retry.
						showPasswordForgottenDialog();
					}
				}

			}.execute();
		}

	}

	private void showPasswordForgottenDialog() {
		// A dialog still on screen is dismissed before mDialog is replaced, so only one recovery
		// dialog is shown.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		// The dialog builds its content in its onCreate, which runs when show() is called below.
		mDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_password_forgotten);
				final MyEditText edit = (MyEditText) findViewById(R.id.edit_pwd);
				if (mEmail != null) {
					edit.setText(mEmail);
				}
				findViewById(R.id.dialog_outside).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								mDialog.dismiss();
							}
						});
				findViewById(R.id.btn_recup).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Uses the same checks as the subscription mail field. The dialog
								// closes before the request starts, and forgotPasswordTask opens
								// it again on failure.
								if (Utils.validateEdit(edit)
										&& !Utils.validateEmailAdress(edit)) {
									mDialog.dismiss();
									forgotPasswordTask(edit.getEditableText()
											.toString());
								}
							}
						});

			}

		};
		mDialog.setCancelable(true);
		mDialog.show();
	}

}
