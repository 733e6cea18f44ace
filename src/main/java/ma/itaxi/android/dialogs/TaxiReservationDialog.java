/*
 * Lets the user choose between an immediate ride and a reservation at a later date and time, and
 * reports the choice to a listener on confirm. The date, hour and minute live in five int fields
 * shared by the button handlers and the picker callbacks, and every write in this class stores the
 * month 1-based. Tapping the date text opens the date picker, and a valid date then opens the time
 * picker. A valid time is pushed at least an hour ahead when it falls today, and then the shown
 * text is updated. Confirming either keeps those fields or resets them to now plus one hour,
 * depending on the checked radio button.
 */
package ma.itaxi.android.dialogs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import ma.itaxi.android.R;
import ma.itaxi.android.views.MyButton;

public class TaxiReservationDialog extends Dialog {

    /**
     * The selected reservation moment. The month is 1-based here, unlike Calendar, and is
     * converted back before it is passed to isAfterNow.
     */
    private int year;
    private int month;
    private int day;
    private int hr;
    private int min;
    private RadioGroup radioGroup;
    private MyButton btn_confirm;
    private MyButton btn_cancel;
    private RadioButton radio_maintenant;
    private RadioButton radio_reservation;
    private RelativeLayout lyt_reservationTime;
    private TextView txt_reservationDate;

    /**
     * Both pickers are built once in init, seeded with the date and time at that moment, and
     * reused on every tap.
     */
    private DatePickerDialog datePickerDialog;
    private TimePickerDialog timePickerDialog;
    OnTaxiReservationDialogCloseListener mListener;
    /**
     * Only decides which radio starts checked and whether the time row starts visible; later
     * choices are read from the radio group.
     */
    private boolean isReservation;

    Activity context;

