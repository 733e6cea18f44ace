/*
 * Lets the user pick a saved place and hands its Place to MainActivity.notifing together with the
 * "source" argument, then pops itself through the back action. Favorites are read from the
 * shared-preferences string TAXI_SP_FAVORITES and parsed by Favorite.parseLocalFavorites; only
 * when that string is absent does FavoritesTask fetch them with Services.myFavorites.
 * populateFavorites sends each item with a non-empty type to one of four fixed rows and every
 * other item to an inflated row followed by a divider in layoutFavorites. The favorites list is
 * shared state: addFavorite, updateFavorite and updateDefaultFavorite only edit it, so
 * populateFavorites() must be called afterwards to redraw. Editing or adding opens
 * AddFavoriteFragment with an integer action code.
 */
package ma.itaxi.android.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ma.itaxi.android.MainActivity;
import ma.itaxi.android.R;
import ma.itaxi.android.beans.Favorite;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.utils.FragmentsManager;
import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.PreferencesManager;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.MyTextView;

public class PickFavoritesFragment extends Fragment implements View.OnClickListener {

    /**
     * Holds only the inflated custom rows and their dividers; DeleteFavoriteTask relies on each
     * divider directly following its row.
     */
    private LinearLayout layoutFavorites;
    /**
     * Kept from onCreateView so inflateView can inflate rows later.
     */
    private LayoutInflater inflater;
    private ArrayList<Favorite> favorites;
    private ImageView imgAdd;
    private Dialog mDialog;
    /**
     * Read from the "source" argument and passed unchanged to notifing with every picked place.
     */
    private String source;

    private MyTextView txtSchool;
    private MyTextView txtGym;
    private MyTextView txtHome;
    private MyTextView txtWork;

