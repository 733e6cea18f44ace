/*
 * Shows a horizontally scrolling row of trip option tiles (passengers, reservation time, vehicle,
 * coupon, payment, comment, flight number, small and big bags) and lets the user edit each one
 * through a dialog. init binds the views and creates a default TripOptions. The host later
 * supplies its own object through setTripOptions, which flags airport pickup or drop-off by
 * distance to fixed points and then repaints. Each dialog close writes the new value into the
 * shared tripOptions, calls refreshValues to redraw the tiles, and then notifies the registered
 * OnTripOptionsChangeListener. The static tag and text converters read strings and the stored user
 * through the static context, so a view must have been created before they are called.
 */
package ma.itaxi.android.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ma.itaxi.android.R;
import ma.itaxi.android.beans.TripOptions;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.dialogs.CommentDialog;
import ma.itaxi.android.dialogs.NumberFlightDialog;
import ma.itaxi.android.dialogs.PaymentDialog;
import ma.itaxi.android.dialogs.TaxiReservationDialog;
import ma.itaxi.android.dialogs.ValuePlusMinusDialog;
import ma.itaxi.android.dialogs.VehiculeDialog;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyEditText;
import ma.itaxi.android.views.MyTextView;

public class TripOptionsFragment extends Fragment implements View.OnClickListener {
    /**
     * Set in onCreateView to the most recently created instance; a later instance overwrites it.
     */
    public static Fragment fragmentOptions;
    /**
     * Activity of the last created view. convertTagtoText and convertTextRadioToTag read resources
     * and the stored user through it, so both depend on onCreateView having run at least once.
     */
    public static Context context;
    private Dialog mDialog;
    /**
     * Stored user loaded in init; refreshValues reads its corporate payment flag to decide whether
     * the payment tile shows on non-airport trips.
     */
    User mUser;
    /**
     * Receives OnOptionsChange after each edit; set by setOptionsChangedListener and cleared in
     * onDetach.
     */
    private OnTripOptionsChangeListener mListener;
    /**
     * Options being edited. setTripOptions replaces the object, and every dialog callback writes
     * into whichever object is current when the dialog closes.
     */
    private TripOptions tripOptions;
    private TextView txt_promo, txt_passengers, txt_payment, txt_comment, txt_flight,
            txt_small_bags, txt_big_bags,txt_now,txt_day,txt_hour,txt_Car;

    private ImageView image_person, image_calendar, image_car, image_small_bag, image_big_bag,
            image_airplan,
            image_payment, image_comment, image_arrow,img_coupon,arrow_left;

    private HorizontalScrollView scrollView_options;

    private View fragment;
    private LinearLayout lyt_aeroport,lyt_passengers_new,lyt_reservation_new,lyt_coupon_new
            ,lyt_private,lyt_small_bags,lyt_big_bags,lyt_number_flight,lyt_payment,
            lyt_comment;
    private TextView option_title_passengers;

