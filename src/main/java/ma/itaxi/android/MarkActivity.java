/*
 * Shows the driver of a trip and sends the user's star rating and comment for that trip. On
 * creation it clears the push notification, reads the trip id from the intent and looks up the
 * views. It then runs TripStatusTask, which fetches the trip for the stored user and fills in the
 * name, car, plate and photo. The send button runs RateTripTask, which posts the rating and
 * comment and then closes the screen whatever the server answers. Both tasks skip the request when
 * no user is stored.
 */
package ma.itaxi.android;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import ma.itaxi.android.beans.Driver;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.ImagesManager;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.ActionBarView;
import ma.itaxi.android.views.MyTextView;

import org.json.JSONObject;

public class MarkActivity extends Activity implements View.OnClickListener,ActionBarView.OnBarClickListener {

	private ActionBarView actionBarView;
	private MyTextView txtName,txtCar,txtImm;
	private ImageView imgProfil;
	private String tripId;
	private EditText editComm;
	private RatingBar rate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mark);
		// Cancels the notification before anything loads, so it is already gone when the screen
		// appears.
		clearNotification();
		init();
		// Must come after init, because the task reads tripId and writes into the views that init
		// looks up.
		new TripStatusTask().execute();
	}

	private void init() {
		// Without this extra, tripId stays null and is passed that way to both service calls.
		if(getIntent().hasExtra("tripId")){
			tripId=getIntent().getExtras().getString("tripId");
		}
		actionBarView=(ActionBarView) findViewById(R.id.actionBarView);
		imgProfil=(ImageView) findViewById(R.id.img_profil);
		txtName=(MyTextView) findViewById(R.id.txt_name);
		txtCar=(MyTextView) findViewById(R.id.txt_car);
		txtImm=(MyTextView) findViewById(R.id.txt_imm);
		editComm=(EditText) findViewById(R.id.edit_comment);
		rate=(RatingBar) findViewById(R.id.rating);
		
		findViewById(R.id.btn_send).setOnClickListener(this);
		actionBarView.setOnBarClickListener(this);
		actionBarView.setTitle(getString(R.string.title_mark));
	}

	@Override
	public void onClick(View v) {
		// Only btn_send is registered with this listener, so the view is not checked and any click
		// sends the rating.
		new RateTripTask().execute();
	}
	
	private void setup(Driver driver){
		if(driver!=null){
			txtName.setText(driver.getFirstName()+" "+driver.getName());
			txtCar.setText(driver.getCarModel());
			txtImm.setText(driver.getCarPlate());
			// The photo is loaded only when the picture value is non-null, is not the literal text
			// "null" and is not empty; otherwise the layout's image stays.
			if(driver.getPicture()!=null&&!driver.getPicture().equals("null")&&driver.getPicture().length()>0){
				ImagesManager.setImage(this, imgProfil, driver.getPicture());
			}
		}
	}
	
	
	private class RateTripTask extends AsyncTask<Void, Void, JSONObject> {

		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(MarkActivity.this,getString(R.string.mark_msg_eva));
		}

		@Override
		protected JSONObject doInBackground(Void... params) {

			User mUser = User.getStoredUser(MarkActivity.this);
			// RatingBar returns a float and the cast drops the fraction, so 3.5 stars is sent as
			// 3.
			int rating=(int) rate.getRating();
			String comment=editComm.getEditableText().toString();
			// Returns null without any request when no user is stored.
			return mUser == null ? null : Services.rate(MarkActivity.this,mUser,tripId,rating,comment);
			
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// The result is ignored: the loader closes and the activity finishes even when the
			// call failed or returned null.
			progress.dismiss();
			finish();
		}
	}
	
	
	private class TripStatusTask extends AsyncTask<Void, Void, JSONObject> {

		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(MarkActivity.this,getString(R.string.frag_fav_msg_loading));
		}

		@Override
		protected JSONObject doInBackground(Void... params) {

			User mUser = User.getStoredUser(MarkActivity.this);
			return mUser == null ? null : Services.tripStatus2(MarkActivity.this, mUser, tripId);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			progress.dismiss();
			// A null result, from a missing user or a failed call, leaves the views as laid out.
			if (result != null) {
				try {
					// Any parse error is caught and printed, so the screen stays open with empty
					// driver fields.
					Driver driver=Driver.parseDriverPending(result);
					setup(driver);
				}
				catch (Exception e) {
				e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Cancels only the push notification, which GcmIntentService posts under NOTIFICATION_ID.
	 */
	private void clearNotification(){
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(GcmIntentService.NOTIFICATION_ID);
	}
	
	@Override
	public void onLeftButtonClicked(View v) {
		// The bar's left button leaves without rating; the right button does nothing on this
		// screen.
		finish();
	}

	@Override
	public void onRightButtonClicked(View v) {
		
	}
	
}
