/*
 * Offers a choice of vehicle type as radio buttons and returns the chosen type to a listener as a
 * string tag on confirm. It reads the current trip options from the activity held in
 * MainActivity.main. The minivan option shows only for airport trips, and the radio matching the
 * stored vehicle type starts checked. The budget build flavor hides the white taxi option.
 */
package ma.itaxi.android.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import ma.itaxi.android.BuildConfig;
import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.views.MyButton;

public class VehiculeDialog extends Dialog {

    private RadioGroup radioGroup;
    private MyButton btn_confirm;
    private MyButton btn_cancel;
    private RadioButton radio_blanc;
    private RadioButton radio_partage;
    private RadioButton radio_prive;
    private RadioButton radio_minivan;
    private Switch switch_privateTaxi;
    private boolean privateTaxi;

    private OnPrivateTaxiDialogCloseListener mListner;

    public VehiculeDialog(Activity context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_private_option);
        init();
    }

    public void init() {

        // Relies on MainActivity.main holding a MainActivity with trip options; both the minivan
        // visibility and the initial selection come from it.
        MainActivity main = (MainActivity) MainActivity.main;

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        btn_confirm = (MyButton) findViewById(R.id.btn_confirm);
        btn_cancel = (MyButton) findViewById(R.id.btn_cancel);
        radio_blanc = (RadioButton) findViewById(R.id.radio_blanc);
        radio_partage = (RadioButton) findViewById(R.id.radio_partage);
        radio_prive = (RadioButton) findViewById(R.id.radio_prive);
        radio_minivan = (RadioButton) findViewById(R.id.radio_minivan);

        if (main.getTripOptions().isAirportTrip()){
            radio_minivan.setVisibility(View.VISIBLE);
        } else {
            radio_minivan.setVisibility(View.GONE);
        }
        if (BuildConfig.FLAVOR.equals("budget")) {
            radio_blanc.setVisibility(View.GONE);
        }
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                dismiss();
            }
        });

        switch_privateTaxi = (Switch) findViewById(R.id.switch_privateTaxi);

        // Runs after the visibility settings, so a stored type can still check a radio that is
        // hidden.
        initRadioButtons(main.getTripOptions().getVehicleType());

        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener must be registered first. Cancel closes without calling it.
                mListner.onDialogClose(getSelectedVehicleType());
                dismiss();

            }
        });
    }

    /**
     * These tags must match those in initRadioButtons so that a returned value restores the same
     * radio. The empty string comes back only when no radio is checked.
     */
    private String getSelectedVehicleType() {
        return radio_blanc.isChecked() ? "white-taxi"
                : radio_minivan.isChecked() ? "mini-van"
                : radio_partage.isChecked() ? "petit-taxi-shared"
                : radio_prive.isChecked() ? "petit-taxi-private"
                : "";
    }

    /**
     * Must be called after the dialog is created, since the radio fields are found in init. It
     * leaves the minivan as the only visible radio, checks it and shows the minivan-only label.
     */
    public void minivanOnly() {
        radio_blanc.setVisibility(View.GONE);
        radio_minivan.setVisibility(View.VISIBLE);

        radio_partage.setVisibility(View.GONE);
        radio_prive.setVisibility(View.GONE);

        radio_minivan.setChecked(true);
        findViewById(R.id.lblMiniVanOnly).setVisibility(View.VISIBLE);

    }

    /**
     * Unknown tags, including the empty string from getSelectedVehicleType, fall back to the
     * shared petit taxi.
     */
    public void initRadioButtons(String tag) {
        switch (tag) {
            case "white-taxi":
                radio_blanc.setChecked(true);
                break;
            case "petit-taxi-shared":
                radio_partage.setChecked(true);
                break;
            case "petit-taxi-private":
                radio_prive.setChecked(true);
                break;
            case "mini-van":
                radio_minivan.setChecked(true);
                break;
            default:
                radio_partage.setChecked(true);
                break;
        }
    }

    public void setOnCloseListener(OnPrivateTaxiDialogCloseListener listeners){
        mListner = listeners;
    }

    public interface OnPrivateTaxiDialogCloseListener {

        void onDialogClose(String vehicleType);
    }
}
