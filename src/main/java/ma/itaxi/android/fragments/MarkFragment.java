/*
 * Shows the driver of a trip inside MainActivity, reusing the activity_mark layout. The trip id
 * comes from the "trip" argument. Once the view exists, init looks up the views and TripStatusTask
 * fetches the trip for the stored user, then fills in the name, car, plate and photo. The send
 * button is wired to an empty onClick, so nothing is rated from this fragment. onResume sets the
 * host's title and bar icons each time the fragment becomes visible.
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
import android.widget.ImageView;
import android.widget.RatingBar;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.beans.Driver;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.ImagesManager;
import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyTextView;

import org.json.JSONObject;

public class MarkFragment extends Fragment implements View.OnClickListener{

	private MyTextView txtName,txtCar,txtImm;
	private ImageView imgProfil;
	private String tripId;
	private EditText editComm;
	private RatingBar rate;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Requires arguments holding a "trip" string; if no arguments were set, getArguments
		// returns null and this line throws.
		tripId=getArguments().getString("trip");
		Log.e("tripId : "+tripId);
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.activity_mark, container,false);
		
	}

	private void init(View view) {
		
		imgProfil=(ImageView) view.findViewById(R.id.img_profil);
		txtName=(MyTextView) view.findViewById(R.id.txt_name);
		txtCar=(MyTextView) view.findViewById(R.id.txt_car);
		txtImm=(MyTextView) view.findViewById(R.id.txt_imm);
		editComm=(EditText) view.findViewById(R.id.edit_comment);
		rate=(RatingBar) view.findViewById(R.id.rating);
		view.findViewById(R.id.btn_send).setOnClickListener(this);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// init must run before the task, because the task's onPostExecute writes into the views
		// found here.
		init(view);
		new TripStatusTask().execute();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The host is cast to MainActivity, so any other host activity throws ClassCastException
		// here.
		if(getActivity()!=null){
			((MainActivity)getActivity()).setTitle(getString(R.string.title_mark));
			((MainActivity)getActivity()).showLeftIcon(R.drawable.menu);
			((MainActivity)getActivity()).showRightIcon(0);
		}
	}
	
	
	@Override
	public void onClick(View v) {
		
	}

	private void setup(Driver driver){
		if(driver!=null){
			txtName.setText(driver.getFirstName()+" "+driver.getName());
			txtCar.setText(driver.getCarModel());
			txtImm.setText(driver.getCarPlate());
			// The photo is loaded only when the picture value is non-null, is not the text "null"
			// and is not empty.
			if(driver.getPicture()!=null&&!driver.getPicture().equals("null")&&driver.getPicture().length()>0){
				ImagesManager.setImage(getActivity(), imgProfil, driver.getPicture());
			}
		}
	}
	
	private class TripStatusTask extends AsyncTask<Void, Void, JSONObject> {

		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = Utils.getLoader(getActivity(),getString(R.string.frag_fav_msg_loading));
		}

		@Override
		protected JSONObject doInBackground(Void... params) {

			User mUser = User.getStoredUser(getActivity());
			// Without a stored user this returns null and no request is made.
			return mUser == null ? null : Services.tripStatus2(getActivity(), mUser, tripId);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			progress.dismiss();
			// A null result leaves the views as inflated.
			if (result != null) {
				try {
					// Parse failures are caught below and only printed.
					Driver driver=Driver.parseDriverPending(result);
					setup(driver);
				}
				catch (Exception e) {
				e.printStackTrace();
				}
			}
		}
	}
	
	
	
}
