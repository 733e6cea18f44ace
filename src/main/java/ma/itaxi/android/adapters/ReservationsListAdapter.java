/*
 * Shows upcoming reservations in a RecyclerView, one row each, with pickup, destination, date,
 * passenger count, a price estimate range, and an airport icon for airport trips. The modify
 * button copies the row's trip details into a new TripOptions on the main activity, then opens the
 * confirmation screen for that trip id. The cancel button stores the tapped row in the shared
 * reservationTraveler field and then shows a confirmation dialog. Choosing OK starts a background
 * cancel task. On success the task removes the row from the caller's list and redraws the list.
 * When the list becomes empty, it also tells the reservations fragment to show its empty text.
 */
package ma.itaxi.android.adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.beans.ReservationTraveler;
import ma.itaxi.android.beans.TripOptions;
import ma.itaxi.android.fragments.ReservationsFragment;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyButton;

public class ReservationsListAdapter extends RecyclerView.Adapter<ReservationsListAdapter.ViewHolder> {

    /**
     * Written by every bind and by the cancel button. alertCancelReservation reads it, so the
     * cancel handler must set it just before opening the dialog.
     */
    private ReservationTraveler reservationTraveler;
    private TripOptions tripOptions;
    /**
     * The caller's list object itself; the cancel task removes items from it, and its size decides
     * when the empty text is shown.
     */
    private List<ReservationTraveler> reservationTravelerList;
    private Context context;

    public ReservationsListAdapter(List<ReservationTraveler> reservationTravelerList, Context context) {
        this.reservationTravelerList = reservationTravelerList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_reservationslist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        reservationTraveler = reservationTravelerList.get(position);

        holder.txt_reference.setText(reservationTraveler.getPickup().getReference());
        holder.txt_start_address.setText(reservationTraveler.getPickup().getAddress());

        holder.txt_end_reference.setText(reservationTraveler.getDestination().getReference());
        holder.txt_destination.setText(reservationTraveler.getDestination().getAddress());

        holder.txt_date.setText(reservationTraveler.getDateReservation());
        // Concatenating with an empty string turns the passenger count into text, so setText
        // receives a CharSequence rather than a number.
        holder.txt_passagers.setText("" + reservationTraveler.getPassengers());
        // The int casts drop the decimals of both ends of the estimate; for example, an estimate
        // from 45.7 to 60.2 is shown as "45 à 60 DH".
        holder.txt_estimation.setText((int) reservationTraveler.getEstimation().getFrom() + " \u00e0 "
                + (int) reservationTraveler.getEstimation().getTo() + " DH");

        if (reservationTraveler.isAirport()) {
            holder.image_airoport.setVisibility(View.VISIBLE);
        } else {
            holder.image_airoport.setVisibility(View.GONE);
        }

        holder.btn_modify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity main = (MainActivity) MainActivity.main;
                updateTripOptions(reservationTravelerList.get(position));
                main.showConfirmationFragment("reservation", reservationTravelerList.get(position).getTripId());
            }
        });

        holder.btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This assignment has to come before the dialog opens, because the dialog reads
                // this field to decide which reservation to cancel.
                reservationTraveler = reservationTravelerList.get(position);
                alertCancelReservation();
            }
        });
    }

    @Override
    public int getItemCount() {
        return reservationTravelerList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView txt_driver;
        private TextView txt_reference;
        private TextView txt_start_address;
        private TextView txt_end_reference;
        private TextView txt_destination;
        private TextView txt_date;
        private TextView txt_passagers;
        private TextView txt_estimation;
        private ImageView image_airoport;
        private MyButton btn_modify;
        private MyButton btn_cancel;


        public ViewHolder(View v) {
            super(v);
            txt_reference = (TextView) v.findViewById(R.id.txt_reference);
            txt_start_address = (TextView) v.findViewById(R.id.txt_address);

            txt_end_reference = (TextView) v.findViewById(R.id.txt_end_reference);
            txt_destination = (TextView) v.findViewById(R.id.txt_destination);

            txt_date = (TextView) v.findViewById(R.id.txt_date);
            txt_passagers = (TextView) v.findViewById(R.id.txt_passagers);
            txt_estimation = (TextView) v.findViewById(R.id.txt_estimation);
            image_airoport = (ImageView) v.findViewById(R.id.image_airoport);

            btn_modify = (MyButton) v.findViewById(R.id.btn_modify);
            btn_cancel = (MyButton) v.findViewById(R.id.btn_cancel);

        }
    }

    /**
     * Asks for confirmation first. OK starts the cancel for the item held in reservationTraveler
     * when the dialog opens (later binds overwrite the field), and No only closes the dialog.
     */
    public void alertCancelReservation() {
        final ReservationTraveler chosen = reservationTraveler;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.text_cancel_reservation)
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Runs on the thread pool executor so the cancel does not wait behind
                        // other AsyncTasks on the default serial executor.
                        new CancelReservationsTask(chosen).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                }).setNegativeButton(R.string.text_no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Builds a fresh TripOptions on every call from the given reservation, with an empty vehicle
     * type, and replaces the one held by the main activity.
     */
    public void updateTripOptions(ReservationTraveler resTraveler) {
        MainActivity main = (MainActivity) MainActivity.main;
        tripOptions = new TripOptions();
        tripOptions.setStart(resTraveler.getPickup());
        tripOptions.setEnd(resTraveler.getDestination());
        tripOptions.setVehicleType("");
        tripOptions.setPassengers(resTraveler.getPassengers());
        tripOptions.setDateTrip(resTraveler.getDateReservation());
        tripOptions.setReservation(resTraveler.isReservation());
        tripOptions.setComment(resTraveler.getCoupon().getComment());
        main.setTripOptions(tripOptions);
    }

    /**
     * Cancels one reservation: the service call runs on a worker thread in doInBackground, while
     * the loader and the list updates run on the UI thread before and after it.
     */
    private class CancelReservationsTask extends AsyncTask
            <Void, ReservationTraveler, Boolean> {

        ProgressDialog progress;
        /**
         * Set from the constructor argument, which is the row captured when the dialog opened. It
         * therefore stays fixed even after later binds change the adapter's field of the same
         * name.
         */
        ReservationTraveler reservationTraveler;

        public CancelReservationsTask(ReservationTraveler reservationTraveler) {
            this.reservationTraveler = reservationTraveler;
        }

        @Override
        protected void onPreExecute() {
            progress = Utils.getLoader(context, context
                    .getString(R.string.frag_fav_msg_loading));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return Services.cancelReservation(context, reservationTraveler.getTripId());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.dismiss();
            if (result) {
                // Removing by object rather than by index still finds the right item if rows moved
                // meanwhile. The full redraw rebinds every row, which gives the click listeners
                // fresh positions.
                reservationTravelerList.remove(reservationTraveler);
                notifyDataSetChanged();
                // The empty check runs only after a successful removal; for example, cancelling
                // the last of one reservation leaves size 0 and shows the empty text.
                if (reservationTravelerList.size() < 1) {
                    // The fragment is reached through its static reservationFragment field rather
                    // than through the adapter's context.
                    ReservationsFragment fragment = (ReservationsFragment) ReservationsFragment.reservationFragment;
                    fragment.showEmptyText();
                }
            }
        }
    }
}
