/*
 * Hosts the taxi-booking screens. It swaps fragments into R.id.container, drives the left sliding
 * menu, and keeps the action bar in step with whichever fragment is on top. It also tracks the
 * device position through the fused location client. The drawable currently set as the left or
 * right action bar icon works as a mode marker: onLeftButtonClicked, onRightButtonClicked and
 * onBackPressed branch on it. Fragments are tagged with their class name, and setupProfil,
 * notifing, setupVariables and notifyFavorite find them again by that tag. State shared across
 * methods and with other classes includes the static main and placeStart, tripOptions, the last
 * known coordinates and waitingForInitialLocation.
 */
package ma.itaxi.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.slidingmenu.lib.SlidingMenu;

import java.util.Date;

import ma.itaxi.android.beans.Favorite;
import ma.itaxi.android.beans.Place;
import ma.itaxi.android.beans.Reservation;
import ma.itaxi.android.beans.TripOptions;
import ma.itaxi.android.beans.User;
import ma.itaxi.android.fragments.AddFavoriteFragment;
import ma.itaxi.android.fragments.CommentFragment;
import ma.itaxi.android.fragments.ConditionsFragment;
import ma.itaxi.android.fragments.ConfirmationFragment;
import ma.itaxi.android.fragments.EndFragment;
import ma.itaxi.android.fragments.FavoritesFragment;
import ma.itaxi.android.fragments.FromTerminalFragment;
import ma.itaxi.android.fragments.HistoryFragment;
import ma.itaxi.android.fragments.PickFavoritesFragment;
import ma.itaxi.android.fragments.ProfilFragment;
import ma.itaxi.android.fragments.ReservationsFragment;
import ma.itaxi.android.fragments.SearchFragment;
import ma.itaxi.android.fragments.StartFragment;
import ma.itaxi.android.fragments.ToTerminalFragment;
import ma.itaxi.android.fragments.TripOptionsFragment;
import ma.itaxi.android.push.Push;
import ma.itaxi.android.utils.FragmentsManager;
import ma.itaxi.android.utils.Log;
import ma.itaxi.android.utils.PreferencesManager;
import ma.itaxi.android.utils.Services;
import ma.itaxi.android.utils.Utils;
import ma.itaxi.android.views.ActionBarView;
import ma.itaxi.android.views.MenuItemView;
import ma.itaxi.android.views.MyTextView;

/**
 * One instance receives every callback here: action bar taps, menu item clicks, Google API
 * connection events and fused location updates.
 */
