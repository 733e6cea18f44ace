/*
 * Screen where the passenger rates a finished trip. On creation it cancels the push notification
 * that may have opened it, reads the trip id from the "trip" extra and starts a background fetch
 * of driver, car and price details, which setup copies into the header views. Pressing send reads
 * the star rating and comment on the UI thread and submits them through Services.rate in the
 * background. Whatever the reply, it then clears the stored reservation and returns to
 * MainActivity. The static markActivity field exposes the live instance to other classes.
 */
package ma.itaxi.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import ma.itaxi.android.beans.Reservation;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.ImagesManager;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.ActionBarView;
import ma.itaxi.android.views.MyTextView;

import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEvent;
import net.yslibrary.android.keyboardvisibilityevent.KeyboardVisibilityEventListener;

import org.json.JSONObject;

public class RateTripActivity extends Activity implements View.OnClickListener,
		ActionBarView.OnBarClickListener {
	@SuppressWarnings("unused")
	private MyTextView txtPrice, txtName, txtCar, title;
	private ImageView imgProfil;
	private RatingBar rate;
	private EditText editComm;
	private String tripId;
	private View actionBar;
	/**
	 * Set in onCreate to the most recently created instance, cleared when that one is destroyed.
	 */
	public static Activity markActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rate_trip);

		markActivity = this;

		// Cancels GcmIntentService.NOTIFICATION_ID, so the rating notification disappears however
		// this screen was reached.
		clearNotification();

		init();
		new TripToRateInfoTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void init() {
		// Without this extra, tripId stays null and is passed as null to both service calls.
		if (getIntent().hasExtra("trip")) {
			this.tripId = getIntent().getExtras().getString("trip");
		}

		actionBar = findViewById(R.id.actionBar);

		imgProfil = (ImageView) findViewById(R.id.img_profil);
		txtName = (MyTextView) findViewById(R.id.txt_name);
		txtCar = (MyTextView) findViewById(R.id.txt_car);
		txtPrice = (MyTextView) findViewById(R.id.txt_price);

		title = (MyTextView) findViewById(R.id.title);
		editComm = (EditText) findViewById(R.id.edit_comment);
		rate = (RatingBar) findViewById(R.id.rating);
		rate.setRating(-1); 
		title.setText(getString(R.string.title_mark));

		// The price line is shown only in the budget flavor. In other flavors it stays GONE, and
		// the keyboard listener below leaves it untouched.
		if (BuildConfig.FLAVOR.equals("budget")) {
			txtPrice.setVisibility(View.VISIBLE);}
		else
			{txtPrice.setVisibility(View.GONE);}


		findViewById(R.id.btn_send).setOnClickListener(this);

		findViewById(R.id.left).setOnClickListener(this);

		KeyboardVisibilityEvent.setEventListener(this,
				new KeyboardVisibilityEventListener() {

					@Override
					public void onVisibilityChanged(boolean isOpen) {
						// While the soft keyboard is open, the action bar and driver header are
						// hidden to leave room for the comment field. They reappear when the
						// keyboard closes.
						actionBar.setVisibility(isOpen ? View.GONE
								: View.VISIBLE);
						imgProfil.setVisibility(isOpen ? View.GONE
								: View.VISIBLE);
						txtName.setVisibility(isOpen ? View.GONE : View.VISIBLE);
						txtCar.setVisibility(isOpen ? View.GONE : View.VISIBLE);
						if (BuildConfig.FLAVOR.equals("budget")) {
						txtPrice.setVisibility(isOpen ? View.GONE : View.VISIBLE);
						}

					}

				});

		editComm.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.left:
			finish();
			break;

		case R.id.btn_send:
			new RateTripTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
			break;
		}
	}

	private class RateTripTask extends AsyncTask<Void, Void, JSONObject> {

		User mUser;
		int rating;
		String comment;
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			// UI values are captured here on the main thread, because doInBackground runs on a
			// pool thread where views must not be read.
			mUser = User.getStoredUser(RateTripActivity.this);
			// The cast truncates, so a rating of 3.5 stars is sent as 3.
			rating = (int) rate.getRating();
			comment = editComm.getEditableText().toString();

			progress = Utils.getLoader(RateTripActivity.this,
					getString(R.string.mark_msg_eva));
		}

		@Override
		protected JSONObject doInBackground(Void... params) {

			// With no stored user nothing is sent, and onPostExecute still runs with null.
			if (mUser != null) {
				return Services.rate(RateTripActivity.this, mUser, tripId,
						rating, comment);
			}
			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			progress.dismiss();

			// Runs whatever rate returned, including null, so a failed submission still clears the
			// stored reservation and leaves the screen.
			Reservation.clearStoredReservation(RateTripActivity.this);
			Intent mIntent = new Intent(RateTripActivity.this, MainActivity.class);
			// CLEAR_TOP together with SINGLE_TOP brings back an existing MainActivity by removing
			// the activities above it, instead of stacking a new copy.
			mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(mIntent);
			finish();
		}

	}

	private class TripToRateInfoTask extends AsyncTask<Void, Void, JSONObject> {

		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(RateTripActivity.this,
					getString(R.string.frag_fav_msg_loading));
		}

		@Override
		protected JSONObject doInBackground(Void... params) {

			User mUser = User.getStoredUser(RateTripActivity.this);
			if (mUser != null)
				return Services.tripToRateInfo(RateTripActivity.this, mUser,
						tripId);

			return null;
		}

		@Override
		protected void onPostExecute(JSONObject ratingInfo) {
			progress.dismiss();
			// A null result, whether from a missing stored user or from the service, leaves the
			// views at their layout defaults.
			if (ratingInfo != null) {
				try {
					setup(ratingInfo);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * optString yields "" for a missing key, so an absent field shows as blank text. optDouble
	 * yields NaN, so an absent price shows "Prix Final: NaN CHF", while 25.5 shows "Prix Final:
	 * 25.5 CHF".
	 */
	private void setup(JSONObject ratingInfo) {
		if (ratingInfo != null) {
			ImagesManager.setImage(RateTripActivity.this, imgProfil,
					ratingInfo.optString("driverPictureUrl"));
			txtName.setText(ratingInfo.optString("driverFirstName") + " "
					+ ratingInfo.optString("driverLastName"));
			txtCar.setText(ratingInfo.optString("driverCarBrand") + " "
					+ ratingInfo.optString("driverCarModel") + " - "
					+ ratingInfo.optString("driverTaxiNumber"));
			txtPrice.setText("Prix Final: "+ratingInfo.optDouble("finalPrice") + " CHF");
		}
	}

	private void clearNotification() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.cancel(GcmIntentService.NOTIFICATION_ID);
	}

	@Override
	public void onBackPressed() {
		// Finishes directly instead of using the default back handling, matching the left button.
		finish();
	}

	@Override
	protected void onDestroy() {
		// The identity check stops an older instance, destroyed after a newer one was created,
		// from clearing the newer reference.
		if (markActivity == this)
			markActivity = null;
		super.onDestroy();
	}

	@Override
	public void onLeftButtonClicked(View v) {
		
		// Starts MainActivity without flags and without finishing this screen.
		Intent mIntent = new Intent(this, MainActivity.class);
		startActivity(mIntent);
	}

	@Override
	public void onRightButtonClicked(View v) {

	}
}
