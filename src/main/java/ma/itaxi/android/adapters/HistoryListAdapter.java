/*
 * Shows past reservations in a RecyclerView, one row each, with pickup and destination reference
 * and address, the reservation date, and an airport icon for airport trips. The reuse button
 * copies the row's trip details into a new TripOptions on the main activity, then opens the
 * confirmation screen for that trip id. The archive button starts a background task that calls the
 * archive service. On success the task removes that reservation from the caller's list and redraws
 * the whole list. The adapter keeps the list passed to its constructor, so removals made here
 * change the caller's list too.
 */
package ma.itaxi.android.adapters;

import android.app.ProgressDialog;
import android.content.Context;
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
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyButton;

public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.ViewHolder> {

    /**
     * Each bind overwrites this with the row being bound, so it only holds the last row drawn; the
     * click handlers read their row from the list by position instead.
     */
    private ReservationTraveler reservationTraveler;
    private TripOptions tripOptions;
    /**
     * The caller's list object itself; the archive task removes items from it, and getItemCount
     * reads its current size.
     */
    private List<ReservationTraveler> reservationTravelerList;
    private Context context;

    public HistoryListAdapter(List<ReservationTraveler> reservationTravelerList, Context context) {
        this.reservationTravelerList = reservationTravelerList;
        this.context = context;
    }

    @Override
    public HistoryListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_historylist, parent, false);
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

        // GONE rather than INVISIBLE takes the icon out of the layout, so non-airport rows leave
        // no empty gap.
        if (reservationTraveler.isAirport()){
            holder.image_airoport.setVisibility(View.VISIBLE);
        } else {
            holder.image_airoport.setVisibility(View.GONE);
        }

        holder.btn_reutiliser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trip options are stored on the activity before the confirmation screen is
                // requested, and the same row's trip id is passed along with them.
                MainActivity main = (MainActivity) MainActivity.main;
                updateTripOptions(reservationTravelerList.get(position));
                main.showConfirmationFragment("reservation", reservationTravelerList.get(position).getTripId());
            }
        });

        holder.btn_archive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Using the thread pool executor keeps this call from waiting behind other
                // AsyncTasks on the default serial executor.
                new ArchiveReservationsTask(reservationTravelerList.get(position))
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    @Override
    public int getItemCount() {
        return reservationTravelerList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView txt_reference;
        private TextView txt_start_address;
        private TextView txt_end_reference;
        private TextView txt_destination;
        private TextView txt_date;
        private ImageView image_airoport;
        private MyButton btn_reutiliser;
        private MyButton btn_archive;

        public ViewHolder(View v) {
            super(v);
            txt_reference = (TextView) v.findViewById(R.id.txt_reference);
            txt_start_address = (TextView) v.findViewById(R.id.txt_address);

            txt_end_reference = (TextView) v.findViewById(R.id.txt_end_reference);
            txt_destination = (TextView) v.findViewById(R.id.txt_destination);

            txt_date = (TextView) v.findViewById(R.id.txt_date);
            image_airoport = (ImageView) v.findViewById(R.id.image_airoport);

            btn_reutiliser = (MyButton) v.findViewById(R.id.btn_reutiliser);
            btn_archive = (MyButton) v.findViewById(R.id.btn_archive);

        }
    }

    /**
     * Builds a fresh TripOptions on every call from the given reservation and replaces the one
     * held by the main activity; nothing from the earlier options is kept.
     */
    public void updateTripOptions(ReservationTraveler resTraveler) {
        MainActivity main = (MainActivity) MainActivity.main;
        tripOptions = new TripOptions();
        tripOptions.setStart(resTraveler.getPickup());
        tripOptions.setEnd(resTraveler.getDestination());
        // The vehicle type is not carried over from the reservation; it is set to an empty string.
        tripOptions.setVehicleType("");
        tripOptions.setPassengers(resTraveler.getPassengers());
        tripOptions.setDateTrip(resTraveler.getDateReservation());
        tripOptions.setReservation(resTraveler.isReservation());
        tripOptions.setComment(resTraveler.getCoupon().getComment());
        main.setTripOptions(tripOptions);
    }

    /**
     * Archives one reservation: onPreExecute and onPostExecute run on the UI thread around the
     * service call in doInBackground, which runs on a worker thread.
     */
    private class ArchiveReservationsTask extends AsyncTask
            <Void, ReservationTraveler, Boolean> {

        ProgressDialog progress;
        ReservationTraveler reservationTraveler;

        public ArchiveReservationsTask(ReservationTraveler reservationTraveler) {
            this.reservationTraveler = reservationTraveler;
        }

        @Override
        protected void onPreExecute() {
            // The loader is kept in a field so that onPostExecute can dismiss it once the service
            // call returns.
            progress = Utils.getLoader(context, context
                    .getString(R.string.frag_fav_msg_loading));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return Services.archiveReservation(context, reservationTraveler.getTripId());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.dismiss();
            if (result) {
                // Removing by object rather than by index still finds the right item even if
                // positions changed since the tap. The full redraw rebinds every row, which also
                // attaches new click listeners with up-to-date positions.
                reservationTravelerList.remove(reservationTraveler);
                notifyDataSetChanged();
            }
        }
    }
}