    public TaxiReservationDialog(Activity context, int theme, boolean isReservation,int year, int month, int day, int hr, int min) {
        super(context, theme);
        this.isReservation = isReservation;
        this.year = year;
        this.month = month;
        this.day = day;
        this.hr = hr;
        this.min = min;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_reservation);
        init();
    }

    public void init() {
        lyt_reservationTime = (RelativeLayout) findViewById(R.id.lyt_resevationTime);
        txt_reservationDate = (TextView) findViewById(R.id.txt_reservationDate);
        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        btn_confirm = (MyButton) findViewById(R.id.btn_confirm);
        btn_cancel = (MyButton) findViewById(R.id.btn_cancel);
        radio_maintenant = (RadioButton) findViewById(R.id.radio_maintenant);
        radio_reservation = (RadioButton) findViewById(R.id.radio_reservation);

        lyt_reservationTime.setVisibility(isReservation ? View.VISIBLE : View.GONE);

        if (isReservation){
            radio_reservation.setChecked(true);
        } else {
            radio_maintenant.setChecked(true);
        }

        // Day, month, hour and minute are padded to two digits, so day 5 and hour 9 show as 05 and
        // 09; the year is printed unpadded.
        txt_reservationDate.setText(String.format("%02d", day) + "/" + String.format("%02d", month) + "/" + year + " à " + String.format("%02d", hr) + ":" + String.format("%02d", min));
        // init DatePickerDialog & TimePickerDialog
        selectDateReservation();
        selectTimeResevation();

        // The listener must be set through setOnCloseListener before this button is pressed, since
        // it is called without a check.
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReservationRadio(radioGroup)) {
                    // Re-applies the one-hour rule at confirm time, because the clock may have
                    // moved on since the time was picked.
                    isMoins1H();
                    mListener.onDialogClose(true, year, month, day, hr, min);

                } else {
                    // An immediate ride still reports a time: now plus one hour, so at 14:35 the
                    // listener receives 15:35.
                    initDateTimeNow();
                    mListener.onDialogClose(false, year, month, day, hr, min);
                }
                dismiss();

            }
        });

        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cancel resets the fields to now plus one hour but does not notify the listener.
                initDateTimeNow();
                dismiss();
            }
        });

        // Only the date text starts the picker chain; the time picker opens from the date
        // callback, never directly.
        txt_reservationDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerDialog.show();
            }
        });

        // Each radio reacts only when it becomes checked, so the time row follows whichever one is
        // selected.
        radio_reservation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton radioButton, boolean isChecked) {
                if(isChecked)
                    lyt_reservationTime.setVisibility(View.VISIBLE);
            }
        });

        radio_maintenant.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton radioButton, boolean isChecked) {
                if(isChecked)
                    lyt_reservationTime.setVisibility(View.GONE);
            }
        });
    }

    public void selectDateReservation() {
        Calendar newCalendar = Calendar.getInstance();
        // The month argument arriving in this callback is 0-based, as DatePicker supplies it.
        datePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int yearOf, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);

                // Today still passes this check; the exact time is checked afterwards by the time
                // picker.
                if (isAfterDate(yearOf, monthOfYear, dayOfMonth)) {
                    year = yearOf;
                    // Converted to 1-based for storage, so picker index 2 is stored as month 3.
                    month = monthOfYear + 1;
                    day = dayOfMonth;
                    timePickerDialog.show();
                } else {
                    // A past date discards any earlier choice by resetting the fields to now plus
                    // one hour, while the shown text keeps its previous value.
                    initDateTimeNow();
                    Toast.makeText(context, "Merci de réserver au futur !", Toast.LENGTH_LONG).show();
                }

            }

        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
    }

    public void selectTimeResevation() {
        Calendar newCalendar = Calendar.getInstance();
        timePickerDialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // month is stored 1-based, Calendar expects it 0-based
                if (isAfterNow(year, month - 1, day, hourOfDay, minute)) {
                    // The fields change only once the full moment is in the future; otherwise the
                    // previous hour and minute stay.
                    hr = hourOfDay;
                    min = minute;
                    isMoins1H();
                    // The text is refreshed only here, after both pickers have finished.
                    txt_reservationDate.setText(String.format("%02d", day) + "/" + String.format("%02d", month) + "/" + year + " à " + String.format("%02d", hr) + ":" + String.format("%02d", min));

                } else {
                    Toast.makeText(context, "Merci de réserver au futur !", Toast.LENGTH_LONG).show();

                }
            }

        }, newCalendar.get(Calendar.HOUR_OF_DAY), newCalendar.get(Calendar.MINUTE), true);
    }

    public void setOnCloseListener(OnTaxiReservationDialogCloseListener listeners) {
        mListener = listeners;
    }

    /**
     * The month arrives 1-based, as kept in the fields, and isReservation reflects the checked
     * radio button, not the constructor flag.
     */
    public interface OnTaxiReservationDialogCloseListener {
        void onDialogClose(boolean isReservation, int year, int month, int day, int hour, int minute);
    }

    // Moves a same-day reservation to at least one hour from now
    public void isMoins1H(){
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int y = cal.get(Calendar.YEAR);
        int mon = cal.get(Calendar.MONTH) + 1;
        int d = cal.get(Calendar.DAY_OF_MONTH);
        int heure = cal.get(Calendar.HOUR_OF_DAY);
        int mn = cal.get(Calendar.MINUTE);
        // Applies only when the stored date is today. With now at 14:35, a stored 10:20 becomes
        // 15:20. A stored 15:10 falls through to the next branch and becomes 15:35.
        if (y == year && mon == month && d == day && hr <= heure) {
            hr = heure + 1;
        } else if (y == year && mon == month && d == day && hr == heure + 1 && min < mn) {
            if(min - mn < 60) {
                hr = heure + 1;
                min = mn;
            }
        }
    }

    /**
     * Used as the default moment for an immediate ride and after a rejected date. The minutes are
     * kept, so the result lies exactly one hour ahead.
     */
    public void initDateTimeNow(){
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        year = cal.get(Calendar.YEAR);
        month = cal.get(Calendar.MONTH) + 1;
        day = cal.get(Calendar.DAY_OF_MONTH);
        hr = cal.get(Calendar.HOUR_OF_DAY) + 1;
        min = cal.get(Calendar.MINUTE);
    }

    /**
     * Reads the group's checked id rather than the radio fields. It returns true only when the
     * checked child carries the radio_reservation id; any other checked child yields false.
     */
    public static boolean isReservationRadio(RadioGroup radioGroup) {
        boolean result = false;
        // get selected radio button from radioGroup
        int radioButtonID = radioGroup.getCheckedRadioButtonId();
        View radioButton = radioGroup.findViewById(radioButtonID);
        int idx = radioGroup.indexOfChild(radioButton);

        RadioButton r = (RadioButton) radioGroup.getChildAt(idx);
        switch (r.getId()) {
            case R.id.radio_reservation:
                result = true;
                break;
            default:
                break;
        }


        return result;
    }

    /**
     * mo is 0-based here. Only year, month, day, hour and minute are set on cal, so its seconds
     * come from the moment it was created. With now at 14:35, hour 14 and minute 36 gives true,
     * and minute 34 gives false.
     */
    public boolean isAfterNow(int y, int mo, int d, int h, int mn) {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, y);
        cal.set(Calendar.MONTH, mo);
        cal.set(Calendar.DAY_OF_MONTH, d);
        cal.set(Calendar.HOUR_OF_DAY, h);
        cal.set(Calendar.MINUTE, mn);
        return today.before(cal);
    }

    /**
     * Compares field by field with m 0-based. A later year wins outright, then a later month, and
     * within the current month any day from today on passes. On the 10th of month index 2, (y, 2,
     * 9) is false and (y, 2, 10) is true.
     */
    public boolean isAfterDate(int y, int m, int d) {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, y);
        cal.set(Calendar.MONTH, m + 1);
        cal.set(Calendar.DAY_OF_MONTH, d);

        if (y != today.get(Calendar.YEAR)) return y > today.get(Calendar.YEAR);
        if (m != today.get(Calendar.MONTH)) return m > today.get(Calendar.MONTH);
        return d >= today.get(Calendar.DAY_OF_MONTH);
    }
}