    public TripOptionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both static fields are overwritten each time any instance creates its view.
        context = getActivity();
        fragmentOptions = this;
        fragment = inflater.inflate(R.layout.fragment_trip_options, container, false);
        // init has to run before refreshValues, because refreshValues dereferences the bound
        // views, mUser and tripOptions.
        init(fragment);
        return fragment;
    }

    public void init(View fragment) {
        // Read once per view creation; a change to the stored user after this point is not seen by
        // refreshValues until the view is rebuilt.
        mUser=User.getStoredUser(context);
        image_arrow = (ImageView) fragment.findViewById(R.id.image_arrow);
        arrow_left=fragment.findViewById(R.id.image_arrow_left);
        scrollView_options = fragment.findViewById(R.id.hsv);

        image_person = (ImageView) fragment.findViewById(R.id.image_person);
        image_calendar = (ImageView) fragment.findViewById(R.id.image_calendar);
        image_car = (ImageView) fragment.findViewById(R.id.image_car);
        image_small_bag = (ImageView) fragment.findViewById(R.id.image_small_bag);
        image_big_bag = (ImageView) fragment.findViewById(R.id.image_big_bag);
        image_airplan = (ImageView) fragment.findViewById(R.id.image_airplan);
        image_payment = (ImageView) fragment.findViewById(R.id.image_payment);
        image_comment = (ImageView) fragment.findViewById(R.id.image_comment);
        img_coupon=fragment.findViewById(R.id.img_coupon);
        image_arrow = (ImageView) fragment.findViewById(R.id.image_arrow);
        txt_promo = (TextView) fragment.findViewById(R.id.txt_promo);
        txt_passengers = (TextView) fragment.findViewById(R.id.txt_passengers);
        option_title_passengers=fragment.findViewById(R.id.option_title_passengers);
        txt_payment = (TextView) fragment.findViewById(R.id.txt_payment);
        txt_comment = (TextView) fragment.findViewById(R.id.txt_comment);
        txt_flight = (TextView) fragment.findViewById(R.id.txt_flight);
        txt_small_bags = (TextView) fragment.findViewById(R.id.txt_small_bags);
        txt_big_bags = (TextView) fragment.findViewById(R.id.txt_big_bags);

        txt_now=(TextView) fragment.findViewById(R.id.txt_now);
        txt_day=(TextView) fragment.findViewById(R.id.txt_day);
        txt_hour=(TextView) fragment.findViewById(R.id.txt_hour);
        txt_Car=(TextView) fragment.findViewById(R.id.txt_privateCar);


        lyt_aeroport=fragment.findViewById(R.id.lyt_airport);
        lyt_passengers_new=fragment.findViewById(R.id.lyt_passengers_new);
        lyt_reservation_new=fragment.findViewById(R.id.lyt_reservation_new);
        lyt_private=fragment.findViewById(R.id.lyt_private);
        lyt_small_bags=fragment.findViewById(R.id.lyt_small_bags);
        lyt_big_bags=fragment.findViewById(R.id.lyt_big_bags);
        lyt_number_flight=fragment.findViewById(R.id.lyt_number_flight);
        lyt_payment=fragment.findViewById(R.id.lyt_payment);
        lyt_comment=fragment.findViewById(R.id.lyt_comment);
        lyt_coupon_new=fragment.findViewById(R.id.lyt_coupon_new);

        // These four tiles are forced visible whatever the layout says; the airport group, payment
        // tile and vehicle tile are shown or hidden later by refreshValues.
        fragment.findViewById(R.id.lyt_passengers_new).setVisibility(View.VISIBLE);
        fragment.findViewById(R.id.lyt_reservation_new).setVisibility(View.VISIBLE);
        fragment.findViewById(R.id.lyt_coupon_new).setVisibility(View.VISIBLE);
        fragment.findViewById(R.id.lyt_private).setVisibility(View.VISIBLE);

        // Every tile routes to onClick, which dispatches on the clicked view's id.
        fragment.findViewById(R.id.lyt_coupon_new).setOnClickListener(this);
        fragment.findViewById(R.id.lyt_passengers_new).setOnClickListener(this);
        fragment.findViewById(R.id.lyt_reservation_new).setOnClickListener(this);
        fragment.findViewById(R.id.lyt_private).setOnClickListener(this);
        fragment.findViewById(R.id.lyt_payment).setOnClickListener(this);
        fragment.findViewById(R.id.lyt_comment).setOnClickListener(this);
        fragment.findViewById(R.id.lyt_number_flight).setOnClickListener(this);
        fragment.findViewById(R.id.lyt_small_bags).setOnClickListener(this);
        fragment.findViewById(R.id.lyt_big_bags).setOnClickListener(this);


        // Default options until the host calls setTripOptions; refreshValues is not called here,
        // so the tiles keep their layout text until the first refresh.
        tripOptions = new TripOptions();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the listener cleared, setTripOptions skips its notification because it checks for
        // null first.
        mListener = null;
    }

    @Override
    public void onClick(View v) {
        // Each case first calls refreshValues so the tiles match tripOptions, then opens a dialog.
        // Where the dialog takes a starting value, it comes from tripOptions. Its close callback
        // stores the result, redraws and notifies the listener, in that order.
        switch (v.getId()) {
                case R.id.lyt_small_bags:
                refreshValues();
                final ValuePlusMinusDialog dialog_smal_bags;
                // Seeded with the current small bag count. The two numeric arguments after it are
                // 0 and 0 here, where the passenger dialog passes 1 and max.
                dialog_smal_bags = new ValuePlusMinusDialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar, "Petites valises"
                        , tripOptions.getSmall(),0,0,false);
                dialog_smal_bags.setOnCloseListener(new ValuePlusMinusDialog.OnValueDialogCloseListener() {
                    @Override
                    public void onDialogClose(int value) {
                        tripOptions.setSmall(value);
                        refreshValues();
                        mListener.OnOptionsChange();
                    }
                });
                dialog_smal_bags.show();

                break;
            case R.id.lyt_big_bags:
                refreshValues();
                final ValuePlusMinusDialog dialog_big_bags;
                // Same setup as the small bag dialog, but the value read and written is the big
                // bag count.
                dialog_big_bags = new ValuePlusMinusDialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar, "Bagages"
                        , tripOptions.getBig(),0,0,false);
                dialog_big_bags.setOnCloseListener(new ValuePlusMinusDialog.OnValueDialogCloseListener() {
                    @Override
                    public void onDialogClose(int value) {
                        tripOptions.setBig(value);
                        refreshValues();
                        mListener.OnOptionsChange();
                    }
                });
                dialog_big_bags.show();
                break;
            case R.id.lyt_passengers_new:
                refreshValues();
                int max;
                // The value passed next to the 1 is 7 for airport trips and 3 otherwise. For
                // example, a city trip opened with 2 passengers builds the dialog with 2, 1 and 3.
                if (tripOptions.isAirportTrip()) {
                    max = 7;
                } else {
                    max = 3;
                }
                final ValuePlusMinusDialog dialog = new ValuePlusMinusDialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar, "Nombre de personnes"
                        , tripOptions.getPassengers(),1, max,true);
                dialog.setOnCloseListener(new ValuePlusMinusDialog.OnValueDialogCloseListener() {
                    @Override
                    public void onDialogClose(int value) {
                        tripOptions.setPassengers(value);
                        refreshValues();
                        mListener.OnOptionsChange();
                    }
                });
                dialog.show();
                break;
            case R.id.lyt_reservation_new:
                refreshValues();
                // Seeded with the current reservation flag and all five date and time parts, so
                // reopening shows the last choice.
                TaxiReservationDialog reservationDialog = new TaxiReservationDialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar,
                        tripOptions.isReservation(), tripOptions.getYear(), tripOptions.getMonth(), tripOptions.getDay(), tripOptions.getHr(), tripOptions.getMin());
                reservationDialog.setOnCloseListener(new TaxiReservationDialog.OnTaxiReservationDialogCloseListener() {
                    @Override
                    public void onDialogClose(boolean isReservation, int year, int month, int day, int hr, int min) {
                        tripOptions.setReservation(isReservation);
                        tripOptions.setYear(year);
                        tripOptions.setMonth(month);
                        tripOptions.setDay(day);
                        tripOptions.setHr(hr);
                        tripOptions.setMin(min);
                        // The display string is built without zero padding, so day 5, month 3,
                        // hour 9 and minute 5 give "5/3/" plus the year plus " à 9:5".
                        // refreshValues formats its own padded copy from the separate fields
                        // instead.
                        tripOptions.setDateTrip(day + "/" + month + "/" + year + " à " + hr + ":" + min);
                        refreshValues();
                        mListener.OnOptionsChange();
                    }
                });
                reservationDialog.show();
                break;
            case R.id.lyt_private:
                refreshValues();
                // The vehicle dialog is built without the current type. The string it returns is
                // stored as the vehicle tag that refreshValues passes through convertTagtoText.
                final VehiculeDialog vehicleDialog = new VehiculeDialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                vehicleDialog.setOnCloseListener(new VehiculeDialog.OnPrivateTaxiDialogCloseListener() {
                    @Override
                    public void onDialogClose(String value) {
                        tripOptions.setVehicleType(value);
                        refreshValues();
                        mListener.OnOptionsChange();
                    }
                });
                vehicleDialog.show();
                // minivanOnly is called after show, so the dialog is already displayed when it is
                // restricted for airport trips.
                if (tripOptions.isAirportTrip()) {
                    vehicleDialog.minivanOnly();
                }
                break;
            case R.id.lyt_number_flight:
                refreshValues();
                // Built without the current flight value; the returned string replaces
                // tripOptions' flight, and refreshValues shows "--" when it is empty.
                NumberFlightDialog numberVolDialog = new NumberFlightDialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                numberVolDialog.setOnCloseListener(new NumberFlightDialog.OnValueDialogCloseListener() {
                    @Override
                    public void onDialogClose(String value) {
                        tripOptions.setFlight(value);
                        refreshValues();
                        mListener.OnOptionsChange();
                    }
                });
                numberVolDialog.show();
                break;

            case R.id.lyt_payment:
                refreshValues();

                PaymentDialog paymentDialog = new PaymentDialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                paymentDialog.setOnCloseListener(new PaymentDialog.OnValueDialogCloseListener() {
                    @Override
                    public void onDialogClose(String value) {
                        // The chosen payment string is stored as-is, and refreshValues shows it
                        // directly on airport trips.
                        tripOptions.setModePayment(value);
                        refreshValues();
                        mListener.OnOptionsChange();
                    }
                });
                paymentDialog.show();
                // As with the vehicle dialog, the airport restriction is applied after show.
                if (tripOptions.isAirportTrip()) {
                    paymentDialog.onlinePaymentOnly();
                }
                break;
            case R.id.lyt_coupon_new:
                refreshValues();
                // The coupon dialog writes tripOptions and notifies the listener itself, but only
                // on confirm.
                showCouponDialog();
                break;
            case R.id.lyt_comment:
                refreshValues();
                CommentDialog commentDialog = new CommentDialog(this.getActivity(), android.R.style.Theme_Translucent_NoTitleBar);
                commentDialog.setOnCloseListener(new CommentDialog.OnValueDialogCloseListener() {
                    @Override
                    public void onDialogClose(String value) {
                        // The comment replaces the previous one entirely; refreshValues shows "--"
                        // for an empty comment.
                        tripOptions.setComment(value);
                        refreshValues();
                        mListener.OnOptionsChange();
                    }
                });
                commentDialog.show();
                break;

        }
    }

    /**
     * One-button message dialog. It is held in mDialog so that its OK button can dismiss it, and
     * it shares that field with the coupon dialog.
     */
    private void showTextMessageDialog(Context context, final String message) {
        mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.dialog_popup);
                ((MyTextView) findViewById(R.id.txt_message)).setText(message);

                findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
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
     * Highlights a tile. isTop picks colorCheckOptionTop over colorCheckOption for the background,
     * and the icon and both labels turn black. Nothing in this method restores the previous
     * colours.
     */
    public void setCheckedOption(LinearLayout layout, ImageView image, TextView txt_one, TextView txt_two, boolean isTop) {
        // Enable the checked item
        if (isTop) {
            layout.setBackgroundColor(getResources().getColor(R.color.colorCheckOptionTop));
        } else {
            layout.setBackgroundColor(getResources().getColor(R.color.colorCheckOption));
        }
        image.setColorFilter(getResources().getColor(R.color.colorBlack));
        txt_one.setTextColor(getResources().getColor(R.color.colorBlack));
        txt_two.setTextColor(getResources().getColor(R.color.colorBlack));
    }

    private void showCouponDialog() {
        // mDialog holds only one dialog, so an open one is dismissed before the field is replaced.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.dialog_coupon);

                final MyEditText edit = (MyEditText)
                        findViewById(R.id.edit_coupon);
                // The literal text "null" is treated the same as no code and is not put into the
                // field.
                if (tripOptions.getPromoCode() != null && !tripOptions.getPromoCode().equals("null")) {
                    edit.setText(tripOptions.getPromoCode());
                }
                findViewById(R.id.dialog_outside).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mDialog.dismiss();
                    }
                });
                findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored trimmed, so "  ABC " becomes "ABC". Whether the result is then
                        // displayed or replaced by "--" is decided by hasPromoCode in
                        // refreshValues.
                        tripOptions.setPromoCode(edit.getEditableText().toString().trim());
                        refreshValues();
                        mDialog.dismiss();
                        mListener.OnOptionsChange();
                    }
                });
                findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel closes without touching tripOptions or notifying the listener.
                        dismiss();
                    }
                });
            }
        };
        mDialog.setCancelable(true);
        mDialog.show();
    }

    public TripOptions getTripOptions() {
        return tripOptions;
    }

    /**
     * Keeps the caller's object itself, so later edits here change the caller's instance. Both
     * airport flags are recomputed from the start and end locations, overwriting whatever the
     * caller had set.
     */
    public void setTripOptions(TripOptions tripOptions) {
        this.tripOptions = tripOptions;
        // Check if meet point is airport
        if (tripOptions.getStart() != null && isAirport(tripOptions.getStart().getLocation())) {
            tripOptions.setAirportPickup(true);
        } else {
            tripOptions.setAirportPickup(false);
        }
        if (tripOptions.getEnd() != null && isAirport(tripOptions.getEnd().getLocation())) {
            tripOptions.setAirportDropOff(true);
        } else {
            tripOptions.setAirportDropOff(false);
        }
        // Needs init to have run, since refreshValues touches the bound views.
        refreshValues();
        // Notifies only when a listener is registered, so this can be called before
        // setOptionsChangedListener or after detach.
        if (mListener != null) {
            mListener.OnOptionsChange();
        }
    }

    /**
     * Returns true when location is under 5000 m from locationCasa or under 2500 m from any of the
     * other five points, using Location.distanceTo in metres. For example, a point 3 km from
     * locationCasa passes, but a point 3 km from locationMarrakech fails. location must be
     * non-null.
     */
    public static boolean isAirport(Location location) {
        List<Location> locationList = new ArrayList<>();
        Location locationCasa = Utils.LatLngToLocation(33.3642, -7.58167);
        Location locationMarrakech = Utils.LatLngToLocation(31.607031, -8.0392456);
        Location locationSale = Utils.LatLngToLocation(34.0367411, -6.7503903);
        Location locationFes = Utils.LatLngToLocation(33.9306922, -4.9814014);
        Location locationAgadir = Utils.LatLngToLocation(30.3249879, -9.4131027);
        Location locationTanger = Utils.LatLngToLocation(35.7265998, -5.917257);
        // Checked first with the wider radius; the list of the other five points is only built
        // when this check fails.
        if (location.distanceTo(locationCasa) < 5000) {
            return true;
        } else {
            locationList.add(locationMarrakech);
            locationList.add(locationSale);
            locationList.add(locationFes);
            locationList.add(locationAgadir);
            locationList.add(locationTanger);

            for (Location loc : locationList) {
                if (location.distanceTo(loc) < 2500) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Redraws every tile from tripOptions. Airport trips show the airport group (flight, bag
     * counts, payment) and hide the vehicle tile. Other trips hide the airport group and show
     * payment only when the stored user has the corporate payment option enabled.
     */
    public void refreshValues() {
        if (tripOptions.isAirportTrip()) {
            lyt_aeroport.setVisibility(View.VISIBLE);
            lyt_private.setVisibility(View.GONE);
            // getFlight must be non-null; an empty flight shows "--".
            txt_flight.setText(!tripOptions.getFlight().equals("") ? tripOptions.getFlight() : "--");
            txt_small_bags.setText(tripOptions.getSmall() + "");
            txt_big_bags.setText(tripOptions.getBig() + "");
            lyt_payment.setVisibility(View.VISIBLE);
            txt_payment.setText(tripOptions.getModePayment());
        } else {
            lyt_aeroport.setVisibility(View.GONE);
            if(mUser.isCorporatePaymentOptionEnabled()){
                lyt_payment.setVisibility(View.VISIBLE);
            } else {
                lyt_payment.setVisibility(View.GONE);
            }

        }
        // The label is singular for 0 or 1 passengers and plural above 1.
        txt_passengers.setText(String.valueOf(tripOptions.getPassengers()));
        if(tripOptions.getPassengers() > 1){
            option_title_passengers.setText("Personnes");
        }
        else {
            option_title_passengers.setText("Personne");
        }
        // getComment must be non-null; an empty comment shows "--".
        txt_comment.setText(!tripOptions.getComment().equals("") ? tripOptions.getComment() : "--");
        if (tripOptions.hasPromoCode()) {
            txt_promo.setText(tripOptions.getPromoCode());
        } else {
            txt_promo.setText("--");
        }

        // A reservation shows a padded date and time, so day 5, month 3, hour 9 and minute 5 give
        // "05/03/" plus the year and "09:05". An immediate trip hides the date, shows the now
        // label, and shows "---" as the hour.
        if(tripOptions.isReservation()){

            txt_now.setVisibility(View.GONE);
            txt_day.setVisibility(View.VISIBLE);
            txt_hour.setVisibility(View.VISIBLE);
            /////day
            txt_day.setText(String.format("%02d",tripOptions.getDay()) + "/"
                    + String.format("%02d",tripOptions.getMonth()) + "/" + tripOptions.getYear());
            ///hour
            txt_hour.setText(String.format("%02d",tripOptions.getHr()) + ":" + String.format("%02d",tripOptions.getMin()));


        }
        else {
            txt_now.setVisibility(View.VISIBLE);
            txt_day.setVisibility(View.GONE);
            txt_hour.setVisibility(View.VISIBLE);
            txt_hour.setText("---");
        }
        // false selects the vehicle labels, so an unknown tag falls back to the shared taxi text
        // rather than cash.
        txt_Car.setText(convertTagtoText(tripOptions.getVehicleType(), false));
    }

    /**
     * Notifies mListener directly without a null check, so a listener must already be set.
     */
    public void setMapType(int mapType) {
        tripOptions.setMapType(mapType);
        mListener.OnOptionsChange();
    }

    public void setOptionsChangedListener(OnTripOptionsChangeListener listener) {
        mListener = listener;
    }

    /**
     * Maps a vehicle or payment tag to display text. Five known tags map to fixed strings, with
     * "corporate" becoming "Mon compte " plus the stored user's corporate name. Any other tag
     * becomes the bare corporate name when payment is true and it equals that same "Mon compte"
     * label, the cash label for other payment tags, and the shared taxi label when payment is
     * false. tag must be non-null, since a switch on a null String throws NullPointerException.
     */
    public static String convertTagtoText(String tag, boolean payment) {
        String text = "";
        // Loaded once per call; the default branch reloads the stored user again before reading
        // the corporate name.
        User user = User.getStoredUser(context);
        switch (tag) {
            case "petit-taxi-shared":
                text = context.getResources().getString(R.string.txt_shared_taxi);
                break;
            case "petit-taxi-private":
                text = context.getResources().getString(R.string.txt_private_taxi);
                break;
            case "white-taxi":
                text = context.getResources().getString(R.string.txt_white_taxi);
                break;
            case "mini-van":
                text = context.getResources().getString(R.string.txt_mini_van);
                break;
            case "cash":
                text = context.getResources().getString(R.string.txt_payment_cash);
                break;
            case "corporate":
                text = "Mon compte " + user.getNameCorporate();
                break;
            default:
                if (payment) {
                    if (tag.equals("Mon compte " + user.getNameCorporate())) {
                        text = User.getStoredUser(context).getNameCorporate();
                    } else {
                        text = context.getResources().getString(R.string.txt_payment_cash);
                    }
                } else {
                    text = context.getResources().getString(R.string.txt_shared_taxi);
                }
                break;
        }
        return text;
    }

    /**
     * Reverse mapping from a displayed label to a tag, with several labels sharing one tag.
     * "Privé" and "7 Places" give "petit-taxi-private", "TPE" and "Mon compte budget" give
     * "debit", "Cash" and "En espèces" give "cash", and "Assistance" and "Carte de credit" give
     * "assistance". Unmatched payment labels give "corporate" when they equal "Mon compte " plus
     * the corporate name and "cash" otherwise. Unmatched vehicle labels give "petit-taxi-shared".
     */
    public static String convertTextRadioToTag(String text, boolean payment) {
        String tag = "";
        User user = User.getStoredUser(context);
        switch (text) {
            case "Partagé":
                tag = "petit-taxi-shared";
                break;
            case "Privé":
                tag = "petit-taxi-private";
                break;
            case "Blanc":
                tag = "white-taxi";
                break;
            case "Mini-Van":
                tag = "mini-van";
                break;
            case "7 Places":
                tag = "petit-taxi-private";
                break;

            case "TPE":
                tag = "debit";
                break;
            // Matched before the default branch, so "Mon compte budget" yields "debit" even when
            // the user's corporate name is budget.
            case "Mon compte budget":
                tag = "debit";
                break;

            case "Cash":
                tag = "cash";
                break;
            case "En espèces":
                tag = "cash";
                break;
            case "Assistance":
                tag = "assistance";
                break;
            case "Carte de credit":
                tag = "assistance";
                break;
            case "Pre-paye Corporate":
                tag = "prepaid";
                break;
            case "En ligne":
                tag = "online";
                break;
            default:
                if(payment) {
                    if(text.equals("Mon compte " + user.getNameCorporate())) {
                        tag = "corporate";
                    } else {
                        tag = "cash";
                    }
                } else {
                    tag = "petit-taxi-shared";
                }
                break;
        }
        return tag;
    }


    /**
     * Callback fired after any option change made through this fragment, including map type and
     * coupon edits.
     */
    public interface OnTripOptionsChangeListener {
        void OnOptionsChange();
    }

}