    // default favorites
    private Favorite favoriteSchool;
    /**
     * Set by inflateStaticView and read by onClick; each stays null until a favorite with the
     * matching type is shown.
     */
    private Favorite favoriteGym;
    private Favorite favoriteHome;
    private Favorite favoriteWork;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must be non-null and should hold "source", so callers have to set
        // arguments before adding this fragment.
        this.inflater = inflater;
        source = getArguments().getString("source");
        return inflater.inflate(R.layout.fragment_pick_favorites, container, false);
    }

    /**
     * Must run before any populateFavorites call, which uses layoutFavorites and imgAdd;
     * onViewCreated guarantees this order.
     */
    private void init(View view) {
        layoutFavorites = (LinearLayout) view.findViewById(R.id.lyt_favorites);
        txtHome = (MyTextView) view.findViewById(R.id.txt_fav_home_value);
        txtWork = (MyTextView) view.findViewById(R.id.txt_fav_work_value);
        txtGym = (MyTextView) view.findViewById(R.id.txt_fav_sport_value);
        txtSchool = (MyTextView) view.findViewById(R.id.txt_fav_school_value);

        imgAdd = (ImageView) view.findViewById(R.id.img_plus);
        imgAdd.setOnClickListener(this);

        view.findViewById(R.id.img_edit_home).setOnClickListener(this);
        view.findViewById(R.id.img_edit_school).setOnClickListener(this);
        view.findViewById(R.id.img_edit_sport).setOnClickListener(this);
        view.findViewById(R.id.img_edit_work).setOnClickListener(this);

        view.findViewById(R.id.txt_fav_home).setOnClickListener(this);
        view.findViewById(R.id.txt_fav_school).setOnClickListener(this);
        view.findViewById(R.id.txt_fav_sport).setOnClickListener(this);
        view.findViewById(R.id.txt_fav_work).setOnClickListener(this);

        // Both the label and the value view of each fixed row are wired, so tapping either picks
        // the same favorite.
        txtHome.setOnClickListener(this);
        txtWork.setOnClickListener(this);
        txtGym.setOnClickListener(this);
        txtSchool.setOnClickListener(this);
        // Starts empty so addFavorite and the update methods work even before any favorites are
        // loaded.
        favorites = new ArrayList<Favorite>();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        init(view);
        String response = PreferencesManager.readStringFromSharedPreferences(getActivity(), "TAXI_SP_FAVORITES");
        // get from local
        if (response != null) {
            populateFavorites(Favorite.parseLocalFavorites(response));
        } else {
            // get from server
            new FavoritesTask().execute();
        }
    }

    public void populateLocalFavorites() {
        // Same local read as onViewCreated but with no server fallback; when nothing is stored,
        // the current rows are left as they are.
        String response = PreferencesManager.readStringFromSharedPreferences(getActivity(), "TAXI_SP_FAVORITES");
        if (response != null) {
            populateFavorites(Favorite.parseLocalFavorites(response));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setTitle(getString(R.string.title_favorits));
            ((MainActivity) getActivity()).showLeftIcon(R.drawable.retour);
            ((MainActivity) getActivity()).showRightIcon(R.drawable.add_header);
        }
    }

    /**
     * Checks only that a stored user exists, not network state; add and edit actions are ignored
     * without one.
     */
    private boolean isConnected() {
        User mUser = User.getStoredUser(getActivity());
        return (mUser != null);
    }

    @Override
    public void onClick(View v) {
        // Every fixed-row pick requires the favorite to be set and both coordinates to be
        // non-zero; for example, a home favorite with latitude 0 is ignored and the fragment stays
        // open.
        switch (v.getId()) {
            case R.id.img_plus:
                if (isConnected())
                    showAddFavoriteFragment();
                break;
            case R.id.txt_fav_home:
                if (favoriteHome != null && favoriteHome.getLatitude() != 0 && favoriteHome.getLongitude() != 0) {
                    ((MainActivity) getActivity()).notifing(favoriteHome.getPlace(), source);
                    removeFragment();
                }
                break;
            case R.id.txt_fav_home_value:
                if (favoriteHome != null && favoriteHome.getLatitude() != 0 && favoriteHome.getLongitude() != 0) {
                    ((MainActivity) getActivity()).notifing(favoriteHome.getPlace(), source);
                    removeFragment();
                }
                break;
            case R.id.img_edit_home:
                // The fixed rows open the editor with code 33 even when the favorite is still
                // null.
                if (isConnected())
                    showAddFavoriteFragmentForUpdate(favoriteHome, 33);
                break;
            case R.id.txt_fav_work:
                if (favoriteWork != null && favoriteWork.getLatitude() != 0 && favoriteWork.getLongitude() != 0) {
                    ((MainActivity) getActivity()).notifing(favoriteWork.getPlace(), source);
                    removeFragment();
                }
                break;
            case R.id.txt_fav_work_value:
                if (favoriteWork != null && favoriteWork.getLatitude() != 0 && favoriteWork.getLongitude() != 0) {
                    ((MainActivity) getActivity()).notifing(favoriteWork.getPlace(), source);
                    removeFragment();
                }
                break;
            case R.id.img_edit_work:
                if (isConnected())
                    showAddFavoriteFragmentForUpdate(favoriteWork, 33);
                break;
            case R.id.txt_fav_school:
                if (favoriteSchool != null && favoriteSchool.getLatitude() != 0 && favoriteSchool.getLongitude() != 0) {
                    ((MainActivity) getActivity()).notifing(favoriteSchool.getPlace(), source);
                    removeFragment();
                }

                break;
            case R.id.txt_fav_school_value:
                if (favoriteSchool != null && favoriteSchool.getLatitude() != 0 && favoriteSchool.getLongitude() != 0) {
                    ((MainActivity) getActivity()).notifing(favoriteSchool.getPlace(), source);
                    removeFragment();
                }

                break;
            case R.id.img_edit_school:
                if (isConnected())
                    showAddFavoriteFragmentForUpdate(favoriteSchool, 33);
                break;
            case R.id.txt_fav_sport:
                if (favoriteGym != null && favoriteGym.getLatitude() != 0 && favoriteGym.getLongitude() != 0) {
                    ((MainActivity) getActivity()).notifing(favoriteGym.getPlace(), source);
                    removeFragment();
                }

                break;
            case R.id.txt_fav_sport_value:
                if (favoriteGym != null && favoriteGym.getLatitude() != 0 && favoriteGym.getLongitude() != 0) {
                    ((MainActivity) getActivity()).notifing(favoriteGym.getPlace(), source);
                    removeFragment();
                }

                break;
            case R.id.img_edit_sport:
                if (isConnected())
                    showAddFavoriteFragmentForUpdate(favoriteGym, 33);
                break;
            default:
                break;
        }
    }

    /**
     * removeAllViews clears only custom rows; fixed rows and their fields are overwritten only for
     * types present in items, so a type missing from items keeps its earlier text and favorite.
     */
    private void populateFavorites(ArrayList<Favorite> items) {
        layoutFavorites.removeAllViews();
        imgAdd.setVisibility(View.VISIBLE);
        // Replaces the shared list, which becomes null if items is null; addFavorite and the
        // update methods then do nothing.
        favorites = items;
        if (favorites != null) {
            // Counts typed and custom items together: with 8 items the add button is hidden, with
            // 7 it stays visible.
            if (favorites.size() > 7)
                imgAdd.setVisibility(View.GONE);
            for (Favorite f : favorites) {
                if (f.getType() != null && f.getType().length() > 0) {
                    inflateStaticView(f);
                } else {
                    inflateView(f);
                }
            }
        }
    }

    /**
     * Redraws from the current list, for use after addFavorite, updateFavorite,
     * updateDefaultFavorite or other edits to the shared list.
     */
    public void populateFavorites() {
        layoutFavorites.removeAllViews();
        imgAdd.setVisibility(View.VISIBLE);
        if (favorites != null) {
            if (favorites.size() > 7)
                imgAdd.setVisibility(View.GONE);

            for (Favorite f : favorites) {
                if (f.getType() != null && f.getType().length() > 0) {
                    inflateStaticView(f);
                } else {
                    inflateView(f);
                }
            }
        }
    }

    /**
     * Only appends to the list; it does not redraw or save, and it does nothing while the list is
     * null.
     */
    public void addFavorite(Favorite favorite) {
        if (favorites != null) {
            favorites.add(favorite);
        }

    }

    /**
     * Finds the first item with the same id, removes it and appends the new one, so an updated
     * favorite moves to the end; with no match it is simply appended.
     */
    public void updateFavorite(Favorite favorite) {
        if (favorites != null) {
            int index = -1;
            for (int i = 0; i < favorites.size(); i++) {
                if (favorite.getId() == favorites.get(i).getId()) {
                    index = i;
                    break;
                }
            }
            if (index != -1)
                favorites.remove(index);
            favorites.add(favorite);
        }

    }

    /**
     * Matches on type among typed items only, so favorite.getType() must be non-null; a new
     * default of type "work" replaces the existing "work" item, or is appended if there is none.
     */
    public void updateDefaultFavorite(Favorite favorite) {
        if (favorites != null) {
            int index = -1;
            for (int i = 0; i < favorites.size(); i++) {
                if (favorites.get(i).getType() != null && favorites.get(i).getType().length() > 0) {
                    if (favorite.getType().equals(favorites.get(i).getType())) {
                        index = i;
                        break;
                    }
                }
            }
            if (index != -1)
                favorites.remove(index);
            favorites.add(favorite);
        }

    }

    /**
     * Types other than gym, home, school and work are neither shown nor kept in a field.
     */
    private void inflateStaticView(final Favorite mFavorite) {
        if (mFavorite.getType().equals("gym")) {
            txtGym.setText(mFavorite.getAdress());
            favoriteGym = mFavorite;
        } else if (mFavorite.getType().equals("home")) {
            txtHome.setText(mFavorite.getAdress());
            favoriteHome = mFavorite;
        } else if (mFavorite.getType().equals("school")) {
            txtSchool.setText(mFavorite.getAdress());
            favoriteSchool = mFavorite;
        } else if (mFavorite.getType().equals("work")) {
            txtWork.setText(mFavorite.getAdress());
            favoriteWork = mFavorite;
        }
    }

    /**
     * Each custom row picks on title or address tap, deletes through a confirmation dialog and
     * edits with code 22.
     */
    public void inflateView(final Favorite mFavorite) {
        final View mView = inflater.inflate(R.layout.view_favorites, null);
        MyTextView txtTitle = (MyTextView) mView.findViewById(R.id.txt_fav_key);
        MyTextView txtAdress = (MyTextView) mView.findViewById(R.id.txt_fav_value);
        txtTitle.setText(mFavorite.getName());
        txtAdress.setText(mFavorite.getAdress());
        Log.e("lat : " + mFavorite.getLatitude() + " / lng : " + mFavorite.getLongitude());
        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).notifing(mFavorite.getPlace(), source);
                removeFragment();
            }
        });

        txtAdress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).notifing(mFavorite.getPlace(), source);
                removeFragment();
            }
        });

        mView.findViewById(R.id.img_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteDialog(mFavorite, mView);
            }
        });

        mView.findViewById(R.id.img_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddFavoriteFragmentForUpdate(mFavorite, 22);
            }
        });

        // A full-width divider one pixel high with a fixed color, added right after its row so the
        // row and divider stay adjacent.
        View divider = new View(getActivity());
        divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        divider.setBackgroundColor(Color.parseColor("#e5e5e5"));

        layoutFavorites.addView(mView);
        layoutFavorites.addView(divider);
    }

    /**
     * Opens the editor with action 11 and no favorite argument.
     */
    private void showAddFavoriteFragment() {
        AddFavoriteFragment mFragment = new AddFavoriteFragment();
        Bundle mBundle = new Bundle();
        mBundle.putInt("action", 11);
        mFragment.setArguments(mBundle);
        FragmentsManager.switchContentAnim(getActivity(), mFragment, mFragment.getClass().toString(),
                R.id.container, false, true, true);
    }

    private void showAddFavoriteFragmentForUpdate(Favorite mFavorite, int action) {
        AddFavoriteFragment mFragment = new AddFavoriteFragment();
        Bundle mBundle = new Bundle();
        // Favorite must be Serializable to go into the Bundle; the editor receives it under
        // "favorite".
        mBundle.putSerializable("favorite", mFavorite);
        mBundle.putInt("action", action);
        mFragment.setArguments(mBundle);
        FragmentsManager.switchContentAnim(getActivity(), mFragment, mFragment.getClass().toString(),
                R.id.container, false, true, true);
    }

    private void showDeleteDialog(final Favorite favorite, final View mView) {
        // Closes any dialog still open so only one confirmation dialog exists at a time.
        if (mDialog != null && mDialog.isShowing())
            mDialog.dismiss();
        mDialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // The content is built in the dialog's own onCreate, which runs when show() is
                // first called.
                setContentView(R.layout.dialog_ask);
                ((MyTextView) findViewById(R.id.txt_message)).setText(getString(R.string.frag_fav_msg_delete, favorite.getName()));
                findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog is closed before the delete task starts, so the task's loader
                        // is not hidden behind it.
                        mDialog.dismiss();
                        new DeleteFavoriteTask(favorite, mView).execute();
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
        // Back or an outside tap just closes the dialog, and no delete is made.
        mDialog.setCancelable(true);
        mDialog.show();
    }

    private void removeFragment() {
        // Leaves through the activity's back handling, which pops this fragment if it was added to
        // the back stack.
        getActivity().onBackPressed();
    }

    private class FavoritesTask extends AsyncTask<Void, Void, ArrayList<Favorite>> {
        /**
         * A loader separate from other tasks, created and dismissed by this task alone.
         */
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            progress = Utils.getLoader(getActivity(), getString(R.string.frag_fav_msg_loading));
        }

        @Override
        protected ArrayList<Favorite> doInBackground(Void... params) {
            // With no stored user, null is returned and onPostExecute leaves the rows unchanged.
            User mUser = User.getStoredUser(getActivity());
            if (mUser != null)
                return Services.myFavorites(getActivity(), mUser);
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<Favorite> results) {
            // Dismissed before the isAdded check so the loader closes even after the fragment has
            // left.
            progress.dismiss();
            // The reply can arrive after the fragment has left; views and activity are touched only
            // while added.
            if (!isAdded())
                return;
            if (results != null)
                populateFavorites(results);
        }
    }

    private class DeleteFavoriteTask extends AsyncTask<Void, Void, Boolean> {
        ProgressDialog progress;
        View mView;
        Favorite favorite;

        public DeleteFavoriteTask(Favorite favorite, View mView) {
            this.mView = mView;
            this.favorite = favorite;
            // The loader is created in the constructor, so it appears as soon as the task is built
            // on the UI thread, before execute() is called.
            progress = Utils.getLoader(getActivity(), getString(R.string.frag_add_fav_msg_delete));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Without a stored user the task reports failure and shows the error toast.
            User mUser = User.getStoredUser(getActivity());
            if (mUser != null)
                return Services.deleteCustomFavorite(getActivity(), mUser, favorite);
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progress.dismiss();
            if (!isAdded())
                return;
            if (result) {
                // The favorite is removed from the list by equals, and its row and the divider
                // added after it are taken out of the layout.
                favorites.remove(favorite);
                // The divider is removed first while its index is still the row index plus one;
                // removing the row first would shift the divider down and remove the next row
                // instead.
                layoutFavorites.removeViewAt(layoutFavorites.indexOfChild(mView) + 1);
                layoutFavorites.removeView(mView);
                Utils.showToast(getActivity(), getString(R.string.msg_succes_global));
            } else {
                Utils.showToast(getActivity(), getString(R.string.msg_error_global));
            }

        }
    }

}
