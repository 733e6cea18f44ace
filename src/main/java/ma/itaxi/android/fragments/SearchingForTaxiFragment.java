/*
 * Shows the waiting screen while a taxi reservation looks for a driver. A CountDownTimer drives a
 * progress wheel and a clock, and a Handler runnable sends TripStatusTask every five seconds while
 * the polling flag is set. When a poll reports "accepted", polling stops, the timer is cancelled,
 * a smile face shows for one second, and TripProgressFragment opens with the driver and the
 * reservation. When the timer runs out, polling stops and the bottom button offers a retry with a
 * 5, 15 or 30 minute extension through ExtendTripTask, which restarts the timer. Cancelling goes
 * through a confirm dialog and CancelTripTask, and onDestroy saves the countdown state to shared
 * preferences.
 */
package ma.itaxi.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Calendar;
import java.util.Date;

import ma.itaxi.android.R;
import ma.itaxi.android.SearchingForTaxiActivity;
import ma.itaxi.android.beans.Driver;
import ma.itaxi.android.beans.Reservation;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.FragmentsManager;
import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.PreferencesManager;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyButton;
import ma.itaxi.android.views.MyTextView;
import ma.itaxi.android.views.ProgressWheel;

import org.json.JSONObject;

public class SearchingForTaxiFragment extends Fragment implements View.OnClickListener {

	/**
	 * Read from the "reservation" argument in onCreateView. Its id goes into each status poll, and
	 * the object is passed to the cancel and extend calls and to the trip progress screen.
	 */
	private Reservation reservation;
	private Dialog mDialog;

	private MyButton btnBottom;
	private LinearLayout lytDuration;
	private MyTextView mDigitalClockView, txtTop, txtTop2, txtMsg, txt15min, txt30min, txt5min, txtUnit;
	private ImageView imgFace;

	/**
	 * Seconds left as of the last tick, and zero after the timer finishes.
	 */
	private int countDownValue;
	/**
	 * Length of the current countdown in minutes. ExtendTripTask sends it as seconds, and onTick
	 * divides by it to scale the wheel.
	 */
	private int minutes;
	private int remainMinutes;
	/**
	 * Gates the status requests. It is false while a cancel is running, after an acceptance and
	 * after the timer runs out.
	 */
	private boolean polling;
	/**
	 * True while the clock shows minutes, which is when more than 120 seconds are left, and false
	 * in the seconds range. onDestroy saves it.
	 */
	private boolean flagMinutes;

	private ProgressWheel wheel;
	private CountDownTimer countDownTimer;

	/**
	 * A single instance is used by init and onDestroyView, so the same runnable can be posted and
	 * later removed.
	 */
	final Handler handler = new Handler();
	// Polls the trip status every 5 seconds while the search is active
	final Runnable runnable = new Runnable() {
		public void run() {
			// The runnable keeps rescheduling itself every 5 seconds until the view is destroyed;
			// polling only decides whether a status request is sent on that round.
			if (polling)
				new TripStatusTask().execute();
			handler.postDelayed(this, 5000);
		}
	};

	/**
	 * The first search lasts 2 minutes, which is 120000 ms for the timer.
	 */
	public SearchingForTaxiFragment() {
		minutes = 2;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The fragment must be created with a serializable "reservation" argument.
		reservation = (Reservation) getArguments().get("reservation");
		return inflater.inflate(R.layout.fragment_searching_for_taxi, container, false);
	}

	/**
	 * Binds the views and routes clicks on the button, the three duration picks and the message to
	 * onClick. This must run before the timer starts, because every timer callback touches these
	 * views.
	 */
	private void init(View view) {
		wheel = (ProgressWheel) view.findViewById(R.id.pw_spinner);
		mDigitalClockView = (MyTextView) view.findViewById(R.id.digitalClock);
		txtTop = (MyTextView) view.findViewById(R.id.txt_top);
		txtTop2 = (MyTextView) view.findViewById(R.id.txt_top2);
		txtMsg = (MyTextView) view.findViewById(R.id.txt_msg);
		btnBottom = (MyButton) view.findViewById(R.id.btn_bottom);
		txt5min = (MyTextView) view.findViewById(R.id.txt_5min);
		txt15min = (MyTextView) view.findViewById(R.id.txt_15min);
		txt30min = (MyTextView) view.findViewById(R.id.txt_30min);
		txtUnit = (MyTextView) view.findViewById(R.id.unit);
		lytDuration = (LinearLayout) view.findViewById(R.id.lyt_duration);
		imgFace = (ImageView) view.findViewById(R.id.img_face);

		btnBottom.setOnClickListener(this);
		txt30min.setOnClickListener(this);
		txt15min.setOnClickListener(this);
		txt5min.setOnClickListener(this);
		txtMsg.setOnClickListener(this);

		// The first poll comes 5 seconds after the view is built, not right away.
		handler.postDelayed(runnable, 5000);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		init(view);

		// The search is active, so the polling runnable sends status requests.
		polling = true;
		wheel.setContourSize(13);
		// With minutes at 2 this is 120000 ms, ticking once per second.
		countDownTimer = new MyCountDownTimer(minutes * 60 * 1000, 1000);
		countDownTimer.start();
	}