public class MainActivity extends FragmentActivity implements ActionBarView.OnBarClickListener, View.OnClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

	/**
	 * Created in initMenu; all menu entry fields are looked up through it, so they stay null until
	 * initMenu has run.
	 */
	protected SlidingMenu mSlidingMenu;

	private ActionBarView mActionBar;

	private MenuItemView menuToAero;
	private MenuItemView menuFromAero;
	private MenuItemView menuFavorites;
	private MenuItemView menuReservation;
	private MenuItemView menuHistory;
	private MenuItemView menuTaxi;
	private MenuItemView menuDisconnect;
	private MenuItemView menuCGU;
	private MenuItemView menuAccount;
	private MenuItemView menuSupport;

	private MyTextView txtConnexion;

	private MyTextView txtName;
	private MyTextView txtPhone;
	private ImageView imgProfil;

	/**
	 * A single slot shared by every dialog this activity shows; each show method dismisses the one
	 * currently showing first, so at most one of them is visible at a time.
	 */
	private Dialog mDialog;

	/**
	 * Set in onBackPressed to whatever fragment sits in the container after the back stack has
	 * been popped.
	 */
	private Fragment mContent;

	/**
	 * Static handle set first thing in onCreate; the Wi-Fi dialog, hideKeyboard calls and
	 * LookForAdress use it as their context.
	 */
	public static Activity main;

	/**
	 * The last fragment created by one of the show methods; init reads it to decide between
	 * setting up an existing StartFragment and showing a new one.
	 */
	private Fragment mainFragment;
	/**
	 * Keep the instances created by the latest showStartFragment and showEndFragment so
	 * onBackPressed can call refreshTripOptions on them after a pop.
	 */
	StartFragment startFragment;
	EndFragment endFragment;
	public static boolean mMapIsTouched = false;
	public Location location;
	public TripOptions tripOptions;
	/**
	 * Static and replaced wholesale: an empty Place in onCreate, then the reverse-geocoded result
	 * in LookForAdress.
	 */
	public static Place placeStart;

	/**
	 * A value of 0 in either coordinate is treated by getLatLng as "no position yet".
	 */
	private double latitude;
	private double longitude;
	/**
	 * True until a real fix arrives; set back to true when the location settings screen returns
	 * cancelled or no last location exists.
	 */
	public boolean waitingForInitialLocation = true;

	public LocationManager locationManager;
	// flag for GPS status
	private boolean isGPSEnabled = false;
	// flag for network status
	private boolean isNetworkEnabled = false;
	private boolean canGetLocation = false;

	// The minimum distance to change updates in meters
	private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 2; // 2 meters
	private static final long MIN_TIME_BW_UPDATES = 1000 * 60 * 1; // 1 minute

	/**
	 * Built in onCreate, connected in onStart and disconnected in onStop; getLatLng and
	 * onConnected read the last location through it.
	 */
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Rebuilt on every onConnected, so each reconnection registers a fresh update request.
	 */
	private LocationRequest mLocationRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be assigned before the Wi-Fi check below, because checkWifi and the dialog's button
		// handlers use it.
		main = this;
		tripOptions = new TripOptions();

		placeStart = new Place();

		// The Wi-Fi prompt appears only for a stored user, only while Wi-Fi is off, and only until
		// "DontShowMe" has been saved as true from that dialog.
		if (isConnected()) {
			if (!Utils.checkWifi(main) && !PreferencesManager.readBooleanFromSharedPreferences(main, "DontShowMe")) {
				showDialogWifi();
			}
		}

		// Only built here; the connection is opened in onStart, and location callbacks start after
		// onConnected.
		mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).build();

		setContentView(R.layout.activity_main);

		Push.start(this, getString(R.string.sender_id));

		// init shows the first screen into the content layout before initMenu attaches the sliding
		// menu to the activity.
		init();
		initMenu();

	}

	/**
	 * Binds the action bar and offline banner, then decides the first screen and the banner's
	 * initial visibility.
	 */
	private void init() {
		mActionBar = (ActionBarView) findViewById(R.id.actionBarView);
		txtConnexion = (MyTextView) findViewById(R.id.txt_connexion);

		mActionBar.setOnBarClickListener(this);

		// On a fresh creation mainFragment is still null, so the else branch runs and a new
		// StartFragment is shown.
		if (mainFragment != null && mainFragment instanceof StartFragment) {
			((StartFragment) mainFragment).setup();
		} else {
			showStartFragment();
		}

		// The banner shows while offline; later changes arrive through
		// ConnectivityBroadcastReceiver.
		txtConnexion.setVisibility(Utils.isOnline(this) ? View.GONE : View.VISIBLE);
	}

	/**
	 * Builds the left sliding menu, binds each entry with its label and normal and active icons,
	 * and wires click listeners to onClick.
	 */
	private void initMenu() {
		mSlidingMenu = new SlidingMenu(this);
		mSlidingMenu.setMode(SlidingMenu.LEFT);
		mSlidingMenu.setShadowWidth(15);
		mSlidingMenu.setBehindOffset(70);
		mSlidingMenu.setFadeDegree(0.35f);
		// TOUCHMODE_MARGIN limits the drag gesture that opens the menu to the screen edge, so the
		// map underneath still gets normal touches.
		mSlidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mSlidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		mSlidingMenu.setMenu(R.layout.menu);

		menuToAero = (MenuItemView) mSlidingMenu.findViewById(R.id.menu_to_aero);
		menuFromAero = (MenuItemView) mSlidingMenu.findViewById(R.id.menu_from_aero);
		menuFavorites = (MenuItemView) mSlidingMenu.findViewById(R.id.menu_favorites);
		menuReservation = (MenuItemView) mSlidingMenu.findViewById(R.id.menu_reservations);
		menuHistory = (MenuItemView) mSlidingMenu.findViewById(R.id.menu_history);
		menuTaxi = (MenuItemView) mSlidingMenu.findViewById(R.id.menu_taxi);
		menuDisconnect = (MenuItemView) mSlidingMenu.findViewById(R.id.menu_disconnect);
		menuCGU = (MenuItemView) mSlidingMenu.findViewById(R.id.menu_cgu);
		menuAccount = (MenuItemView) mSlidingMenu.findViewById(R.id.menu_account);
		menuSupport = (MenuItemView) mSlidingMenu.findViewById(R.id.menu_support);

		txtName = (MyTextView) mSlidingMenu.findViewById(R.id.txt_name);
		txtPhone = (MyTextView) mSlidingMenu.findViewById(R.id.txt_phone);
		imgProfil = (ImageView) mSlidingMenu.findViewById(R.id.img_profil);

		menuToAero.setup(getString(R.string.menu_to_terminal), R.drawable.vers_aeroport, R.drawable.vers_aeroport_active);
		menuFromAero.setup(getString(R.string.menu_from_terminal), R.drawable.depuis_aeroport, R.drawable.depuis_aeroport_active);
		// Both airport entries are set up but hidden, and no click listener is attached to them
		// here.
		menuToAero.setVisibility(View.GONE);
		menuFromAero.setVisibility(View.GONE);
		menuFavorites.setup(getString(R.string.menu_favorites), R.drawable.favoris, R.drawable.favoris_active);
		menuReservation.setup(getString(R.string.menu_reservations), R.drawable.icon_reservation_black, R.drawable.icon_reservation_white);
		menuHistory.setup(getString(R.string.menu_history), R.drawable.icon_reservation_black, R.drawable.icon_reservation_white);
		menuTaxi.setup(getString(R.string.menu_taxi), R.drawable.taxi, R.drawable.taxi_active);
		// Starts with the "connect" label; setupProfil relabels it on every resume depending on
		// whether a user is stored.
		menuDisconnect.setup(getString(R.string.menu_connect), R.drawable.quiter, R.drawable.quiter_active);
		menuCGU.setup(getString(R.string.menu_cgu), R.drawable.condition, R.drawable.condition_active);
		menuAccount.setup(getString(R.string.menu_account), R.drawable.compte, R.drawable.compte_active);
		menuSupport.setup(getString(R.string.menu_hotline), R.drawable.hotline_small, R.drawable.hotline_small);

		// The taxi entry starts highlighted because init has just shown StartFragment.
		menuTaxi.setSelection();

		menuFavorites.setOnClickListener(this);
		menuReservation.setOnClickListener(this);
		menuHistory.setOnClickListener(this);
		menuTaxi.setOnClickListener(this);
		menuDisconnect.setOnClickListener(this);
		menuCGU.setOnClickListener(this);
		menuAccount.setOnClickListener(this);
		menuSupport.setOnClickListener(this);
		imgProfil.setOnClickListener(this);

		// Shows "v" followed by the integer versionCode, for example versionCode 42 gives "v42";
		// if the package lookup fails, the label keeps its layout text.
		try {
			((TextView) mSlidingMenu.findViewById(R.id.txt_version)).setText("v" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// The "budget" flavor hides support, reservations and history, so their click branches
		// cannot be reached there.
		if (BuildConfig.FLAVOR.equals("budget")) {
			menuSupport.setVisibility(View.GONE);
			menuReservation.setVisibility(View.GONE);
			menuHistory.setVisibility(View.GONE);
		}
	}

	/**
	 * The profile is refreshed on each resume because logging in happens in RegistrationActivity.
	 * The receiver registered here is paired with the unregister in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setupProfil();
		LocalBroadcastManager.getInstance(this).registerReceiver(ConnectivityBroadcastReceiver, new IntentFilter("BROAD_CAST_CONNECTIVITY"));

		// The account entry is shown only while a user is stored; logoutTask also hides it
		// directly.
		menuAccount.setVisibility(User.getStoredUser(this) != null ? View.VISIBLE : View.GONE);
	}

	/**
	 * When the trip options say the add step is shown, the confirmation screen is reopened with an
	 * empty source and trip id 0.
	 */
	@Override
	public void onPostResume() {
		super.onPostResume();
		if (tripOptions.isAddShown()) {
			showConfirmationFragment("", 0);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(ConnectivityBroadcastReceiver);
	}

	/**
	 * Fills the menu header from the stored user as "First Last" plus phone and sets the connect
	 * or disconnect label. With no user, both fields are blanked. Any ProfilFragment already
	 * present also gets the current user, which may be null.
	 */
	public void setupProfil() {
		User mUser = User.getStoredUser(this);
		if (mUser != null) {
			txtName.setText(mUser.getFirstName() + " " + mUser.getLastName());
			txtPhone.setText(mUser.getPhone());
			menuDisconnect.setText(getString(R.string.menu_disconnect));
		} else {
			txtName.setText("");
			txtPhone.setText("");
			menuDisconnect.setText(getString(R.string.menu_connect));
		}

		// Looked up by class-name tag, matching the tag showProfilFragment passes to
		// switchContentAnim.
		ProfilFragment fragment = ((ProfilFragment) getSupportFragmentManager().findFragmentByTag(ProfilFragment.class.toString()));
		if (fragment != null) {
			fragment.setUser(User.getStoredUser(this));
		}
	}

	/**
	 * clearSelection runs first so only the tapped entry ends up highlighted. Most entries
	 * highlight at once and post a runnable that closes the menu and swaps the fragment 150 ms
	 * later. The profile image and conditions entries act immediately, disconnect depends on login
	 * state, and support only opens the call dialog without closing the menu.
	 */
	@Override
	public void onClick(View v) {
		clearSelection();
		switch (v.getId()) {
		// The profile picture toggles the menu and shows the profile at once, with no highlight
		// and no delay.
		case R.id.img_profil:
			mSlidingMenu.toggle();
			showProfilFragment();
			break;
		case R.id.menu_taxi:
			menuTaxi.setSelection();
			// The Handler is created on the UI thread, so the delayed runnable also runs there and
			// may touch views and fragments.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mSlidingMenu.toggle();
					showStartFragment();
				}
			}, 150);

			break;
		case R.id.menu_to_aero:
			menuToAero.setSelection();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mSlidingMenu.toggle();
					showToTerminalFragment();
				}
			}, 150);

			break;
		case R.id.menu_from_aero:
			menuFromAero.setSelection();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mSlidingMenu.toggle();
					showFromTerminalFragment();
				}
			}, 150);

			break;
		case R.id.menu_account:
			menuAccount.setSelection();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mSlidingMenu.toggle();
					showProfilFragment();
				}
			}, 150);

			break;
		case R.id.menu_favorites:
			menuFavorites.setSelection();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mSlidingMenu.toggle();
					showFavoritesFragment();
				}
			}, 150);
			break;
		case R.id.menu_reservations:
			menuReservation.setSelection();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mSlidingMenu.toggle();
					showReservationFragment();
				}
			}, 150);
			break;
		case R.id.menu_history:
			menuHistory.setSelection();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mSlidingMenu.toggle();
					showHistoryFragment();
				}
			}, 150);
			break;
		// Unlike the other entries, the fragment is swapped before the menu toggles and without
		// the 150 ms delay.
		case R.id.menu_cgu:
			menuCGU.setSelection();
			showConditionsFragment();
			mSlidingMenu.toggle();
			break;
		// A logged-in user gets a confirmation dialog and the menu stays open until they choose;
		// otherwise RegistrationActivity opens and the menu closes. No entry is highlighted in
		// either case.
		case R.id.menu_disconnect:
			if (isConnected()) {
				showLogoutDialog();
			} else {
				showConnexion();
				mSlidingMenu.toggle();
			}
			break;
		// Support leaves the current fragment and the menu state unchanged and only opens the call
		// dialog.
		case R.id.menu_support:
			menuSupport.setSelection();
			Utils.showDialogCall(this);
			break;
		}
	}

	public void showConnexion() {
		Intent mIntent = new Intent(this, RegistrationActivity.class);
		startActivity(mIntent);
	}

	/**
	 * Each show method creates a new fragment instance, records it in mainFragment and hands it to
	 * switchContentAnim tagged with its class name. Menu-level screens pass true as the first
	 * flag, while pushed screens such as End, Confirmation, PickFavorites and AddFavorite pass
	 * false.
	 */
	private void showToTerminalFragment() {
		ToTerminalFragment mFragment = new ToTerminalFragment();
		mainFragment = mFragment;
		FragmentsManager.switchContentAnim(MainActivity.this, mFragment, mFragment.getClass().toString(), R.id.container, true, true, false);
	}

	private void showFromTerminalFragment() {
		FromTerminalFragment mFragment = new FromTerminalFragment();
		mainFragment = mFragment;
		FragmentsManager.switchContentAnim(MainActivity.this, mFragment, mFragment.getClass().toString(), R.id.container, true, true, false);
	}

	public void showStartFragment() {
		startFragment = new StartFragment();
		mainFragment = startFragment;
		FragmentsManager.switchContentAnim(MainActivity.this, startFragment, startFragment.getClass().toString(), R.id.container, true, true, false);
	}

	public void showEndFragment() {
		endFragment = new EndFragment();
		mainFragment = endFragment;
		FragmentsManager.switchContentAnim(MainActivity.this, endFragment, endFragment.getClass().toString(), R.id.container, false, true, false);
	}

	/**
	 * The tag gets a "FRAGMENT_END" suffix, so a lookup by ConfirmationFragment's bare class name
	 * will not find it; it is also the only call here that passes true as the last flag. The
	 * fragment reads its "from" and "tripId" arguments.
	 */
	public void showConfirmationFragment(String from, int tripId) {
		ConfirmationFragment mFragment = new ConfirmationFragment();
		mainFragment = mFragment;
		Bundle mBundle = new Bundle();
		mBundle.putString("from", from);
		mBundle.putInt("tripId", tripId);
		mFragment.setArguments(mBundle);
		FragmentsManager.switchContentAnim(MainActivity.this, mFragment, mFragment.getClass().toString() + "FRAGMENT_END", R.id.container, false, true, true);
	}

	/**
	 * The source tells PickFavoritesFragment which screen should receive the chosen place.
	 * onRightButtonClicked passes "start", "end", "FRAGMENT_TO_TERMINAL" or
	 * "FRAGMENT_FROM_TERMINAL", the same strings that notifing matches.
	 */
	private void showPickFavoritesFragment(String source) {
		PickFavoritesFragment mFragment = new PickFavoritesFragment();
		mainFragment = mFragment;
		Bundle mBundle = new Bundle();
		mBundle.putString("source", source);
		mFragment.setArguments(mBundle);
		FragmentsManager.switchContentAnim(MainActivity.this, mFragment, mFragment.getClass().toString(), R.id.container, false, true, false);
	}

	private void showReservationFragment() {
		ReservationsFragment mFragment = new ReservationsFragment();
		mainFragment = mFragment;
		FragmentsManager.switchContentAnim(MainActivity.this, mFragment, mFragment.getClass().toString(), R.id.container, true, true, false);
	}

	private void showHistoryFragment() {
		HistoryFragment mFragment = new HistoryFragment();
		mainFragment = mFragment;
		FragmentsManager.switchContentAnim(MainActivity.this, mFragment, mFragment.getClass().toString(), R.id.container, true, true, false);
	}

	private void showFavoritesFragment() {
		FavoritesFragment mFragment = new FavoritesFragment();
		mainFragment = mFragment;
		FragmentsManager.switchContentAnim(MainActivity.this, mFragment, mFragment.getClass().toString(), R.id.container, true, true, false);
	}

	private void showConditionsFragment() {
		ConditionsFragment mFragment = new ConditionsFragment();
		mainFragment = mFragment;
		FragmentsManager.switchContentAnim(MainActivity.this, mFragment, mFragment.getClass().toString(), R.id.container, true, true, false);
	}

	private void showProfilFragment() {
		ProfilFragment mFragment = new ProfilFragment();
		mainFragment = mFragment;
		FragmentsManager.switchContentAnim(MainActivity.this, mFragment, mFragment.getClass().toString(), R.id.container, true, true, false);
	}

	private void showAssistanceFragment() {
		ProfilFragment mFragment = new ProfilFragment();
		mainFragment = mFragment;
		FragmentsManager.switchContentAnim(MainActivity.this, mFragment, mFragment.getClass().toString(), R.id.container, true, true, false);
	}

	/**
	 * Opens the add-favorite form with an "action" argument of 11, which AddFavoriteFragment
	 * reads; it is reached from the add_header right icon.
	 */
	public void showAddFavoriteFragment() {
		AddFavoriteFragment mFragment = new AddFavoriteFragment();
		mainFragment = mFragment;
		Bundle mBundle = new Bundle();
		mBundle.putInt("action", 11);
		mFragment.setArguments(mBundle);
		FragmentsManager.switchContentAnim(MainActivity.this, mFragment, mFragment.getClass().toString(), R.id.container, false, true, false);
	}



	public void setTitle(String title) {
		this.mActionBar.setTitle(title);
	}

	/**
	 * True sets the favori icon, which onRightButtonClicked maps to picking a favorite for the
	 * "start" screen.
	 */
	public void showRightIcon(boolean flag) {
		if (flag) {
			this.mActionBar.setRightIcon(R.drawable.favori);
		} else {
			this.mActionBar.hideRightIcon();
		}
	}

	/**
	 * An id of 0 hides the icon instead of setting it; any other value must be a drawable id,
	 * since the click handlers compare against drawables.
	 */
	public void showLeftIcon(int id) {
		if (id != 0) {
			this.mActionBar.setLeftIcon(id);
		} else {
			this.mActionBar.hideLeftIcon();
		}
	}

	public void showRightIcon(int id) {
		if (id != 0) {
			this.mActionBar.setRightIcon(id);
		} else {
			this.mActionBar.hideRightIcon();
		}
	}

	/**
	 * The current left drawable decides the action: retour_ asks an open CommentFragment to close
	 * its fragments, retour behaves like the back key, menu hides the keyboard and opens the menu,
	 * and any other icon hides the keyboard and toggles the menu.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onLeftButtonClicked(View v) {

		if (mActionBar.getLeftIcon() == R.drawable.retour_) {
			Log.e("here");

			CommentFragment fragment = ((CommentFragment) getSupportFragmentManager().findFragmentByTag(CommentFragment.class.toString()));
			if (fragment != null) {
				fragment.closeFragments();
			}
		} else if (mActionBar.getLeftIcon() == R.drawable.retour) {
			onBackPressed();
		} else if (mActionBar.getLeftIcon() == R.drawable.menu) {
			Utils.hideKeyboard(main);
			// showMenu only opens, so repeated taps while the menu is open leave it open, unlike
			// the toggle in the fallback branch.
			mSlidingMenu.showMenu();
		} else {
			Utils.hideKeyboard(main);
			mSlidingMenu.toggle();
		}
	}

	/**
	 * The four favori variants differ only in which screen receives the picked place, add_header
	 * opens the add form, and any other right icon does nothing.
	 */
	@Override
	public void onRightButtonClicked(View v) {
		if (mActionBar.getRightIcon() == R.drawable.favori) {
			showPickFavoritesFragment("start");
		} else if (mActionBar.getRightIcon() == R.drawable.favori_) {
			showPickFavoritesFragment("end");
		} else if (mActionBar.getRightIcon() == R.drawable.favori__) {
			showPickFavoritesFragment("FRAGMENT_TO_TERMINAL");
		} else if (mActionBar.getRightIcon() == R.drawable.favori___) {
			showPickFavoritesFragment("FRAGMENT_FROM_TERMINAL");
		} else if (mActionBar.getRightIcon() == R.drawable.add_header) {
			showAddFavoriteFragment();
		}
	}

	/**
	 * Unhighlights all ten menu entries, including the hidden airport ones.
	 */
	private void clearSelection() {
		menuToAero.clearSelection();
		menuFromAero.clearSelection();
		menuFavorites.clearSelection();
		menuReservation.clearSelection();
		menuHistory.clearSelection();
		menuTaxi.clearSelection();
		menuDisconnect.clearSelection();
		menuCGU.clearSelection();
		menuAccount.clearSelection();
		menuSupport.clearSelection();
	}

	/**
	 * Pushes passenger count, coupon and map type back into the trip screens. Source "end" updates
	 * StartFragment only, "confirm" updates both StartFragment and EndFragment, and any other
	 * source changes nothing. Screens not currently attached are skipped.
	 */
	public void setupVariables(int passengers, int mapType, String coupon, String source) {

		if (source.equals("end")) {
			StartFragment fragment = ((StartFragment) getSupportFragmentManager().findFragmentByTag(StartFragment.class.toString()));
			if (fragment != null) {
				fragment.setVariables(passengers, coupon, mapType);
			}

		} else if (source.equals("confirm")) {
			StartFragment fragment = ((StartFragment) getSupportFragmentManager().findFragmentByTag(StartFragment.class.toString()));
			if (fragment != null) {
				fragment.setVariables(passengers, coupon, mapType);
			}
			EndFragment efragment = ((EndFragment) getSupportFragmentManager().findFragmentByTag(EndFragment.class.toString()));
			if (efragment != null) {
				efragment.setVariables(passengers, coupon, mapType);
			}

		}
	}

	/**
	 * Source "to" updates ToTerminalFragment and "from" updates FromTerminalFragment with
	 * passengers, bag counts and date; other values change nothing.
	 */
	public void setupTerminalVariables(int passengers, int bags, int smallBags, Date date, String source) {

		if (source.equals("to")) {
			ToTerminalFragment fragment = ((ToTerminalFragment) getSupportFragmentManager().findFragmentByTag(ToTerminalFragment.class.toString()));
			if (fragment != null) {
				fragment.setVariables(passengers, bags, smallBags, date);
			}

		}

		if (source.equals("from")) {
			FromTerminalFragment fragment = ((FromTerminalFragment) getSupportFragmentManager().findFragmentByTag(FromTerminalFragment.class.toString()));
			if (fragment != null) {
				fragment.setVariables(passengers, bags, smallBags, date);
			}
		}

	}

	/**
	 * Routes a picked place to the screen named by source and restores that screen's title. If
	 * that screen is not attached, neither the place nor the title is applied.
	 */
	public void notifing(Place mPlace, String source) {
		Log.e("source : " + source);
		

		// Read from a static field of TripOptionsFragment; it must be non-null here, because
		// refreshValues is called on it after every branch, including unmatched sources.
		TripOptionsFragment tripOptionsFragment = (TripOptionsFragment) TripOptionsFragment.fragmentOptions;

		if (source.equals("start")) {
			StartFragment fragment = ((StartFragment) getSupportFragmentManager().findFragmentByTag(StartFragment.class.toString()));
			if (fragment != null) {
				fragment.setPlace(mPlace);
				this.setTitle(getString(R.string.title_start));
			}

		} else if (source.equals("end")) {
			EndFragment fragment = ((EndFragment) getSupportFragmentManager().findFragmentByTag(EndFragment.class.toString()));
			if (fragment != null) {
				fragment.setPlace(mPlace);
				this.setTitle(getString(R.string.title_end));
			}
		} else if (source.equals("favorit")) {
			AddFavoriteFragment fragment = ((AddFavoriteFragment) getSupportFragmentManager().findFragmentByTag(AddFavoriteFragment.class.toString()));
			if (fragment != null) {
				fragment.setPlace(mPlace);
				this.setTitle(getString(R.string.title_favorits));
			}
		} else if (source.equals("FRAGMENT_TO_TERMINAL")) {
			ToTerminalFragment fragment = ((ToTerminalFragment) getSupportFragmentManager().findFragmentByTag(ToTerminalFragment.class.toString()));
			if (fragment != null) {
				fragment.setPlace(mPlace);
				this.setTitle(getString(R.string.title_to_terminal));
			}
		} else if (source.equals("FRAGMENT_FROM_TERMINAL")) {
			FromTerminalFragment fragment = ((FromTerminalFragment) getSupportFragmentManager().findFragmentByTag(FromTerminalFragment.class.toString()));
			if (fragment != null) {
				fragment.setPlace(mPlace);
				this.setTitle(getString(R.string.title_from_terminal));
			}
		}

		tripOptionsFragment.refreshValues();
	}

	/**
	 * The action and favorite arguments are not read; both favorite lists, if attached, simply
	 * reload through populateLocalFavorites.
	 */
	public void notifyFavorite(int action, Favorite mFavorite) {
		// notify favorite fragment
		FavoritesFragment fragment = (FavoritesFragment) getSupportFragmentManager().findFragmentByTag(FavoritesFragment.class.toString());
		if (fragment != null) {
			fragment.populateLocalFavorites();
		}

		PickFavoritesFragment fragment2 = (PickFavoritesFragment) getSupportFragmentManager().findFragmentByTag(PickFavoritesFragment.class.toString());
		if (fragment2 != null) {
			fragment2.populateLocalFavorites();
		}

	}

	/**
	 * "Connected" here means a user is stored locally, not that the network is up.
	 */
	private boolean isConnected() {
		return User.getStoredUser(this) != null;
	}

	/**
	 * Builds a reservation from the given id and the trip's start, end and passenger count, stores
	 * it, passes it to the search screen, and finishes this activity so back does not return to
	 * booking.
	 */
	public void startPending(int id, TripOptions tripOptions) {
		Intent mIntent = new Intent(this, SearchingForTaxiActivity.class);
		Reservation reservation = Reservation.generateReservation(id, tripOptions.getStart(), tripOptions.getEnd(), tripOptions.getPassengers());
		Reservation.storeReservation(this, reservation);
		mIntent.putExtra("reservation", reservation);
		startActivity(mIntent);
		finish();

	}

	/**
	 * With the retour_ icon, the platform (non-support) fragment back stack is first emptied. If
	 * StartFragment is on top, back closes an open menu or else asks whether to leave. Otherwise,
	 * a live RateTripActivity is finished instead of popping anything. Only when none of these
	 * applies does the normal back run, after which the action bar is rebuilt for the new top
	 * fragment.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onBackPressed() {
		if (mActionBar.getLeftIcon() == R.drawable.retour_) {
			getFragmentManager().popBackStack(null, android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		Fragment Lastfragment = getSupportFragmentManager().findFragmentById(R.id.container);
		if (Lastfragment != null && Lastfragment instanceof StartFragment) {
			if (mSlidingMenu.isMenuShowing()) {
				mSlidingMenu.toggle();
			} else {
				showLeaveApp();
			}
		} else {

			// Read from a static field on RateTripActivity; isFinishing keeps an already-closing
			// instance from swallowing this back press.
			RateTripActivity markActivity = (RateTripActivity) RateTripActivity.markActivity;

			if (markActivity != null && !markActivity.isFinishing()) {
				markActivity.finish();
			} else {
				super.onBackPressed();

				// The action bar belongs to the activity and a pop does not reset it, so each
				// branch sets the title and icons that match the fragment now on top. Fragment
				// types not listed keep the previous bar.
				mContent = getSupportFragmentManager().findFragmentById(R.id.container);
				if (mContent != null) {
					if (mContent instanceof StartFragment) {
						this.showLeftIcon(R.drawable.menu);
						this.setTitle(getString(R.string.title_start));
						this.showRightIcon(R.drawable.favori);
						// Uses the instance from the latest showStartFragment; a StartFragment
						// restored by the pop is that same instance only when it was created
						// through that method.
						startFragment.refreshTripOptions();

						clearSelection();
						menuTaxi.setSelection();

					}

					else if (mContent instanceof EndFragment) {

						this.setTitle(getString(R.string.title_end));
						this.showRightIcon(R.drawable.favori_);
						this.showLeftIcon(R.drawable.retour);

						endFragment.refreshTripOptions();

					} else if (mContent instanceof SearchFragment) {

						this.showLeftIcon(R.drawable.retour);
						this.setTitle(getString(R.string.title_search));
						this.showRightIcon(0);

					} else if (mContent instanceof ConfirmationFragment) {
						this.showLeftIcon(R.drawable.retour);
						this.setTitle(getString(R.string.title_confirmation));
						this.showRightIcon(0);
					} else if (mContent instanceof FavoritesFragment) {
						this.showLeftIcon(R.drawable.menu);
						this.setTitle(getString(R.string.title_favorits));
						this.showRightIcon(R.drawable.add_header);
					} else if (mContent instanceof AddFavoriteFragment) {
						this.setTitle(getString(R.string.title_favorits));
						this.showLeftIcon(R.drawable.retour);
						this.showRightIcon(0);
					} else if (mContent instanceof PickFavoritesFragment) {
						this.showLeftIcon(R.drawable.retour);
						this.setTitle(getString(R.string.title_favorits));
						this.showRightIcon(R.drawable.add_header);
					} else if (mContent instanceof ToTerminalFragment) {
						this.setTitle(getString(R.string.title_to_terminal));
						this.showRightIcon(R.drawable.favori__);
						this.showLeftIcon(R.drawable.menu);
					} else if (mContent instanceof FromTerminalFragment) {
						this.setTitle(getString(R.string.title_from_terminal));
						this.showRightIcon(R.drawable.favori___);
						this.showLeftIcon(R.drawable.menu);
					}
				}
			}
		}

	}

	/**
	 * A coordinate of exactly 0 counts as unknown and triggers a lookup of the last fused
	 * location. If there is none, a fixed default for the flavor is stored and
	 * waitingForInitialLocation is set. Because the default is non-zero, later calls return it
	 * without retrying until onConnected or onLocationChanged overwrite it. For example, on a
	 * fresh start in the budget flavor with no last location, the result is (46.2050241,
	 * 6.1090692).
	 */
	public LatLng getLatLng() {

		if (latitude == 0 || longitude == 0) {
			Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
			if (lastLocation != null) {

				this.waitingForInitialLocation = false;
				latitude = lastLocation.getLatitude();
				longitude = lastLocation.getLongitude();
			} else {
				this.waitingForInitialLocation = true;

				if (BuildConfig.FLAVOR.equals("budget")) {
					latitude = 46.2050241;
					longitude = 6.1090692;
				} else {
					latitude = 33.586609; // casablanca
					longitude = -7.632392;
				}
			}
		}

		return new LatLng(latitude, longitude);

	}

	@Override
	protected void onStart() {
		super.onStart();
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		mGoogleApiClient.disconnect();
		super.onStop();
	}

	/**
	 * Asks for high-accuracy updates with a 100 ms interval delivered to onLocationChanged, then
	 * seeds the coordinates from the last known location if one exists.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		mLocationRequest = LocationRequest.create();
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		mLocationRequest.setInterval(100);
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
		Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (lastLocation != null) {
			this.waitingForInitialLocation = false;
			latitude = lastLocation.getLatitude();
			longitude = lastLocation.getLongitude();
		} else {
			this.waitingForInitialLocation = true;
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {}

	/**
	 * Each update replaces the stored coordinates and ends the wait for an initial fix; getLatLng
	 * then returns them directly.
	 */
	@Override
	public void onLocationChanged(Location location) {
		this.waitingForInitialLocation = false;
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		
	}

	/**
	 * Shows a message dialog with one OK button in the given context, replacing any dialog this
	 * activity is currently showing.
	 */
	public void showDialog(Context context, final String text) {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_logo);
				((MyTextView) findViewById(R.id.txt_message)).setText(text);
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
	 * "Yes" switches Wi-Fi on through Utils; "don't show" saves the "DontShowMe" flag that
	 * onCreate checks before showing this dialog again.
	 */
	private void showDialogWifi() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_wifi);
				((MyTextView) findViewById(R.id.txt_message)).setText(getString(R.string.frag_profil_wifi));
				findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.turnWifiEnable(main);
						mDialog.dismiss();
					}
				});

				findViewById(R.id.btn_dont_show).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						PreferencesManager.saveBooleanToSharedPreferences(main, "DontShowMe", true);
						mDialog.dismiss();
					}
				});
			}
		};

		mDialog.setCancelable(true);
		mDialog.show();
	}

	/**
	 * "Yes" closes the dialog and the menu and then starts logoutTask; "no" only closes the
	 * dialog.
	 */
	private void showLogoutDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_ask);
				((MyTextView) findViewById(R.id.txt_message)).setText(getString(R.string.frag_profil_diconnect));
				findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						mSlidingMenu.toggle();
						logoutTask();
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
	 * Reverse-geocodes a position on a background thread through Services.getAdress. A non-null
	 * result becomes placeStart and the trip's start, while a null result leaves both unchanged.
	 */
	private class LookForAdress extends AsyncTask<Void, Void, Place> {

		LatLng loc;

		public LookForAdress(LatLng loc) {
			this.loc = loc;
		}

		@Override
		protected Place doInBackground(Void... params) {
			return Services.getAdress(main, loc.latitude, loc.longitude);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Place result) {

			if (result != null) {

				placeStart = result;

				placeStart.setTitle(result.getTitle());
				placeStart.setAddress(result.getAddress());
				placeStart.setLatitude(result.getLatitude());
				placeStart.setLongitude(result.getLongitude());
				placeStart.setId(result.getId());

				getTripOptions().setStart(placeStart);

			}

		}
	}

	/**
	 * Returns the shared trip options that fragments read and modify; setTripOptions replaces the
	 * whole object.
	 */
	public TripOptions getTripOptions() {
		return tripOptions;
	}

	public void setTripOptions(TripOptions tripOptions) {
		this.tripOptions = tripOptions;
	}

	/**
	 * "Yes" opens the system location settings with request code 0, which onActivityResult checks
	 * when the user comes back.
	 */
	public void showGPSDialog() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_gps);
				findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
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
	 * "Yes" finishes the activity; "no" shows a new StartFragment before closing the dialog.
	 */
	public void showLeaveApp() {
		if (mDialog != null && mDialog.isShowing()) {
			mDialog.dismiss();
		}
		mDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
			@Override
			protected void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				setContentView(R.layout.dialog_leave);
				findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mDialog.dismiss();
						finish();
					}
				});

				findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showStartFragment();
						mDialog.dismiss();
					}
				});
			}
		};

		mDialog.setCancelable(true);
		mDialog.show();
	}

	/**
	 * Only request code 0, which comes from the GPS settings dialog, is handled. A cancelled
	 * return marks the position as still awaited.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0 && resultCode == RESULT_CANCELED) {
			this.waitingForInitialLocation = true;
		}
	}

	/**
	 * Expects broadcasts to carry a boolean "connectivity" extra; an intent with no extras throws
	 * at getExtras().getBoolean. The offline banner hides when the value is true and shows
	 * otherwise.
	 */
	private BroadcastReceiver ConnectivityBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isConnected = intent.getExtras().getBoolean("connectivity");
			txtConnexion.setVisibility(isConnected ? View.GONE : View.VISIBLE);
		}
	};
	
	/**
	 * Gives the anonymous AsyncTask in logoutTask a handle on this activity as an Activity.
	 */
	private Activity getThis() {
		return this;
	}

	/**
	 * Shows a loader on the UI thread, calls the logout service in the background, then clears
	 * local state whatever the boolean result is. The stored user and reservation are cleared, the
	 * profile header is blanked, RegistrationActivity opens and this activity finishes. The thread
	 * pool executor lets this task run alongside other AsyncTasks instead of queuing behind them.
	 */
	private void logoutTask() {
		new AsyncTask<Void, Void, Boolean>() {

			ProgressDialog progress;

			@Override
			protected void onPreExecute() {
				progress = Utils.getLoader(getThis(), getString(R.string.dialog_msg_logout));
			}

			@Override
			protected Boolean doInBackground(Void... param) {
				return Services.logout(getThis(), User.getStoredUser(getThis()));
			}

			@Override
			protected void onPostExecute(Boolean result) {
				progress.dismiss();
				menuDisconnect.setSelection();
				menuTaxi.setSelection();
				menuAccount.setVisibility(View.GONE);
				// The stored user is cleared before setupProfil runs, so the header ends up empty
				// and the menu label reads "connect".
				User.clear(getThis());
				Reservation.clearStoredReservation(getThis());
				setupProfil();
				Intent mIntent = new Intent(getThis(), RegistrationActivity.class);
				startActivity(mIntent);
				finish();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
