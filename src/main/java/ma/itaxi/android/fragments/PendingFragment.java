/*
 * Shows the wait for a driver after a reservation. A countdown wheel and clock run for the chosen
 * number of minutes, while a handler loop polls the trip status every five seconds. When a poll
 * reports acceptance, polling stops, a smile shows, and one second later RoadFragment takes over
 * with the parsed driver and the reservation. When the countdown runs out, polling stops and the
 * bottom button becomes try again, which offers 5, 15 or 30 minutes; okay asks the server to
 * extend the wait and restarts the countdown. The polling flag, minutes, countDownTimer and the
 * button's text are shared state that ties these steps together.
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

import ma.itaxi.android.SearchingForTaxiActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.beans.Driver;
import ma.itaxi.android.beans.Reservation;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.FragmentsManager;
import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyButton;
import ma.itaxi.android.views.MyTextView;
import ma.itaxi.android.views.ProgressWheel;

import org.json.JSONObject;

public class PendingFragment extends Fragment implements View.OnClickListener {

	/**
	 * Drives the wheel and clock once a second. It reads the fragment's minutes field live, so
	 * tapping a duration while it runs changes the wheel's scale.
	 */
	public class MyCountDownTimer extends CountDownTimer {
		public MyCountDownTimer(long startTime, long interval) {
			super(startTime, interval);
		}

		@Override
		public void onFinish() {
			Log.e("Time's up!");
			// Stops the status requests. The runnable keeps rescheduling itself, until the view is
			// destroyed, but skips requests while polling is false.
			polling = false;
			// Sets the try again label that onClick later compares against.
			setButtonTryStyle();
			txtMsg.setText(getString(R.string.frag_pend_no_thx));
			txtMsg.setVisibility(View.VISIBLE);
			wheel.setProgress(0);
			txtUnit.setVisibility(View.GONE);
			mDigitalClockView.setVisibility(View.GONE);
			imgFace.setVisibility(View.VISIBLE);
			imgFace.setImageResource(R.drawable.bad);
			mDigitalClockView.setText("0");
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Whole seconds left; the remainder is dropped, so 45999 ms gives 45.
			int value = (int) (millisUntilFinished / 1000);

			// Maps the time left onto 0 to 360 degrees of the wheel. With minutes 1 and 45000 ms
			// left: 45 * 360 / 60 = 270. Seconds are truncated before multiplying.
			int tick = (int) (millisUntilFinished / 1000 * 360 / (minutes * 60));

			wheel.setProgress(tick);
			txtMsg.setVisibility(View.GONE);
			txtUnit.setVisibility(View.VISIBLE);
			mDigitalClockView.setVisibility(View.VISIBLE);
			imgFace.setVisibility(View.GONE);
			// Above 60 seconds the clock shows minutes, otherwise seconds; exactly 60 shows 60
			// SEC.
			if (value > 60 || value < 0) {
				// value / 60 is integer division, so 150 seconds shows as 2 MIN before floor is
				// applied.
				int prog = (int) Math.floor(value / 60);
				wheel.setProgress(tick);
				mDigitalClockView.setText(String.valueOf(prog));
				txtUnit.setText("MIN");
			} else {
				wheel.setProgress(tick);
				mDigitalClockView.setText(String.valueOf(value));
				txtUnit.setText("SEC");
			}
		}
	}

	private MyButton btnBottom;

	private CountDownTimer countDownTimer;
	private Dialog mDialog;
	private Reservation reservation;
	private MyTextView txt5min, txt15min, txt30min, txtTop, txtTop2, txtMsg,
			mDigitalClockView, txtUnit;
	/**
	 * Length of the countdown: 1 minute for the first wait, then 5, 15 or 30 as chosen before an
	 * extension.
	 */
	private int minutes = 1;
	private ProgressWheel wheel;
	private LinearLayout lytDuration;
	/**
	 * Gates the runnable's status requests. It is set when the view is created and after an
	 * extension, and cleared on timeout, cancel and acceptance.
	 */
	private boolean polling;
	private ImageView imgFace;
	private int remainMinutes;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The reservation argument is required: its id is polled, and it is passed to cancel,
		// extend and RoadFragment.
		reservation = (Reservation) getArguments().get("reservation");
		return inflater.inflate(R.layout.fragment_pending, container, false);

	}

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
		// The first poll comes 5 seconds after the view is set up, well after onViewCreated has
		// set polling to true.
		handler.postDelayed(runnable, 5000);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		init(view);
		polling = true;
		wheel.setContourSize(13);
		// The first wait is minutes * 60 * 1000 ms, which is 60000 with the default of 1, ticking
		// every 1000 ms.
		countDownTimer = new MyCountDownTimer(minutes * 60 * 1000, 1000);
		countDownTimer.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e("onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e("onDestroy");
	}

	/**
	 * Passes the driver and the reservation to RoadFragment and shows it in containerPending,
	 * tagged with its class name.
	 */
	private void showRoadFragment(Driver driver) {
		RoadFragment mFragment = new RoadFragment();
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("driver", driver);
		mBundle.putSerializable("reservation", reservation);
		mFragment.setArguments(mBundle);
		FragmentsManager.switchContentAnimFade(getActivity(), mFragment,
				mFragment.getClass().toString(), R.id.containerPending, true, true,
				true);
	}

	@Override
	public void onClick(View v) {
		// The bottom button's action depends on its current text, so the labels set in the try
		// branch, setButtonTryStyle and ExtendTripTask act as its state.
		switch (v.getId()) {
		case R.id.btn_bottom:
			String btn = btnBottom.getText().toString();
			if (btn.equals(getString(R.string.frag_pend_action_try_agrain))) {
				Log.e("try");
				// Preselects 5 minutes in case no duration is tapped before okay.
				minutes = 5;
				txtMsg.setVisibility(View.VISIBLE);
				btnBottom.setText(getString(R.string.frag_pend_action_okey));
				lytDuration.setVisibility(View.VISIBLE);
			} else if (btn.equals(getString(R.string.frag_pend_action_cancel))) {
				showCancelingDialog();
			} else if (btn.equals(getString(R.string.frag_pend_action_okey))) {
				Log.e("ok");
				// Sends the wait in seconds, so 15 minutes becomes 900.
				new ExtendTripTask(minutes * 60).execute();
			}
			break;
		case R.id.txt_msg:
			// Drops this reservation locally, stops the clock, removes these fragments and hands
			// back to the host activity's start flow.
			Reservation.clearStoredReservation(getActivity());
			stopCountDown();
			closeFragments();
			((SearchingForTaxiActivity) getActivity()).startApp();
			break;

		case R.id.txt_5min:
			// Duration choices only set minutes and highlight the chosen one in white; nothing is
			// sent until okay.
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

		}
	}

	private void setButtonCancelStyle() {
		btnBottom.setTextColor(Color.parseColor("#eccbcb"));
		btnBottom.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_red_rounded));
	}

	private void setButtonTryStyle() {
		btnBottom.setText(getString(R.string.frag_pend_action_try_agrain));
		btnBottom.setTextColor(Color.parseColor("#b72525"));
		btnBottom.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.btn_white_rounded));
	}

	private void showCancelingDialog() {
		// Closes any open dialog first, so only one is shown at a time.
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(getActivity(),
				android.R.style.Theme_Translucent_NoTitleBar) {
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_ask);
				((MyTextView) findViewById(R.id.txt_message))
						.setText(getString(R.string.frag_pend_msg_canceling));

				findViewById(R.id.btn_yes).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Closes the dialog, then starts the server cancellation.
								mDialog.dismiss();
								new CancelTripTask().execute();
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
		mDialog.setCancelable(true);
		mDialog.show();
	}

	private void stopCountDown() {
		if (countDownTimer != null) {
			// Cancels and drops the timer so no later tick or finish touches the views; a second
			// call finds null and does nothing.
			countDownTimer.cancel();
			countDownTimer = null;
			mDigitalClockView = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		stopCountDown();
		// Polling starts again with the view, in init.
		handler.removeCallbacks(runnable);
	}

	public void closeFragments() {
		// Removes this fragment, then pops every back-stack entry, including the ones added on top
		// of it.
		getActivity().getSupportFragmentManager().beginTransaction()
				.remove(PendingFragment.this).commit();
		getFragmentManager().popBackStack(null,
				FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	private class CancelTripTask extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			// Resets the display to 0 SEC with an empty wheel. The timer keeps running until a
			// successful cancel calls stopCountDown.
			countDownTimer.onTick(0);
			// No new status requests start while the cancellation is running.
			polling = false;
			progress = Utils.getLoader(getActivity(),
					getString(R.string.frag_pend_cancel_trip));
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			User mUser = User.getStoredUser(getActivity());
			// With no stored user this gives false, which leads to the error toast.
			return mUser == null ? false : Services.cancelTrip(getActivity(),
					mUser, reservation);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();
			// Skips all UI work if the fragment was detached during the request, when getActivity
			// would return null.
			if (isAdded()) {
				if (result) {
					Reservation.clearStoredReservation(getActivity());
					stopCountDown();
					closeFragments();
					((SearchingForTaxiActivity) getActivity()).startApp();
				} else {
					Utils.showToast(getActivity(),
							getString(R.string.msg_error_global));
				}
			}
		}
	}

	private class ExtendTripTask extends AsyncTask<Void, Void, Boolean> {

		ProgressDialog progress;
		int canwait;

		public ExtendTripTask(int canwait) {
			this.canwait = canwait;
			// The loader appears at construction, on the UI thread in onClick, not in
			// onPreExecute.
			progress = Utils.getLoader(getActivity(),
					getString(R.string.frag_pend_extand_trip));
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			User mUser = User.getStoredUser(getActivity());
			// With no stored user this gives false, and the error toast follows.
			return mUser == null ? false : Services.extendTrip(getActivity(),
					mUser, reservation, canwait);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			progress.dismiss();

			// On success the button turns into cancel, the choices hide and polling resumes.
			if (result) {
				btnBottom
						.setText(getString(R.string.frag_pend_action_cancel));
				lytDuration.setVisibility(View.GONE);
				setButtonCancelStyle();
				polling = true;
				if (countDownTimer != null) {
					countDownTimer.cancel();
					countDownTimer = null;
				}
				Log.e("minutes " + minutes);
				// Starts a fresh countdown of the chosen length, for example 15 minutes gives
				// 900000 ms.
				countDownTimer = new MyCountDownTimer(minutes * 60 * 1000, 1000);
				countDownTimer.start();
			} else {
				Utils.showToast(getActivity(),
						getString(R.string.msg_error_global));
			}
		}
	}

	private void tripAcceptedAfterDelay(final JSONObject result) {
		// Stops the countdown so its ticks cannot overwrite the smile; the reference is kept.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		txtUnit.setVisibility(View.GONE);
		mDigitalClockView.setVisibility(View.GONE);
		imgFace.setVisibility(View.VISIBLE);
		imgFace.setImageResource(R.drawable.smile);
		wheel.setProgress(0);
		Handler handler = new Handler();
		// The smile stays on screen for one second before the driver is parsed and RoadFragment is
		// shown.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				Driver driver = Driver.parseDriverPending(result);
				showRoadFragment(driver);
			}
		}, 1000);
	}

	/**
	 * Runs one poll: it sends the reservation id and the host's current position, and returns the
	 * server's JSON, or null when no user is stored.
	 */
	private class TripStatusTask extends AsyncTask<Void, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(Void... params) {

			User mUser = User.getStoredUser(getActivity());
			if (mUser != null) {
				// The host must be a SearchingForTaxiActivity with a known position, which is sent with
				// each poll.
				double latitude = ((SearchingForTaxiActivity) getActivity()).getLatLng().latitude;
				double longitude = ((SearchingForTaxiActivity) getActivity()).getLatLng().longitude;
				return Services.tripStatus(getActivity(), mUser, reservation.getId(),
						latitude, longitude);
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			try {
				if (result != null) {
					// Only an explicit true accepted field counts; a missing field or false leaves
					// polling running.
					if (result.has("accepted") && result.getBoolean("accepted")) {
						polling = false;
						tripAcceptedAfterDelay(result);
					}
				}
			} catch (Exception e) {
				// JSON errors are printed, and the poll counts as no answer.
				e.printStackTrace();
			}

		}
	}

	/**
	 * Shared by the polling loop: init posts the runnable and onDestroyView removes it.
	 */
	final Handler handler = new Handler();
	// Polls the trip status every 5 seconds while waiting for a driver
	final Runnable runnable = new Runnable() {
		@Override
		public void run() {
			// Checked on every run, so setting polling pauses or resumes requests without stopping
			// the loop.
			if (polling) {
				new TripStatusTask().execute();
			}
			// Reschedules itself whether or not a request was made, until onDestroyView.
			handler.postDelayed(this, 5000);
		}
	};
}
