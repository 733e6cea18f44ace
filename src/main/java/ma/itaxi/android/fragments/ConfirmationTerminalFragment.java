/*
 * Shows the confirmation screen for an airport trip. It reads the passenger and bag counts, date,
 * place, flight and direction from the fragment arguments, draws the route between the place and
 * the airport, and asks the server for a price. Dialogs let the user change the counts, the date
 * or a coupon, and each accepted change starts a new PriceTask, which refreshes either the price
 * views or the retry layout. The confirm button checks the stored user and then books through
 * BookTripTask, sends the user to registration, or first asks the server whether the email is
 * confirmed. The count, date, place, flight, type and coupon fields are the state that both
 * background tasks read for their requests.
 */
package ma.itaxi.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.RegistrationActivity;
import ma.itaxi.android.beans.Place;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.map.Navigator;
import ma.itaxi.android.utils.FragmentsManager;
import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyButton;
import ma.itaxi.android.views.MyEditText;
import ma.itaxi.android.views.MyTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields read by PriceTask and BookTripTask must hold the user's latest choices before a task
 * starts, because each request is built from them at the moment it runs.
 */
public class ConfirmationTerminalFragment extends Fragment implements View.OnClickListener {

    private GoogleMap googleMap;

    private Place place;
    private Place startPlace;
    private Place endPlace;
    /**
     * Direction of the trip: "to" makes the argument place the start and the airport the end, and
     * any other value reverses them.
     */
    private String type;
    private String flight;
    private double estimatedPrice;

    /**
     * Last price given to setPrice; a negative value marks a price the server could not compute.
     */
    private double price;
    private int valuePassengers;
    private int valueSmallBags;
    private int valueBags;
    private Date date;
    private MyTextView txtStart;
    private MyTextView txtEnd;
    private MyTextView txtPrice;
    private MyTextView txtNumber;
    private MyTextView txtPassengers;
    private MyTextView txtSmallBags;
    private MyTextView txtBags;
    private MyTextView txtHour;
    private MyTextView txtDay;
    /**
     * The single dialog on screen; each show method dismisses the previous one before it replaces
     * this reference.
     */
    private Dialog mDialog;
    /**
     * Working value of the open counter dialog; it is copied into the matching count only when OK
     * is pressed.
     */
    private int valueDialog;
    /**
     * These five fields are the date dialog's working copy, loaded from date when the dialog opens
     * and composed back into date only on OK.
     */
    private int currentYear;
    private int currentMonth;
    private int currentDay;
    private int currentHour;
    private int currentMinutes;
    /**
     * Number of days allowed in the working month; day up and down wrap against it, and adaptDay
     * refreshes it after a year or month change.
     */
    private int maxDays;
    private LinearLayout lytTry;
    private LinearLayout lytPrice;
    private ImageView imgCoupon;
    /**
     * Stays null until the coupon dialog accepts a code, and is set back to null when the server
     * reports it invalid.
     */
    private String coupon;