	private void adaptCountDown() {

		long value = PreferencesManager.readLongFromSharedPreferences(getActivity(),
				"TAXI_SP_RESA_PENDING_DATE");
		if (value != -1) {
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(value);

			Date date = cal.getTime();
			Date current = new Date();

			flagMinutes = PreferencesManager.readBooleanFromSharedPreferences(getActivity(),
					"TAXI_SP_RESA_PENDING_BOOLEAN");
			int time = PreferencesManager.readIntegerFromSharedPreferences(getActivity(),
					"TAXI_SP_RESA_PENDING_VALUE");

			if (!flagMinutes) {
				minutes = time;
				long diffMinutes = (current.getTime() - date.getTime()) / 1000 / 60;
				minutes = (int) (diffMinutes - minutes >= 0 ? diffMinutes - minutes : 0);

			} else {
				minutes = time / 60;
			}
		} else
			minutes = 2;
	}

	@Override
	public void onDestroy() {
		Log.e("onDestroy");
		// Writes the countdown length, the minutes/seconds flag and the current time under the
		// TAXI_SP_RESA_PENDING keys, so each saved value is paired with the moment it was written.
		PreferencesManager.saveBooleanToSharedPreferences(getActivity(), "TAXI_SP_RESA_PENDING_BOOLEAN",
				flagMinutes);
		PreferencesManager.saveIntegerToSharedPreferences(getActivity(), "TAXI_SP_RESA_PENDING_VALUE", minutes);
		PreferencesManager.saveLongToSharedPreferences(getActivity(), "TAXI_SP_RESA_PENDING_DATE", new Date()
				.getTime());
		super.onDestroy();
	}

	/**
	 * Passes the parsed driver and this reservation as serializable arguments and swaps the new
	 * fragment into containerPending, tagged with its class name.
	 */
	private void showTripProgressFragment(Driver driver) {
		TripProgressFragment mFragment = new TripProgressFragment();
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("driver", driver);
		mBundle.putSerializable("reservation", reservation);
		mFragment.setArguments(mBundle);
		FragmentsManager.switchContentAnimFade(getActivity(), mFragment, mFragment.getClass().toString(),
				R.id.containerPending, true, true, true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_bottom:
			// The button's current label acts as its state. The flow runs "try again" → pick a
			// duration → "okey" sends the extension → "cancel", and setButtonTryStyle, the try
			// branch and ExtendTripTask each change the label.
			String btn = btnBottom.getText().toString();
			if (btn.equals(getString(R.string.frag_pend_action_try_agrain))) {
				Log.e("try");
				// Resets the wait to 5 minutes, so pressing "okey" without a pick sends canwait
				// 300.
				minutes = 5;
				txtMsg.setVisibility(View.VISIBLE);
				btnBottom.setText(getString(R.string.frag_pend_action_okey));
				lytDuration.setVisibility(View.VISIBLE);
			} else if (btn.equals(getString(R.string.frag_pend_action_cancel))) {
				showCancelingDialog();
			} else if (btn.equals(getString(R.string.frag_pend_action_okey))) {
				Log.e("ok");
				// Converts minutes to seconds for the server, so 15 becomes 900.
				new ExtendTripTask(minutes * 60).execute();
			}
			break;

		// After a timeout this message offers to give up. Tapping it clears the stored
		// reservation, stops the timer, removes the fragments and hands control back to the
		// activity's startApp.
		case R.id.txt_msg:
			Reservation.clearStoredReservation(getActivity());
			stopCountDown();
			closeFragments();
			((SearchingForTaxiActivity) getActivity()).startApp();
			break;

		// The duration picks only set minutes and highlight the chosen label in white, with the
		// others in dark red. Nothing is sent until "okey".
		case R.id.txt_5min:
			minutes = 5;
			txt5min.setTextColor(Color.WHITE);
			txt15min.setTextColor(Color.parseColor("#821b1b"));
			txt30min.setTextColor(Color.parseColor("#821b1b"));
			break;
		case R.id.txt_15min:
			minutes = 15;
			txt5min.setTextColor(Color.parseColor("#821b1b"));
			txt15min.setTextColor(Color.WHITE);
			txt30min.setTextColor(Color.parseColor("#821b1b"));
			break;
		case R.id.txt_30min:
			minutes = 30;
			txt5min.setTextColor(Color.parseColor("#821b1b"));
			txt15min.setTextColor(Color.parseColor("#821b1b"));
			txt30min.setTextColor(Color.WHITE);
			break;

		default:
			break;
		}
	}

	/**
	 * Changes colours only; the caller sets the "cancel" label before calling this.
	 */
	private void setButtonCancelStyle() {
		btnBottom.setTextColor(Color.parseColor("#eccbcb"));
		btnBottom.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_red_rounded));
	}

	/**
	 * Also sets the label, which moves onClick into its try-again branch.
	 */
	private void setButtonTryStyle() {
		btnBottom.setText(getString(R.string.frag_pend_action_try_agrain));
		btnBottom.setTextColor(Color.parseColor("#b72525"));
		btnBottom.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_white_rounded));
	}

	/**
	 * Closes any dialog still showing, so only one is up at a time. The layout is set inside the
	 * anonymous Dialog's onCreate; "yes" starts CancelTripTask and "no" just closes the dialog.
	 */
	private void showCancelingDialog() {
		if (mDialog != null && mDialog.isShowing())
			mDialog.dismiss();

		mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_ask);

				((MyTextView) findViewById(R.id.txt_message)).setText(getString(R.string.frag_pend_msg_canceling));
				findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						new CancelTripTask().execute();
					}
				});
				findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {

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

	/**
	 * Cancels and releases the timer and also drops the clock view reference. The null check makes
	 * a second call do nothing. It is used on the paths that leave the screen.
	 */
	private void stopCountDown() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
			mDigitalClockView = null;
		}
	}

	@Override
	public void onDestroyView() {
		stopCountDown();
		// Polling starts again with the view, in init.
		handler.removeCallbacks(runnable);
		super.onDestroyView();
	}

	/**
	 * Removes this fragment, then pops the whole back stack, because a null name with
	 * POP_BACK_STACK_INCLUSIVE pops every entry.
	 */
	public void closeFragments() {
		getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private class CancelTripTask extends AsyncTask<Void, Void, Boolean> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			// Calling onTick directly with 0 draws the zero state: the wheel at 0 and the clock at
			// "0" SEC. It does not cancel the timer.
			countDownTimer.onTick(0);
			polling = false;
			progress = Utils.getLoader(getActivity(), getString(R.string.frag_pend_cancel_trip));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = false;
			User mUser = User.getStoredUser(getActivity());
			if (mUser != null) {
				// result stays false when no user is stored.
				result = Services.cancelTrip(getActivity(), mUser, reservation);
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			progress.dismiss();
			// isAdded skips the UI work if the fragment was detached while the request ran, since
			// getActivity is then null.
			if (isAdded()) {
				if (result) {
					Reservation.clearStoredReservation(getActivity());
					stopCountDown();
					closeFragments();
					((SearchingForTaxiActivity) getActivity()).startApp();
				} else {
					// Still searching: polling resumes.
					polling = true;
					Utils.showToast(getActivity(), getString(R.string.msg_error_global));
				}
			}
		}
	}

	/**
	 * canwait is the extra wait in seconds that is sent to Services.extendTrip.
	 */
	private class ExtendTripTask extends AsyncTask<Void, Void, Boolean> {
		int canwait;
		ProgressDialog progress;

		public ExtendTripTask(int canwait) {
			this.canwait = canwait;
			// The loader is created in the constructor, on the calling thread, not in
			// onPreExecute.
			progress = Utils.getLoader(getActivity(), getString(R.string.frag_pend_extand_trip));
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean result = false;
			User mUser = User.getStoredUser(getActivity());
			if (mUser != null) {
				result = Services.extendTrip(getActivity(), mUser, reservation, canwait);
			}
			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			progress.dismiss();
			// On success the button becomes "cancel", the picker hides, polling resumes and a new
			// timer of the chosen length starts; for example, 15 minutes gives 900000 ms.
			if (result) {
				btnBottom.setText(getString(R.string.frag_pend_action_cancel));
				lytDuration.setVisibility(View.GONE);
				setButtonCancelStyle();
				polling = true;
				// The old timer is cancelled first so that two timers never update the same views.
				if (countDownTimer != null) {
					countDownTimer.cancel();
					countDownTimer = null;
				}
				Log.e("minutes " + minutes);
				countDownTimer = new MyCountDownTimer(minutes * 60 * 1000, 1000);
				countDownTimer.start();
			} else
				Utils.showToast(getActivity(), getString(R.string.msg_error_global));
		}
	}

	/**
	 * Cancels the timer, shows the smile face and waits 1000 ms before parsing the driver and
	 * switching screens. The delay uses a local Handler, so removeCallbacks in onDestroyView does
	 * not remove it.
	 */
	private void tripAcceptedAfterDelay(final JSONObject result) {

		if (countDownTimer != null)
			countDownTimer.cancel();
		txtUnit.setVisibility(View.GONE);
		mDigitalClockView.setVisibility(View.GONE);
		imgFace.setVisibility(View.VISIBLE);
		imgFace.setImageResource(R.drawable.smile);
		wheel.setProgress(0);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				Driver driver = Driver.parseDriverPending(result);
				showTripProgressFragment(driver);
			}
		}, 1000);
	}

	/**
	 * Sends the stored user, the reservation id and the activity's current position. It returns
	 * null when no user is stored, and onPostExecute ignores a null result.
	 */
	private class TripStatusTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			User mUser = User.getStoredUser(getActivity());
			if (mUser != null) {
				double latitude = ((SearchingForTaxiActivity) getActivity()).getLatLng().latitude;
				double longitude = ((SearchingForTaxiActivity) getActivity()).getLatLng().longitude;
				result = Services.tripStatus(getActivity(), mUser, reservation.getId(), latitude, longitude);
			}
			return result;
		}

		@Override
		protected void onPostExecute(final JSONObject result) {
			try {
				if (result != null && isAdded()) {
					// Checking with has first means a reply without the key is simply ignored.
					// Other parse errors fall to the catch, and the next poll tries again.
					if (result.has("accepted") && result.getBoolean("accepted")) {
						// Polling stops here, so an acceptance is handled once and not
						// re-triggered by the next poll.
						polling = false;
						tripAcceptedAfterDelay(result);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The timer's callbacks run on the thread that started it, so they can update the views
	 * directly.
	 */
	public class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			Log.e("Time's up!");

			// Vibrates for 500 ms and stops polling. It then shows the try-again button, the "no
			// thanks" message and the sad face in place of the clock.
			Utils.vibrate(getActivity(), 500);
			polling = false;
			countDownValue = 0;
			setButtonTryStyle();
			txtMsg.setText(getString(R.string.frag_pend_no_thx));
			txtMsg.setVisibility(View.VISIBLE);
			wheel.setProgress(0);
			txtUnit.setVisibility(View.GONE);
			mDigitalClockView.setVisibility(View.GONE);
			imgFace.setVisibility(View.VISIBLE);
			imgFace.setImageResource(R.drawable.bad);
			mDigitalClockView.setText(0 + "");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// The wheel spans 360 over the full countdown. With minutes at 2 and 90000 ms left,
			// value is 90 and tick is 90*360/120 = 270, shown as "90 SEC". With minutes at 15 and
			// 600000 ms left, tick is 600*360/900 = 240, shown as "10 MIN".
			int value = (int) (millisUntilFinished / 1000);
			int tick = (int) (((millisUntilFinished / 1000) * 360) / (minutes * 60));
			countDownValue = value;
			wheel.setProgress(tick);
			txtMsg.setVisibility(View.GONE);
			txtUnit.setVisibility(View.VISIBLE);
			mDigitalClockView.setVisibility(View.VISIBLE);
			imgFace.setVisibility(View.GONE);
			if (value <= 120 && value >= 0) {
				flagMinutes = false;
				wheel.setProgress(tick);
				mDigitalClockView.setText(String.valueOf(value));
				txtUnit.setText("SEC");
			} else {
				flagMinutes = true;
				// value / 60 is already integer division, so 179 seconds shows as 2.
				int prog = (int) Math.floor(value / 60);
				wheel.setProgress(tick);
				mDigitalClockView.setText(String.valueOf(prog));
				txtUnit.setText("MIN");
			}
		}
	}

}