    /**
     * The values come from the fragment arguments each time the view is created, so a rebuilt view
     * starts again from the argument values.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        valuePassengers = getArguments().getInt("passengers");
        valueSmallBags = getArguments().getInt("small");
        valueBags = getArguments().getInt("big");
        date = (Date) getArguments().get("date");
        place = (Place) getArguments().get("place");
        flight = getArguments().getString("flight");
        type = getArguments().getString("type");
        return inflater.inflate(R.layout.fragment_confirmation_terminal, container, false);
    }

    /**
     * Looks up the views and registers this fragment as the click listener. The child map fragment
     * must already exist in the layout, since populateMap uses the map returned here.
     */
    private void init(View view) {

        googleMap = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_confirm_terminal))
                .getMap();

        txtEnd = (MyTextView) view.findViewById(R.id.txt_end);
        txtStart = (MyTextView) view.findViewById(R.id.txt_start);
        txtPrice = (MyTextView) view.findViewById(R.id.txt_price);
        txtNumber = (MyTextView) view.findViewById(R.id.txt_vol);
        txtPassengers = (MyTextView) view.findViewById(R.id.txt_passengers);
        txtSmallBags = (MyTextView) view.findViewById(R.id.txt_small_bags);
        txtBags = (MyTextView) view.findViewById(R.id.txt_big_bags);

        txtHour = (MyTextView) view.findViewById(R.id.txt_hour);
        txtDay = (MyTextView) view.findViewById(R.id.txt_day);

        lytTry = (LinearLayout) view.findViewById(R.id.lyt_try);
        lytPrice = (LinearLayout) view.findViewById(R.id.lyt_price);
        imgCoupon = (ImageView) view.findViewById(R.id.img_coupon);


        view.findViewById(R.id.lyt_big_bags).setOnClickListener(this);
        view.findViewById(R.id.lyt_small_bags).setOnClickListener(this);
        view.findViewById(R.id.lyt_date).setOnClickListener(this);
        view.findViewById(R.id.lyt_passengers).setOnClickListener(this);
        view.findViewById(R.id.btn_terminal_confirm).setOnClickListener(this);
        imgCoupon.setOnClickListener(this);
    }


    /**
     * The order matters: init supplies the map and views that populateMap and setup use, and setup
     * fills in a missing date before PriceTask reads it.
     */
    public void onViewCreated(View view, Bundle savedInstanceState) {

        init(view);

        populateMap();

        setup();

        new PriceTask().execute();
    }

    /**
     * Each resume sets the host activity's title and icons, so this screen shows its own header
     * again when it comes back to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null){
            ((MainActivity)getActivity()).setTitle(getString(R.string.title_confirmation));
            ((MainActivity)getActivity()).showLeftIcon(R.drawable.retour);
            ((MainActivity)getActivity()).showRightIcon(0);
        }
    }

    private void setup() {

        // Without a date from the arguments, the trip starts at the earliest bookable time.
        if (date == null) date = getEarliestBookingDate();

        // The counts come from the arguments as they are, and the dialogs enforce the lower bounds
        // only when the user changes a value.
        txtPassengers.setText(String.valueOf(valuePassengers));

        txtBags.setText(String.valueOf(valueBags));

        txtSmallBags.setText(String.valueOf(valueSmallBags));

        // populateDate also passes the counts and date to the activity, so the activity holds the
        // same values as the screen from the start.
        populateDate(date);
    }

    /**
     * A negative price means the server could not price the trip. It swaps the price and coupon
     * views for the retry layout. A non-negative price shows them again with the text, in dirhams
     * via Utils.formating.
     */
    private void setPrice(double mPrice) {
        this.price = mPrice;
        // The non-negative branch does not hide lytTry itself; PriceTask.onPreExecute hides it
        // before each request.
        if (price < 0) {
            lytTry.setVisibility(View.VISIBLE);
            lytPrice.setVisibility(View.GONE);
            imgCoupon.setVisibility(View.GONE);
        } else {
            lytPrice.setVisibility(View.VISIBLE);
            imgCoupon.setVisibility(View.VISIBLE);
            txtPrice.setText(Utils.formating(price) + " DH");
        }
    }

    /**
     * Shows the date as day/month/year and the time as 24-hour hours:minutes. The activity's copy
     * is updated at the same time.
     */
    private void populateDate(Date date) {
        ((MainActivity)getActivity()).setupTerminalVariables(valuePassengers, valueBags, valueSmallBags, date,type);
        txtDay.setText(new SimpleDateFormat("dd/MM/yyyy").format(date));
        txtHour.setText(new SimpleDateFormat("HH:mm").format(date));
    }

    /**
     * When a place is given, start and end are taken from it and the generated airport place
     * according to type. Markers, the route and the camera are set only when both ends exist.
     */
    private void populateMap() {
        if (place != null) {
            Place airPort = Place.generateAirportPlace(getActivity());
            if (type.equals("to")) {
                startPlace = place;
                endPlace = airPort;
            } else {
                startPlace = airPort;
                endPlace = place;
            }
        }

        if (startPlace != null && endPlace != null) {
            txtEnd.setText(endPlace.getAddress());
            txtStart.setText(startPlace.getAddress());
            // The start gets the position pin and the end the red pin, and each marker shows its
            // address as its title.
            Marker startMarker = googleMap.addMarker(new MarkerOptions().position(startPlace.getLatLng()).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_position)).title(startPlace.getAddress()));
            Marker endMarker = googleMap.addMarker(new MarkerOptions().position(endPlace.getLatLng()).icon(BitmapDescriptorFactory.fromResource(R.drawable.pin_red)).title(endPlace.getAddress()));

            /**
             * set the path between source and destination
             *
             * */
            Navigator navigator = new Navigator(googleMap, startPlace.getLatLng(), endPlace.getLatLng());

            // Navigator receives the map and both coordinates and draws the route on that map.
            navigator.findDirections(false);

            /**
             * change the camera position
             *
             * **/

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(startMarker.getPosition());
            builder.include(endMarker.getPosition());
            LatLngBounds bounds = builder.build();
            // The camera fits both markers into a 200 by 200 area with no padding. The same update
            // is applied directly and then again with animation.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 200, 200, 0);
            googleMap.moveCamera(cu);
            googleMap.animateCamera(cu);
        }
    }

    @Override
    public void onClick(View v) {
        // Each counter row opens showDialog with its own code: 11 for passengers, 22 for big bags
        // and 33 for small bags. The code decides which field the dialog edits.
        switch (v.getId()) {
            case R.id.img_coupon:
                showCouponDialog();
                break;
            case R.id.lyt_passengers:
                showDialog(11);
                break;
            case R.id.lyt_small_bags:
                showDialog(33);
                break;
            case R.id.lyt_big_bags:
                showDialog(22);
                break;
            case R.id.lyt_date:
                showDateDialog();
                break;
            case R.id.btn_terminal_confirm:
                Log.e("clicking");
                // Exactly one branch runs on each click. A missing, blocked or terms-unconfirmed
                // user goes to registration. A user who only lacks email confirmation gets a
                // server check, and a fully verified user books directly.
                if (isConnectedAndVerified()) {
                    Log.e("isConnectedAndVerified");
                    new BookTripTask().execute();
                } else if (!isConfirmed()) {
                    Log.e("isConfirmed");
                    Intent mIntent = new Intent(getActivity(), RegistrationActivity.class);
                    // The "skip" extra goes to RegistrationActivity along with the intent.
                    mIntent.putExtra("skip", true);
                    startActivity(mIntent);
                } else if (!isEmailConfirmed()) {
                    Log.e("isEmailConfirmed");
                    new CheckEmailConfirmationTask().execute();
                }
                break;
        }

    }




    /**
     * Every check reads the stored user again, so a change saved by CheckEmailConfirmationTask
     * takes effect on the next click.
     */
    private boolean isConnectedAndVerified() {
        User mUser = User.getStoredUser(getActivity());
        return mUser != null && !mUser.isBlocked() && mUser.isTermsConfirmed() && mUser.isEmailConfirmed();
    }

    private boolean isEmailConfirmed() {
        User mUser = User.getStoredUser(getActivity());
        return mUser != null && mUser.isEmailConfirmed();
    }


    private boolean isConfirmed() {
        User mUser = User.getStoredUser(getActivity());
        return mUser != null && !mUser.isBlocked() && mUser.isTermsConfirmed();
    }

    /**
     * Keeps the working day valid after a year or month change. For example, day 31 becomes 30
     * after a move to a month whose maximum is 30, and maxDays is refreshed for the day buttons.
     */
    private void adaptDay(MyTextView txtDay) {
        maxDays = Utils.maxDays(currentYear, currentMonth);
        if (currentDay > maxDays) currentDay = maxDays;
        txtDay.setText(String.valueOf(currentDay));
    }

    /**
     * Recomputed from the clock on every call, so the date dialog checks its lower bound against
     * the time the OK button is pressed, not the time the dialog opened.
     */
    private Date getEarliestBookingDate() {
        return Utils.addHoursToDate(new Date(), 4);
    }

    /**
     * Builds a dialog of up and down steppers over the working date fields. The calendar captured
     * in onCreate holds the date the dialog opened with and sets the lower bounds for year, month
     * and day.
     */
    private void showDateDialog() {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.dialog_date_);

                final MyTextView txtYear = (MyTextView) findViewById(R.id.txt_year);
                final MyTextView txtMonth = (MyTextView) findViewById(R.id.txt_month);
                final MyTextView txtDay = (MyTextView) findViewById(R.id.txt_day);
                final MyTextView txtHour = (MyTextView) findViewById(R.id.txt_hour);
                final MyTextView txtMinute = (MyTextView) findViewById(R.id.txt_minute);


                if (date == null) date = getEarliestBookingDate();

                final String[] months = getResources().getStringArray(R.array.months);
                final Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                currentYear = calendar.get(Calendar.YEAR);
                // Calendar months are zero-based, so the value indexes R.array.months directly,
                // with January at index 0.
                currentMonth = (calendar.get(Calendar.MONTH));
                currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                currentMinutes = calendar.get(Calendar.MINUTE);
                maxDays = Utils.maxDays(currentYear, currentMonth);

                txtYear.setText(String.valueOf(currentYear));
                txtMonth.setText(months[currentMonth]);
                txtDay.setText(String.valueOf(currentDay));
                txtHour.setText(String.valueOf(currentHour) + " H");
                txtMinute.setText(String.valueOf(currentMinutes) + " M");


                findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // the selected date must be later than the earliest allowed booking time
                        Date selectedDate = Utils.composingDate(currentYear, currentMonth, currentDay, currentHour, currentMinutes);
                        // A rejected date leaves the dialog open with the toast, and date keeps
                        // its previous value.
                        if (selectedDate.after(getEarliestBookingDate())) {
                            date = selectedDate;
                            populateDate(selectedDate);
                            mDialog.dismiss();
                            new PriceTask().execute();
                        } else Utils.showToast(getActivity(), getString(R.string.msg_wrong_date));

                    }
                });

                findViewById(R.id.img_down_hour).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Hours wrap within 0 to 23, and minutes below wrap within 0 to 59;
                        // neither carries over into the day.
                        currentHour--;
                        if (currentHour < 0) {
                            currentHour = 23;
                        }

                        txtHour.setText(String.valueOf(currentHour) + " H");
                    }
                });
                findViewById(R.id.img_up_hour).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        currentHour++;

                        if (currentHour > 23) currentHour = 0;

                        txtHour.setText(String.valueOf(currentHour) + " H");
                    }
                });

                findViewById(R.id.img_down_minute).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        currentMinutes--;
                        if (currentMinutes < 0) {
                            currentMinutes = 59;
                        }

                        txtMinute.setText(String.valueOf(currentMinutes) + " M");
                    }
                });
                findViewById(R.id.img_up_minute).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        currentMinutes++;

                        if (currentMinutes > 59) currentMinutes = 0;

                        txtMinute.setText(String.valueOf(currentMinutes) + " M");
                    }
                });


                findViewById(R.id.img_down_year).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The year cannot drop below the year the dialog opened with, and it has
                        // no upper limit.
                        currentYear--;
                        if (calendar.get(Calendar.YEAR) > currentYear) {
                            currentYear = calendar.get(Calendar.YEAR);
                        }

                        adaptDay(txtDay);

                        txtYear.setText(String.valueOf(currentYear));
                    }
                });
                findViewById(R.id.img_up_year).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // A later year can change the length of the month (for February), so the
                        // day is checked again through adaptDay.
                        currentYear++;

                        adaptDay(txtDay);

                        txtYear.setText(String.valueOf(currentYear));
                    }
                });
                findViewById(R.id.img_down_month).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentMonth--;
                        // Within the opening year the month cannot go below the opening month. For
                        // example, with opening month 5, pressing down at 5 gives 4, which is
                        // raised back to 5. In other years the month wraps from 0 to the last
                        // entry.
                        if ((calendar.get(Calendar.YEAR) == currentYear) && calendar.get(Calendar.MONTH) > currentMonth) {
                            currentMonth = calendar.get(Calendar.MONTH);
                        }

                        if (currentMonth < 0) {
                            currentMonth = months.length - 1;
                        }

                        adaptDay(txtDay);

                        txtMonth.setText(months[currentMonth]);
                    }
                });
                findViewById(R.id.img_up_month).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Moving up past the last month wraps to the first one without changing
                        // the year.
                        currentMonth++;

                        if (currentMonth >= months.length) {
                            currentMonth = 0;
                        }

                        adaptDay(txtDay);

                        txtMonth.setText(months[currentMonth]);
                    }
                });

                findViewById(R.id.img_down_day).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentDay--;

                        // The day is held at the opening day only when the working year and month
                        // equal the opening ones. For example, if the dialog opened on day 10,
                        // pressing down at 10 in that month stays at 10. In any other month, day 1
                        // wraps to maxDays.
                        if (calendar.get(Calendar.DAY_OF_MONTH) > currentDay) {
                            if ((calendar.get(Calendar.YEAR) == currentYear) && calendar.get(Calendar.MONTH) == currentMonth) {
                                currentDay = calendar.get(Calendar.DAY_OF_MONTH);
                            }
                        }

                        if (currentDay < 1) {
                            currentDay = maxDays;
                        }
                        txtDay.setText(String.valueOf(currentDay));
                    }
                });

                findViewById(R.id.img_up_day).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Days wrap from maxDays back to 1 with no lower-bound check, since moving
                        // up never goes below the opening day.
                        currentDay++;

                        if (currentDay > maxDays) {
                            currentDay = 1;
                        }
                        txtDay.setText(String.valueOf(currentDay));
                    }
                });
            }
        };
        mDialog.setCancelable(true);
        mDialog.show();
    }

    /**
     * Edits one count, chosen by option (11, 22 or 33), in a plus/minus dialog. Dismissing the
     * dialog without OK leaves every count unchanged.
     */
    private void showDialog(final int option) {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.dialog_value_plus_minus);

                MyTextView txt = (MyTextView) findViewById(R.id.txt_message);
                final TextView value = (TextView) findViewById(R.id.txt_value);

                // This reset ensures that an unknown option starts the dialog from 0.
                valueDialog = 0;

                switch (option) {
                    case 11:
                        valueDialog = valuePassengers;
                        value.setText(String.valueOf(valuePassengers));
                        txt.setText(getString(R.string.frag_aero_txt_passengers));
                        break;
                    case 22:
                        valueDialog = valueBags;
                        value.setText(String.valueOf(valueBags));
                        txt.setText(getString(R.string.frag_aero_txt_bags));
                        break;
                    case 33:
                        valueDialog = valueSmallBags;
                        value.setText(String.valueOf(valueSmallBags));
                        txt.setText(getString(R.string.frag_aero_txt_small_bags));
                        break;
                }
                findViewById(R.id.img_plus).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Plus has no upper limit.
                        valueDialog = valueDialog + 1;
                        value.setText(String.valueOf(valueDialog));
                    }
                });
                findViewById(R.id.img_moins).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        valueDialog = valueDialog - 1;
                        // Passengers cannot go below 1 and bags cannot go below 0. For example,
                        // passengers at 1 minus gives 0, raised to 1, and bags at 0 minus gives
                        // -1, raised to 0.
                        if (valueDialog <= 0) {
                            if (option == 11) valueDialog = 1;
                            else valueDialog = 0;
                        }
                        value.setText(String.valueOf(valueDialog));
                    }
                });


                findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes first, and the label is refreshed whether or not the
                        // value changed.
                        mDialog.dismiss();

                        // A new price is requested only when the confirmed value differs from the
                        // one held before, and only once the new value is held.
                        switch (option) {
                            case 11:
                                if (valueDialog != valuePassengers) {
                                    valuePassengers = valueDialog;
                                    new PriceTask().execute();
                                }
                                txtPassengers.setText(String.valueOf(valueDialog));
                                break;
                            case 22:
                                if (valueDialog != valueBags) {
                                    valueBags = valueDialog;
                                    new PriceTask().execute();
                                }
                                txtBags.setText(String.valueOf(valueDialog));
                                break;
                            case 33:
                                if (valueDialog != valueSmallBags) {
                                    valueSmallBags = valueDialog;
                                    new PriceTask().execute();
                                }
                                txtSmallBags.setText(String.valueOf(valueDialog));
                                break;
                        }

                        ((MainActivity)getActivity()).setupTerminalVariables(valuePassengers, valueBags, valueSmallBags, date,type);

                    }
                });
            }
        };
        mDialog.setCancelable(true);
        mDialog.show();
    }

    /**
     * Closes an open dialog so it does not outlive the view, then removes the map fragment found
     * under the map id in the activity's fragment manager if that fragment is resumed.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        // If the fragment exists and has not been destroyed
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment fragment = (fm.findFragmentById(R.id.map_confirm_terminal));
        if ((fragment != null) && fragment.isResumed()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.commit();
        }
    }


    //------------------------Fragments Manager--------------------------

    private void showCommentFragment(int tripid) {
        CommentFragment mFragment = new CommentFragment();
        Bundle mBundle = new Bundle();
        mBundle.putInt("tripId", tripid);
        mBundle.putString("type", type);
        mFragment.setArguments(mBundle);
        FragmentsManager.switchContentAnim(getActivity(), mFragment, mFragment.getClass().toString(), R.id.container, false, true, true);
    }


    /**
     * Opens the profile screen from the email reminder dialog through the same fragment switch.
     */
    private void showProfilFragment() {
        ProfilFragment mFragment = new ProfilFragment();
        FragmentsManager.switchContentAnim(getActivity(), mFragment, mFragment.getClass().toString(), R.id.container, false, true, true);
    }

    /**
     * The code is taken only when Utils.validateEdit accepts the field; otherwise the dialog stays
     * open. An accepted code is stored and a new price is requested with it.
     */
    private void showCouponDialog() {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.dialog_coupon);
                final MyEditText edit = (MyEditText) findViewById(R.id.edit_coupon);
                findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (Utils.validateEdit(edit)) {
                            coupon = edit.getEditableText().toString();
                            mDialog.dismiss();
                            new PriceTask().execute();
                        }
                    }
                });
            }
        };
        mDialog.setCancelable(true);
        mDialog.show();
    }

    /**
     * Asks the user to confirm the email. Yes opens the profile screen, and No only closes the
     * dialog.
     */
    private void showConfirmEmailDialog() {
        if (mDialog != null && mDialog.isShowing()) mDialog.dismiss();
        mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.dialog_ask);
                ((MyTextView)findViewById(R.id.txt_message)).setText(getString(R.string.frag_conf_aero_confirm_email));
                ((MyButton)findViewById(R.id.btn_yes)).setText(getString(R.string.frag_conf_aero_see_profil));
                ((MyButton)findViewById(R.id.btn_no)).setText(getString(R.string.frag_conf_aero_okey));
                findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                        showProfilFragment();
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
     * Runs when the stored user is unconfirmed only for email. A positive server answer is saved
     * on the stored user before booking, so later clicks skip this check.
     */
    private class CheckEmailConfirmationTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            User mUser = User.getStoredUser(getActivity());
            // With no stored user the result is false, which leads to the reminder dialog.
            return mUser != null ? Services.isEmailConfirmed(getActivity(), mUser) : false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                User mUser = User.getStoredUser(getActivity());
                mUser.setEmailConfirmed(true);
                User.storeUser(getActivity(), mUser);
                new BookTripTask().execute();
            } else showConfirmEmailDialog();


        }
    }


    /**
     * Sends the booking with the current fields and coupon. The progress loader is created before
     * the request and closed after it.
     */
    private class BookTripTask extends AsyncTask<Void, Void, JSONObject> {

        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            progress = Utils.getLoader(getActivity(), getString(R.string.frag_confirmation_resa));
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            User mUser = User.getStoredUser(getActivity());
            // Without a stored user no request is sent and the result is null, so only the loader
            // is closed.
            return mUser != null ? Services.airportTripBook(getActivity(), mUser, type, place, flight, valuePassengers, valueBags, valueSmallBags, date, coupon) : null;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            progress.dismiss();
            if (result != null) {
                try {
                    int tripId = result.getInt("tripId");
                    // A trip id above zero opens the comment screen; zero or a negative id shows
                    // the general error toast.
                    if (tripId > 0) showCommentFragment(tripId);
                    else Utils.showToast(getActivity(), getString(R.string.msg_error_global));
                } catch (JSONException e) {
                    // A response without an integer tripId is only printed, and the user sees no
                    // message.
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Requests the price for the current fields. It is started from onViewCreated and after each
     * accepted date, count or coupon change.
     */
    private class PriceTask extends AsyncTask<Void, Void, JSONObject> {
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            // Hiding the retry layout here means a successful setPrice does not need to hide it.
            lytTry.setVisibility(View.GONE);
            progress = Utils.getLoader(getActivity(), getString(R.string.frag_confirmation_calcule));
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            User mUser = User.getStoredUser(getActivity());
            // Unlike booking, this passes the stored user even when it is null, so a price can be
            // requested before registration.
            return Services.airportTripPrice(getActivity(), mUser, type, place, flight, valuePassengers, valueBags, valueSmallBags, date, coupon);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            progress.dismiss();
            if (result != null) {
                try {
                    // The price is shown before the coupon flag is read. If priceMAD is missing,
                    // the exception skips the coupon check too.
                    setPrice(result.getDouble("priceMAD"));
                    if (result.has("coupondvalid") && !result.getBoolean("coupondvalid")) {
                        Log.e("invalid");
                        // Clearing the coupon keeps an invalid code out of the next price and
                        // booking requests.
                        coupon = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // A null response is treated like an unpriced trip: the retry layout replaces the
                // price and coupon views.
                lytTry.setVisibility(View.VISIBLE);
                lytPrice.setVisibility(View.GONE);
                imgCoupon.setVisibility(View.GONE);
            }
        }
    }


}
