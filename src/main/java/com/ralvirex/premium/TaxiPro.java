/*
 * Runs the app's main screen: a Google map with a centre crosshair for choosing pickup and dropoff
 * addresses, a slide-up footer that hosts address, quick-pick and booking-detail fragments, a
 * navigation drawer, and the dialog fragments of the booking, login and credit-card flows. A
 * static instance and a main-looper Handler let static entry points such as handleLogin,
 * handleBookingEvent and handleTrackingEvent act on the activity and post work to the main thread.
 * The AppState value decides what the map does. In DEFAULT, a camera change triggers a debounced
 * reverse-geocode lookup and a taxi marker request, or shows coverage circles when zoomed out; in
 * TRACKING and BOOKING_DETAILS the map shows one booking's pins, route and car. Server calls go
 * through TaxiProApp.getCommunicator().makeRequest with Action callbacks, and the booking flow
 * runs setPickup/setDropoff, BookingFragment, onBookingContinue, searchOffers and onBookNow,
 * ending in card verification or showBookingComplete.
 */
package com.ralvirex.premium;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.ralvirex.premium.entities.POIMarker;
import com.ralvirex.premium.fragment.AddCreditCardFragment;
import com.ralvirex.premium.fragment.AddressFragment;
import com.ralvirex.premium.fragment.AuthorisationFragment;
import com.ralvirex.premium.fragment.BookingConfirmationFragment;
import com.ralvirex.premium.fragment.BookingDetailFragment;
import com.ralvirex.premium.fragment.BookingFragment;
import com.ralvirex.premium.fragment.CardVerificationFragment;
import com.ralvirex.premium.fragment.CreditCardFragment;
import com.ralvirex.premium.fragment.FavouritesFragment;
import com.ralvirex.premium.fragment.Level1POIFragment;
import com.ralvirex.premium.fragment.Level2POIFragment;
import com.ralvirex.premium.fragment.Level3POIFragment;
import com.ralvirex.premium.fragment.LoginFragment;
import com.ralvirex.premium.fragment.MyBookingsFragment;
import com.ralvirex.premium.fragment.MyProfileFragment;
import com.ralvirex.premium.fragment.NavigationFragment;
import com.ralvirex.premium.fragment.NearbyPlacesFragment;
import com.ralvirex.premium.fragment.PreviousBookingsFragment;
import com.ralvirex.premium.fragment.QuickPickFragment;
import com.ralvirex.premium.fragment.RateFragment;
import com.ralvirex.premium.fragment.RefineAddressFragment;
import com.ralvirex.premium.fragment.RegisterFragment;
import com.ralvirex.premium.fragment.RegisterInfoFragment;
import com.ralvirex.premium.fragment.SearchLocationFragment;
import com.ralvirex.premium.fragment.SelectPOIFragment;
import com.ralvirex.premium.taxipro.model.DAL;
import com.ralvirex.premium.taxipro.model.Extensions;
import com.ralvirex.premium.taxipro.model.ReverseGeocoderBase;
import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.entities.Address;
import com.ralvirex.premium.taxipro.model.entities.AutoLogin;
import com.ralvirex.premium.taxipro.model.entities.Booking;
import com.ralvirex.premium.taxipro.model.entities.Booking.PaymentType;
import com.ralvirex.premium.taxipro.model.entities.BookingDescription;
import com.ralvirex.premium.taxipro.model.entities.BookingDescription.BookingStatus;
import com.ralvirex.premium.taxipro.model.entities.BookingEvent;
import com.ralvirex.premium.taxipro.model.entities.BookingOffer;
import com.ralvirex.premium.taxipro.model.entities.BookingRoute;
import com.ralvirex.premium.taxipro.model.entities.CarDetails;
import com.ralvirex.premium.taxipro.model.entities.CarLocation;
import com.ralvirex.premium.taxipro.model.entities.CreditCard;
import com.ralvirex.premium.taxipro.model.entities.MapPoint;
import com.ralvirex.premium.taxipro.model.entities.PointOfInterest;
import com.ralvirex.premium.taxipro.model.entities.VendorCoverage;
import com.ralvirex.premium.taxipro.model.requests.AddCreditCardRequest;
import com.ralvirex.premium.taxipro.model.requests.CabXVendorCoverageRequest;
import com.ralvirex.premium.taxipro.model.requests.CancelBookingRequest;
import com.ralvirex.premium.taxipro.model.requests.CarDetailsRequest;
import com.ralvirex.premium.taxipro.model.requests.ConfirmOfferRequest;
import com.ralvirex.premium.taxipro.model.requests.DefaultCreditCardRequest;
import com.ralvirex.premium.taxipro.model.requests.MapMarkersRequest;
import com.ralvirex.premium.taxipro.model.requests.NearestAddressRequest;
import com.ralvirex.premium.taxipro.model.requests.RouteRequest;
import com.ralvirex.premium.taxipro.model.requests.SearchBestOfferRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.CabXVendorCoverageResponse;
import com.ralvirex.premium.taxipro.model.respsonses.CarDetailsResponse;
import com.ralvirex.premium.taxipro.model.respsonses.ConfirmOfferResponse;
import com.ralvirex.premium.taxipro.model.respsonses.DefaultCreditCardResponse;
import com.ralvirex.premium.taxipro.model.respsonses.MapMarkersResponse;
import com.ralvirex.premium.taxipro.model.respsonses.NearestAddressResponse;
import com.ralvirex.premium.taxipro.model.respsonses.RouteResponse;
import com.ralvirex.premium.taxipro.model.respsonses.SearchBestOfferResponse;
import com.ralvirex.premium.view.MyBookingsAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.CancelableCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * The activity implements the map, fragment, dialog and location listener interfaces itself, so
 * every fragment and map callback lands in one of the methods below, and they all share this
 * object's fields.
 */
public class TaxiPro extends ActionBarActivity implements GoogleMap.InfoWindowAdapter, GoogleMap.OnCameraChangeListener,
		View.OnClickListener, NavigationFragment.NavigationItemSelected, RefineAddressFragment.AddressSelectedListener,
		BookingFragment.BookingActionListener, QuickPickFragment.QuickPickActionHandler,
		FragmentManager.OnBackStackChangedListener, GoogleMap.OnMarkerClickListener,
		MyBookingsAdapter.BookingActionListener, CreditCardFragment.AddCreditCardListener,
		AddCreditCardFragment.OnSaveCreditCardListener, Events.DialogListener, Events.CustomDialogButtonClickHandler,
		GoogleMap.OnInfoWindowClickListener, GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener, LocationListener,
		CardVerificationFragment.CardVerificationListener {
	/**
	 * DEFAULT is address selection and booking creation. TRACKING follows one booking's car with
	 * live updates. BOOKING_DETAILS shows one booking's pins, route and car details without
	 * starting car tracking.
	 */
	enum AppState {
		DEFAULT, TRACKING, BOOKING_DETAILS
	}

	/**
	 * Tag under which init adds the SupportMapFragment; onResume looks the fragment up by this
	 * tag, because the commit in init has not run yet when onCreate returns.
	 */
	private static final String MAP_FRAGMENT = "TAXI_PRO_MAP_FRAGMENT";
	/**
	 * Zoom threshold: below it the coverage circles show and taxi markers are cleared; at or above
	 * it address lookups and taxi requests run. For example, zoom 9.0 shows coverage, while zoom
	 * 14 looks up the address under the crosshair.
	 */
	private static final float CABX_ZOOM_LEVEL = 9.2f;
	/**
	 * Static, so the value outlives one activity object in the same process; onResume reads it to
	 * resume tracking after the activity is recreated.
	 */
	private static AppState appState = AppState.DEFAULT;
	/**
	 * Set by the constructor to the newest activity object; the static helpers use it as their
	 * Context and to reach instance methods.
	 */
	private static TaxiPro instance = null;
	/**
	 * Marker of the tracked car. clearTaxis keeps it while in TRACKING, and setDispatchMarker
	 * creates it on first use and moves it afterwards.
	 */
	private static Marker dispatch = null;
	/**
	 * Result of checkGooglePlayServices; onCreate and onResume skip all map setup while it is
	 * false.
	 */
	private static boolean googlePlayServices = false;
	/**
	 * Device position from the last centreOnMe fix. Used as the "other" location for the POI
	 * dialog in pickup mode; null until a fix has been read.
	 */
	private static LatLng lastKnownLocation = null;
	/**
	 * The booking, car and route shown in TRACKING or BOOKING_DETAILS. The car and route arrive
	 * later through asynchronous responses, so each may be null while the booking is set.
	 */
	private static BookingDescription viewedBooking = null;
	private static CarDetails viewedCar = null;
	private static BookingRoute viewedRoute = null;
	/**
	 * Created lazily on the main looper by safeAction, so every posted Runnable runs on the UI
	 * thread whatever thread posted it.
	 */
	private static Handler safeHandler = null;
	/**
	 * Only the RefineAddressFragment opened by showEditView is recorded here, so the next
	 * showEditView can remove it before replacing the popup content.
	 */
	private Fragment currentPopupView = null;
	private Address selectedAddr;
	private Booking booking;
	private NavigationFragment navigationMenu;
	/**
	 * Map objects are kept in lists so they can be removed later: pois holds markers from a POI
	 * list, taxis the nearby-taxi markers, cabx the coverage circles, and bookingRoute the route
	 * polylines. The first three are created in init; bookingRoute is created in showRouteDetails.
	 */
	private List<POIMarker> pois = null;
	private List<POIMarker> taxis = null;
	private List<Circle> cabx = null;
	private List<Polyline> bookingRoute = null;
	private String version;
	private GoogleMap map;
	private LocationClient locationClient = null;
	private LocationRequest locationRequest = null;
	/**
	 * Pending request to move the camera to the device position. It is set before a connect so
	 * onConnected can retry, it is consumed by onLocationChanged, and a user drag cancels it
	 * through invokeLocationInfo(true).
	 */
	private boolean centreOnMe = false;
	/**
	 * Set after a camera animation from setLocation finishes, so the camera change that follows
	 * does not count as a user drag and does not cancel a pending centreOnMe.
	 */
	private boolean ignoreNextUpdate = false;
	private Marker pickupMarker = null;
	private Marker dropoffMarker = null;
	/**
	 * When false, the next camera change skips the reverse-geocode lookup, because the address was
	 * already chosen or the footer is animating. onCameraChange turns it back to true after one
	 * skipped change, and collapsing the footer also restores it.
	 */
	private boolean loadAddressOnFinish = true;
	/**
	 * True while the collapse animation runs. It blocks a second collapse from starting and makes
	 * isFooterVisible report false, so a back press during the animation does not collapse again.
	 */
	private boolean isCollapsing = false;
	private MenuItem mnuPickup;
	private MenuItem mnuDropOff;
	private DrawerLayout mDrawer;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Selected tab of the details footer: -1 none, 0 pickup, 1 dropoff, 2 details. The tab
	 * handlers do nothing when their tab is already selected.
	 */
	private int currentDetailsTab = -1;
	/**
	 * Switches onCreateNavigationMenu between the normal drawer menu and the contact ("about")
	 * menu.
	 */
	private boolean showAbout = false;
	/**
	 * Callback of the coverage request. It adds one hidden circle per vendor area, and
	 * onCameraChange later makes the circles visible through showCabXCoverage when the map is
	 * zoomed out.
	 */
	Action<BaseResponse> invokeCabXCoverage = new Action<BaseResponse>() {
		public void run(BaseResponse value) {
			// Alpha 64 of 255 gives roughly 25% opaque fills. colour2 marks the area whose id
			// equals the configured FLEET_ID and colour1 marks the others; the stroke colour has
			// alpha 0, so circle outlines are invisible.
			int colour1 = Color.argb(64, 255, 128, 0);
			int colour2 = Color.argb(64, 0, 148, 255);
			int margin = Color.argb(0, 64, 64, 64);
			if (value != null && value.isSuccess()) {
				CabXVendorCoverageResponse response = (CabXVendorCoverageResponse) value;
				for (VendorCoverage v : response.getCabXVendorCoverage()) {
					// The circle radius is the vendor radius halved; for example, a radius of 8000
					// gives a 4000-metre circle, since map circles take metres. Circles start
					// invisible regardless of the current zoom.
					cabx.add(map.addCircle(new CircleOptions()
							.center(new LatLng(v.getCentre().getLatitude(), v.getCentre().getLongitude()))
							.fillColor(v.getId() == TaxiProApp.getConfig().FLEET_ID ? colour2 : colour1)
							.radius(v.getRadius() / 2).strokeWidth(1).strokeColor(margin).visible(false)));
				}
			}
		}
	};

	/**
	 * Returns the availability flag that checkGooglePlayServices sets during onCreate.
	 */
	public static boolean hasGooglePlayServices() {
		return googlePlayServices;
	}

	/**
	 * Copies an event's status and label onto every cached booking in the session's
	 * LATEST_BOOKINGS with the same id. The confirmed price is copied only for COMPLETED events.
	 * Nothing happens if the list is null or no id matches.
	 */
	private static void updateBookingStatus(BookingEvent event) {
		if (TaxiProApp.getSession().LATEST_BOOKINGS != null) {
			for (BookingDescription booking : TaxiProApp.getSession().LATEST_BOOKINGS) {
				if (booking.getBookingId().intValue() == event.getBookingId()) {
					booking.setStatus(event.getStatus());
					booking.setStatusLabel(event.getStatusLabel());
					if (event.getStatus() == BookingStatus.COMPLETED) {
						booking.setConfirmedPrice(event.getConfirmedPrice());
					}
				}
			}
		}
	}

	/**
	 * Posts the menu refresh to the main thread, so a login completion on any thread can call this
	 * safely with respect to views.
	 */
	public static void handleLogin() {
		Runnable doLogin = new Runnable() {
			public void run() {
				instance.doLogin();
			}
		};

		safeAction(doLogin);
	}

	/**
	 * Same pattern as handleLogin: afterLogout runs on the main thread and rebuilds the drawer
	 * menu.
	 */
	public static void handleLogout() {
		Runnable logoutAction = new Runnable() {
			public void run() {
				instance.afterLogout();
			}
		};
		safeAction(logoutAction);
	}

	public static void safeAction(Runnable action) {
		safeAction(action, 0);
	}

	/**
	 * Needs safeHandler to exist, which the first safeAction call creates; setLocation calls this
	 * before any address lookup is posted, after onResume has already posted the coverage request.
	 */
	public static void removeActions(Runnable action) {
		safeHandler.removeCallbacks(action);
	}

	/**
	 * With a positive delay, any pending copy of the same Runnable is removed first, so repeated
	 * calls debounce. For example, three camera changes 200 ms apart leave one showLocationInfo
	 * run, 500 ms after the last. A zero delay posts without removing anything, so duplicates can
	 * queue.
	 */
	public static void safeAction(Runnable action, int delay) {
		if (safeHandler == null) {
			safeHandler = new Handler(instance.getMainLooper());
		}
		if (delay > 0) {
			safeHandler.removeCallbacks(action);
			safeHandler.postDelayed(action, delay);
		} else {
			safeHandler.post(action);
		}
	}

	public static void showAlert(String message) {
		showAlert(message, null);
	}

	/**
	 * The OK button dismisses the dialog before calling the optional listener, so the listener can
	 * open another dialog without stacking on this one.
	 */
	public static void showAlert(String message, DialogInterface.OnClickListener onOkClick) {
		final AlertDialog dlg = new AlertDialog.Builder(instance).create();

		dlg.setButton(DialogInterface.BUTTON_POSITIVE, instance.getString(R.string.ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dlg.dismiss();
						if (onOkClick != null)
							onOkClick.onClick(dialog, which);
					}
				});
		dlg.setMessage(message);
		dlg.show();
	}

	/**
	 * Both listeners are called without a null check, so callers must pass both. Each button
	 * dismisses the dialog before running its action.
	 */
	public static void showConfirm(String message, String positiveText, String negativeText,
			final DialogInterface.OnClickListener positiveAction, final DialogInterface.OnClickListener negativeAction) {
		final AlertDialog dlg = new AlertDialog.Builder(instance).create();

		dlg.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dlg.dismiss();
				positiveAction.onClick(dialog, which);
			}
		});
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dlg.dismiss();
				negativeAction.onClick(dialog, which);
			}
		});
		dlg.setMessage(message);
		dlg.show();
	}

	/**
	 * Chooses one of three messages. If this booking is already being tracked, a plain alert is
	 * shown. If the booking is in the cached list, a yes/no dialog offers to start tracking it
	 * through onTrackClick. Otherwise, a plain alert is shown with an extra hint appended.
	 */
	public static void requestTracking(String message, final int bookingId) {
		final AlertDialog dlg = new AlertDialog.Builder(instance).create();
		final BookingDescription booking = TaxiProApp.findBooking(bookingId);

		if (appState == AppState.TRACKING && viewedBooking != null && viewedBooking.getBookingId() == bookingId) {
			showAlert(message);
		} else if (booking != null) {
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, instance.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dlg.dismiss();
							instance.onTrackClick(0, booking);
						}
					});
			dlg.setButton(DialogInterface.BUTTON_NEGATIVE, instance.getString(R.string.no),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dlg.dismiss();
						}
					});
			dlg.setMessage(message.concat("\n\n").concat(instance.getString(R.string.warning_start_tracking)));
			dlg.show();
		} else {
			showAlert(message.concat(". ").concat(instance.getString(R.string.track_message)));
		}
	}

	/**
	 * Recording the instance here, not in onCreate, makes it available to the static helpers from
	 * construction onward.
	 */
	public TaxiPro() {
		instance = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initDrawerLayout();

		// Runs after the drawer is set up but before init, so a device without Play services gets
		// the blocking dialog and never creates the map fragment or location client.
		checkGooglePlayServices();
		getSupportActionBar().setCustomView(R.layout.actionbar_custom_title);
		getSupportActionBar().setDisplayShowCustomEnabled(true);

		if (googlePlayServices)
			init();

		getSupportActionBar().setIcon(R.drawable.blank_icon);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The map is looked up only once, after the fragment added in init has been attached. The
		// listeners are wired to this activity, the coverage request is delayed by 10 seconds, and
		// centreOnMe either moves the camera or starts a connect whose onConnected retries.
		if (map == null && googlePlayServices) {
			// Getting reference to the SupportMapFragment added in init()
			map = ((SupportMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT)).getMap();

			map.getUiSettings().setZoomControlsEnabled(false);
			map.getUiSettings().setMyLocationButtonEnabled(false);
			map.getUiSettings().setCompassEnabled(false);
			map.setInfoWindowAdapter(this);
			map.setOnMarkerClickListener(this);
			map.setOnCameraChangeListener(this);
			map.setOnInfoWindowClickListener(this);
			safeAction(new Runnable() {
				public void run() {
					initCabXCoverage();
				}
			}, 10000);
			centreOnMe();
		}

		// Resumes tracking after a pause. With car details known, tracking restarts directly;
		// without them, onTrackClick fetches them again. In any other case the state is forced to
		// DEFAULT, which setAppState ignores if it is already DEFAULT.
		if (appState == AppState.TRACKING && viewedBooking != null) {
			if (viewedCar != null) {
				initialiseTracking();
			} else {
				onTrackClick(0, viewedBooking);
			}
		} else {
			setAppState(AppState.DEFAULT);
		}
		// Booking events are only started for a logged-in session; onPause stops them
		// unconditionally.
		if (TaxiProApp.getSession().LOGIN != null)
			TaxiProApp.startEvents();
	}

	@Override
	protected void onPause() {
		// Undoes what onResume and tracking started: event updates, car tracking, device location
		// updates and the location client connection, so no callbacks arrive while paused.
		super.onPause();
		TaxiProApp.stopEvents();
		TaxiProApp.stopTracking();
		removeLocationUpdates();
		if (locationClient != null && locationClient.isConnected())
			locationClient.disconnect();
	}

	/**
	 * Runs only when Play services is present. The lists must exist before any map callback clears
	 * them. The location client gets this activity for its connection, failure and location
	 * callbacks, but it is not connected here; centreOnMe connects it on demand.
	 */
	private void init() {
		pois = new ArrayList<POIMarker>();
		taxis = new ArrayList<POIMarker>();
		cabx = new ArrayList<Circle>();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.mapLayout, SupportMapFragment.newInstance(), MAP_FRAGMENT).commit();
		locationClient = new LocationClient(this, this, this);
		locationRequest = null;
		version = TaxiProApp.getAppVersionName();
		findViewById(R.id.btnEdit).setOnClickListener(this);
		findViewById(R.id.btnCollapse).setOnClickListener(this);
		findViewById(R.id.btnCenterOnMe).setOnClickListener(this);
		findViewById(R.id.btnMapOverlay).setOnClickListener(this);
		findViewById(R.id.btnFavourite).setOnClickListener(this);
		findViewById(R.id.btnPreviousPage).setOnClickListener(this);
		findViewById(R.id.btnMore).setOnClickListener(this);
		findViewById(R.id.btnCall).setOnClickListener(this);
		findViewById(R.id.btnSelectDropoff).setOnClickListener(this);
		findViewById(R.id.btnSelectPickup).setOnClickListener(this);
		findViewById(R.id.btnSelectDetails).setOnClickListener(this);
		// A stored auto-login record triggers a login at start-up; a null record leaves the user
		// logged out.
		AutoLogin autoLogin = DAL.autologinGet();
		if (autoLogin != null) {
			TaxiProApp.handleLogin(autoLogin);
		}
	}

	/**
	 * The drawer and toggle are built once per activity. Opening or closing the drawer invalidates
	 * the options menu, so onCreateOptionsMenu runs again. The navigation fragment is replaced on
	 * every call.
	 */
	protected void initDrawerLayout() {
		if (mDrawer == null) {
			mDrawer = (DrawerLayout) findViewById(R.id.drwNavigation);
			mDrawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
			mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.drawable.ic_drawer, R.string.close, R.string.close) {
				public void onDrawerOpened(View drawerView) {
					supportInvalidateOptionsMenu();
					super.onDrawerOpened(drawerView);
				}

				public void onDrawerClosed(View drawerView) {
					supportInvalidateOptionsMenu();
					super.onDrawerClosed(drawerView);
				}
			};
			mDrawer.setDrawerListener(mDrawerToggle);
			mDrawerToggle.setDrawerIndicatorEnabled(true);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);
		}
		navigationMenu = new NavigationFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.frmNavigationMenu, navigationMenu).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle gets the first chance at the home button; only other items reach the
		// switch.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		switch (item.getItemId()) {
		case R.id.mnuDropoff:
			setDropoff();
			break;
		case R.id.mnuPickup:
			setPickup();
			break;
		case R.id.mnuExit:
			setAppState(AppState.DEFAULT);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rebuilt by each supportInvalidateOptionsMenu call. In DEFAULT, a booking without a pickup
	 * shows the pickup menu and crosshair, otherwise the dropoff menu and crosshair. Only the
	 * inflated item is kept and the other reference is nulled, so enablePickupOption toggles the
	 * right one.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		switch (appState) {
		case DEFAULT:
			if (booking == null || booking.getPickup() == null) {
				mnuDropOff = null;
				getMenuInflater().inflate(R.menu.pickup_menu, menu);
				mnuPickup = menu.findItem(R.id.mnuPickup);
				((ImageView) findViewById(R.id.imgMapCenter)).setImageResource(R.drawable.cross_pickup);
			} else {
				mnuPickup = null;
				getMenuInflater().inflate(R.menu.dropoff_menu, menu);
				mnuDropOff = menu.findItem(R.id.mnuDropoff);
				((ImageView) findViewById(R.id.imgMapCenter)).setImageResource(R.drawable.cross_dropoff);
			}
			break;
		case TRACKING:
			getMenuInflater().inflate(R.menu.tracking_menu, menu);
			break;
		case BOOKING_DETAILS:
			getMenuInflater().inflate(R.menu.view_menu, menu);
			break;
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Back is resolved in order. An expanded footer with a back stack pops one page; an expanded
	 * footer without one collapses. A non-default state returns to DEFAULT. A chosen pickup is
	 * undone. Only then does the default back handling run.
	 */
	@Override
	public void onBackPressed() {
		if (isFooterVisible()) {
			if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
				super.onBackPressed();
			} else {
				btnCollapse_OnClick(null);
			}
		} else {
			if (appState != AppState.DEFAULT) {
				setAppState(AppState.DEFAULT);
			} else if (booking != null && booking.getPickup() != null && pickupMarker != null) {
				// Moving the camera back to the pickup address first keeps it as the selected
				// address once the pins and the booking's pickup and dropoff are cleared.
				onAddressSelected(booking.getPickup());
				clearPickupPin();
				clearDropoffPin();
				booking.setPickup(null);
				booking.setDropoff(null);
				supportInvalidateOptionsMenu();
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * When Play services is missing, a non-cancelable dialog opens the store page for Play
	 * services, then finishes the activity. If no app can handle the store link, the exception is
	 * ignored and the activity still finishes.
	 */
	private void checkGooglePlayServices() {
		googlePlayServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
		if (!googlePlayServices) {
			final AlertDialog dlg = new AlertDialog.Builder(this).setMessage(R.string.error_google_play_services)
					.setCancelable(false).create();
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								startActivity(new Intent(Intent.ACTION_VIEW, Uri
										.parse("market://details?id=com.google.android.gms")));
							} catch (Exception ex) {
								// ignore
							}
							dlg.dismiss();
							finish();
						}
					});
			dlg.show();
		}
	}

	private void setAppState(AppState state) {
		// A repeated request for the current state does nothing. Otherwise, taxis, car tracking
		// and location updates are stopped before the per-state setup.
		if (appState != state) {
			appState = state;
			clearTaxis();
			TaxiProApp.stopTracking();
			removeLocationUpdates();
			switch (state) {
			case DEFAULT:
				findViewById(R.id.imgMapCenter).setVisibility(View.VISIBLE);
				getSupportActionBar().setCustomView(R.layout.actionbar_custom_title);
				clearPickupPin();
				clearDropoffPin();
				clearRoute();
				hideBookingDetailsView();
				findViewById(R.id.txtPopupTitle).setVisibility(View.VISIBLE);
				findViewById(R.id.tabBar).setVisibility(View.GONE);
				booking = null;
				// Leaving tracking or details schedules a fresh address lookup for the crosshair,
				// and the true argument cancels any pending centring.
				invokeLocationInfo(true);
				break;
			case TRACKING:
				findViewById(R.id.imgMapCenter).setVisibility(View.GONE);
				getSupportActionBar().setCustomView(R.layout.actionbar_tracking_title);
				break;
			case BOOKING_DETAILS:
				findViewById(R.id.imgMapCenter).setVisibility(View.GONE);
				getSupportActionBar().setCustomView(R.layout.actionbar_view_title);
				break;
			default:
				findViewById(R.id.imgMapCenter).setVisibility(View.GONE);
				break;
			}
			supportInvalidateOptionsMenu();
		}
	}

	protected BitmapDescriptor createPin(int resId) {
		return BitmapDescriptorFactory.fromResource(resId);
	}

	/**
	 * Requests taxi markers around the camera centre only at or above the coverage zoom; when
	 * zoomed out, it only clears taxis. The version string goes with the request, and a failed or
	 * null response leaves the current markers as they are.
	 */
	private void reloadTaxis() {
		if (!showCabX()) {
			MapMarkersRequest request = new MapMarkersRequest();
			request.setLatitude(map.getCameraPosition().target.latitude);
			request.setLongitude(map.getCameraPosition().target.longitude);
			request.setVersion(version);
			final ArrayList<String> types = new ArrayList<String>();
			types.add("POI_TAXIS");
			request.setTypes(types);
			TaxiProApp.getCommunicator().makeRequest(request, new Action<BaseResponse>() {
				public void run(BaseResponse value) {
					if (value != null && value.isSuccess()) {
						showTaxiMarkers(((MapMarkersResponse) value).getMarkers());
					}
				}
			});
		} else {
			clearTaxis();
		}
	}

	/**
	 * Toggles whichever of the pickup and dropoff items the current menu has and swaps the
	 * crosshair to its disabled image. With neither item (tracking or details menus) it does
	 * nothing.
	 */
	private void enablePickupOption(boolean enabled) {
		if (mnuPickup != null) {
			mnuPickup.setEnabled(enabled);
			((ImageView) findViewById(R.id.imgMapCenter)).setImageResource(enabled ? R.drawable.cross_pickup
					: R.drawable.cross_pickup_disabled);
		} else if (mnuDropOff != null) {
			mnuDropOff.setEnabled(enabled);
			((ImageView) findViewById(R.id.imgMapCenter)).setImageResource(enabled ? R.drawable.cross_dropoff
					: R.drawable.cross_dropoff_disabled);
		}
	}

	/**
	 * Reverse-geocodes the camera centre. The pickup option and edit button stay disabled until
	 * showAddressInfo receives a usable address.
	 */
	private void getAddressInfo() {
		NearestAddressRequest request = new NearestAddressRequest();
		request.setLatitude(map.getCameraPosition().target.latitude);
		request.setLongitude(map.getCameraPosition().target.longitude);
		((TextView) findViewById(R.id.txtAddressLine1)).setText(R.string.looking_for_address);
		((TextView) findViewById(R.id.txtAddressLine2)).setText("");
		enablePickupOption(false);
		findViewById(R.id.btnEdit).setEnabled(false);
		TaxiProApp.getCommunicator().makeRequest(request, new Action<BaseResponse>() {
			public void run(BaseResponse value) {
				// A failure whose message code equals ReverseGeocoderBase.SERVICEUNAVAILABLE adds
				// a toast. The address display and taxi reload still run, and a null response is
				// shown as an invalid address.
				if (value != null && !value.isSuccess() && value.getMessage() != null
						&& value.getMessage().getCode() != null
						&& value.getMessage().getCode().equalsIgnoreCase(ReverseGeocoderBase.SERVICEUNAVAILABLE)) {
					showGoogleLocationServiceUnavailableWarning();
				}
				showAddressInfo(value != null ? ((NearestAddressResponse) value).getAddress() : null);
				reloadTaxis();
			}
		});
	}

	/**
	 * Rebuilds the taxi markers on the main thread and shows the smallest average ETA in the two
	 * digit images of the default action bar title; the digit update is skipped when the title
	 * layout has no digit views.
	 */
	private void showTaxiMarkers(final List<PointOfInterest> response) {
		Runnable execute = new Runnable() {

			public void run() {
				clearTaxis();
				// -1 marks "no taxis". An empty list keeps it, and both digits then show the
				// unknown image.
				int minEta = -1;
				for (PointOfInterest poi : response) {
					POIMarker newMarker = new POIMarker();
					newMarker.setPOI(poi);
					newMarker.setMarker(map.addMarker(new MarkerOptions().position(new LatLng(poi.getLatitude(), poi
							.getLongitude())).flat(false).icon(createPin(R.drawable.marker_taxi))));
					int eta = newMarker.getPOI().getAverageEta();
					if (minEta == -1)
						minEta = eta;
					else if (eta < minEta)
						minEta = eta;
					taxis.add(newMarker);
				}
				View v = getSupportActionBar().getCustomView();
				if (v.findViewById(R.id.imgMinutes01) != null) {
					ImageView digitOne = (ImageView) v.findViewById(R.id.imgMinutes01);
					ImageView digitTwo = (ImageView) v.findViewById(R.id.imgMinutes02);
					if (minEta != -1) {
						// The ETA is divided by 60 and shown as two digits. For example, 425 gives
						// 7, which has one character, so the digits are 0 and 7; 754 gives 12,
						// shown as 1 and 2.
						minEta = minEta / 60;
						String eta = String.format(Locale.UK, "%d", minEta);
						if (eta.length() < 2) {
							digitOne.setImageResource(R.drawable.digit_00);
							digitTwo.setImageResource(getDigitResource(eta.charAt(0)));
						} else {
							digitOne.setImageResource(getDigitResource(eta.charAt(0)));
							digitTwo.setImageResource(getDigitResource(eta.charAt(1)));
						}
					} else {
						digitOne.setImageResource(R.drawable.digit_unknown);
						digitTwo.setImageResource(R.drawable.digit_unknown);
					}
				}
			}
		};
		safeAction(execute);
	}

	/**
	 * Runs on the main thread. The address becomes the selection even when it is unusable. Only an
	 * address for which hasAddress is true re-enables pickup and edit; otherwise the error text
	 * replaces line one and both controls stay disabled.
	 */
	private void showAddressInfo(final Address address) {
		Runnable exec = new Runnable() {
			public void run() {
				TextView line1 = (TextView) findViewById(R.id.txtAddressLine1);
				TextView line2 = (TextView) findViewById(R.id.txtAddressLine2);
				selectedAddr = address;
				if (address != null && address.hasAddress()) {
					enablePickupOption(true);
					findViewById(R.id.btnEdit).setEnabled(true);
					String first = address.getFirstLine();
					String second = address.getAddressBody();
					line1.setText(first);
					line2.setText(second);
				} else {
					line1.setText(R.string.error_invalid_address);
				}
			}
		};
		safeAction(exec);
	}

	/**
	 * Maps a character '0'–'9' to its digit image; any other character gets the unknown image.
	 */
	private int getDigitResource(char digit) {
		int resId;
		switch (digit) {
		case '0':
			resId = R.drawable.digit_00;
			break;
		case '1':
			resId = R.drawable.digit_01;
			break;
		case '2':
			resId = R.drawable.digit_02;
			break;
		case '3':
			resId = R.drawable.digit_03;
			break;
		case '4':
			resId = R.drawable.digit_04;
			break;
		case '5':
			resId = R.drawable.digit_05;
			break;
		case '6':
			resId = R.drawable.digit_06;
			break;
		case '7':
			resId = R.drawable.digit_07;
			break;
		case '8':
			resId = R.drawable.digit_08;
			break;
		case '9':
			resId = R.drawable.digit_09;
			break;
		default:
			resId = R.drawable.digit_unknown;
		}
		return resId;
	}

	/**
	 * One request for all coverage areas; invokeCabXCoverage adds the circles.
	 */
	private void initCabXCoverage() {
		CabXVendorCoverageRequest request = new CabXVendorCoverageRequest();
		TaxiProApp.getCommunicator().makeRequest(request, invokeCabXCoverage);
	}

	/**
	 * False before the map is ready, so reloadTaxis then makes a request instead of clearing.
	 */
	private boolean showCabX() {
		return map != null && map.getCameraPosition().zoom < CABX_ZOOM_LEVEL;
	}

	private void showCabXCoverage(boolean visible) {
		// Circles are shown only when requested and no POI markers are on the map; only circles
		// whose visibility would change are touched.
		boolean show = visible && (pois == null || pois.size() == 0);
		if (cabx != null) {
			for (Circle circle : cabx) {
				if (circle.isVisible() != show) {
					circle.setVisible(show);
				}
			}
		}
	}

	private void clearTaxis() {
		// The car marker survives while tracking, so the per-state clearing calls do not remove
		// the car being followed.
		if (dispatch != null && appState != AppState.TRACKING) {
			dispatch.remove();
			dispatch = null;
		}
		for (POIMarker taxi : taxis) {
			taxi.getMarker().remove();
		}
		taxis.clear();
	}

	private void clearRoute() {
		if (bookingRoute != null) {
			for (Polyline line : bookingRoute) {
				line.remove();
			}
			bookingRoute.clear();
		}
	}

	private void clearPOIs() {
		for (POIMarker poi : pois) {
			poi.getMarker().remove();
		}
		pois.clear();
	}

	private void clearPickupPin() {
		if (pickupMarker != null) {
			pickupMarker.remove();
			pickupMarker = null;
		}
	}

	private void clearDropoffPin() {
		if (dropoffMarker != null) {
			dropoffMarker.remove();
			dropoffMarker = null;
		}
	}

	/**
	 * Redraws the pickup pin from the booking; with no booking or no pickup, it only removes the
	 * old pin. The LatLng overload below always adds a pin at the given place.
	 */
	private void setPickupPin() {
		clearPickupPin();
		if (booking != null && booking.getPickup() != null) {
			setPickupPin(new LatLng(booking.getPickup().getLatitude(), booking.getPickup().getLongitude()));
		}
	}

	private void setPickupPin(LatLng position) {
		clearPickupPin();
		pickupMarker = map.addMarker(new MarkerOptions().position(position).icon(createPin(R.drawable.marker_pickup)));
	}

	private void setDropoffPin() {
		clearDropoffPin();
		if (booking != null && booking.getDropoff() != null) {
			setDropoffPin(new LatLng(booking.getDropoff().getLatitude(), booking.getDropoff().getLongitude()));
		}
	}

	private void setDropoffPin(LatLng position) {
		clearDropoffPin();
		dropoffMarker = map.addMarker(new MarkerOptions().position(position).icon(createPin(R.drawable.marker_dropoff)));
	}

	/**
	 * Either the GPS or the network provider is enough. An exception from either query counts as
	 * that provider being disabled.
	 */
	private boolean isLocationServicesEnabled() {
		boolean gps_enabled = false;
		boolean network_enabled = false;

		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try {
			gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception ex) {
		}
		try {
			network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception ex) {
		}

		return gps_enabled || network_enabled;
	}

	/**
	 * When no provider is enabled, a dialog sends the user to the system location settings. The
	 * false result makes centreOnMe skip reading a location.
	 */
	private boolean checkLocationServices() {
		boolean enabled = isLocationServicesEnabled();
		if (!enabled) {
			final AlertDialog dlg = new AlertDialog.Builder(this).create();
			dlg.setMessage(String.format(getString(R.string.warning_no_gps), getString(R.string.app_name)));
			dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(intent);
							dlg.dismiss();
						}
					});
			dlg.show();
		}
		return enabled;
	}

	/**
	 * The flag is set first, so a connect started here makes onConnected call this method again.
	 * When connected and location is on, the camera moves to the last fix at once, and one
	 * high-accuracy update is requested unless a request is already active; onLocationChanged then
	 * moves the camera to the fresh fix.
	 */
	private void centreOnMe() {
		centreOnMe = true;
		if (locationClient != null && locationClient.isConnected()) {
			if (checkLocationServices()) {
				Location location = locationClient.getLastLocation();
				if (location != null) {
					lastKnownLocation = new LatLng(location.getLatitude(), location.getLongitude());
					setLocation(new LatLng(location.getLatitude(), location.getLongitude()));
				}
				if (locationRequest == null) {
					locationRequest = new LocationRequest();
					locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
					locationRequest.setFastestInterval(1000);
					locationRequest.setInterval(5000);
					// A single update: in DEFAULT, onLocationChanged also removes the updates
					// after the first fix.
					locationRequest.setNumUpdates(1);
					locationClient.requestLocationUpdates(locationRequest, this);
				}
			}
		} else if (locationClient != null) {
			locationClient.connect();
		}
	}

	/**
	 * Moves the camera programmatically. The pending debounced lookup and any in-flight
	 * nearest-address request are cancelled first, so a stale address cannot overwrite the new
	 * one.
	 */
	private void setLocation(LatLng location) {
		removeActions(showLocationInfo);
		TaxiProApp.getCommunicator().cancelRequest(NearestAddressResponse.class.getName());
		// Detached during the animation so the intermediate camera changes do not start lookups or
		// cancel centring; both callbacks reattach it.
		map.setOnCameraChangeListener(null);
		final boolean isCentreOnMe = centreOnMe;
		// Zoom is six levels below the map maximum; for example, a maximum of 21 animates to zoom
		// 15.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, map.getMaxZoomLevel() - 6),
				new CancelableCallback() {
					@Override
					public void onFinish() {
						if (loadAddressOnFinish)
							invokeLocationInfo(false);
						// The centring flag is restored to its value at call time, and
						// ignoreNextUpdate keeps the camera change that follows from cancelling
						// it; a cancelled animation clears both.
						centreOnMe = isCentreOnMe;
						ignoreNextUpdate = true;
						map.setOnCameraChangeListener(TaxiPro.this);
					}

					@Override
					public void onCancel() {
						map.setOnCameraChangeListener(TaxiPro.this);
						centreOnMe = false;
						ignoreNextUpdate = false;
					}
				});
	}

	/**
	 * cancelCentre is true for user-driven camera moves, which drop a pending centreOnMe. The
	 * lookup is debounced by 500 ms and only scheduled in DEFAULT while lookups are allowed.
	 */
	public void invokeLocationInfo(boolean cancelCentre) {
		if (cancelCentre && centreOnMe) {
			centreOnMe = false;
		}
		if (loadAddressOnFinish && appState == AppState.DEFAULT) {
			safeAction(showLocationInfo, 500);
		}
	}

	/**
	 * The state is checked again when the Runnable runs, because it may have left DEFAULT during
	 * the 500 ms delay.
	 */
	public Runnable showLocationInfo = new Runnable() {
		@Override
		public void run() {
			if (appState == AppState.DEFAULT)
				getAddressInfo();
		}
	};

	@Override
	public void onAddressSelected(Address selectedAddress) {
		// Lookups are switched off before the camera moves, so the reverse-geocode result cannot
		// replace the address the user chose; showAddressInfo displays it straight away.
		selectedAddr = selectedAddress;
		loadAddressOnFinish = false;
		setLocation(new LatLng(selectedAddress.getLatitude(), selectedAddress.getLongitude()));
		showAddressInfo(selectedAddress);

	}

	// UI Events

	@Override
	public View getInfoContents(Marker marker) {
		// Only POI markers get the custom contents. For other markers both adapter methods return
		// null, so the map uses its default info window. In dropoff mode the button text changes
		// to set the destination.
		View window = null;
		POIMarker poi = findPOIFromMarker(marker);
		if (poi != null) {
			window = View.inflate(this, R.layout.info_window, null);
			((TextView) window.findViewById(R.id.lblInfo)).setText(poi.getPOI().getUIDisplay(), BufferType.SPANNABLE);
			if (!isPickupMode())
				((TextView) window.findViewById(R.id.btnPickup)).setText(R.string.set_as_destination);
		}
		return window;
	}

	/**
	 * Returning null keeps the default window frame, so only the contents above are customised.
	 */
	@Override
	public View getInfoWindow(Marker marker) {
		return null;
	}

	/**
	 * Tapping a POI's info window selects it as the address and opens the POI booking dialog.
	 */
	@Override
	public void onInfoWindowClick(Marker marker) {
		POIMarker poi = findPOIFromMarker(marker);
		if (poi != null) {
			selectedAddr = poi.getPOI();
			onAddressSelected(selectedAddr);
			showPOIBooking(poi);
		}
	}

	/**
	 * Camera movements feed the whole address flow in DEFAULT; in the other states they only hide
	 * the coverage circles.
	 */
	@Override
	public void onCameraChange(CameraPosition position) {
		if (appState == AppState.DEFAULT) {
			if (position.zoom < CABX_ZOOM_LEVEL) {
				clearTaxis();
				showCabXCoverage(true);
			} else {
				showCabXCoverage(false);
				// When lookups are allowed, the lookup is scheduled and the move cancels centring
				// unless it was marked as programmatic. When they are not allowed, this one change
				// is skipped and lookups are allowed again. For example, after onAddressSelected,
				// the first camera change only resets the flag.
				if (loadAddressOnFinish) {
					invokeLocationInfo(!ignoreNextUpdate);
					ignoreNextUpdate = false;
				} else {
					loadAddressOnFinish = true;
				}
			}
		} else {
			showCabXCoverage(false);
		}
	}

	/**
	 * Returning true consumes taps on taxi markers, so no info window opens and the camera stays.
	 * POI taps return false after selecting the POI, so the map's default behaviour shows its info
	 * window. Other markers, such as the pins and the car, also return false.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		boolean handled;
		if (isTaxiMarker(marker)) {
			handled = true;
		} else {
			POIMarker poi = findPOIFromMarker(marker);
			if (poi != null) {
				selectedAddr = poi.getPOI();
				onAddressSelected(selectedAddr);
				handled = false;
			} else {
				handled = isTaxiMarker(marker);
			}
		}
		return handled;
	}

	/**
	 * Linear search that matches markers by id; null means the marker is not a POI marker.
	 */
	private POIMarker findPOIFromMarker(Marker marker) {
		POIMarker poi = null;
		Iterator<POIMarker> iterator = pois.iterator();
		while (iterator.hasNext()) {
			poi = iterator.next();
			if (marker.getId().equals(poi.getMarker().getId())) {
				return poi;
			}
		}
		return null;
	}

	private boolean isTaxiMarker(Marker marker) {
		for (POIMarker poi : taxis) {
			if (poi.getMarker().getId().equals(marker.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * After a connect, a pending centring is retried, and any request prepared while disconnected
	 * (for example by initialiseTracking) is registered.
	 */
	@Override
	public void onConnected(Bundle bundle) {
		if (centreOnMe) {
			centreOnMe();
		}
		if (locationRequest != null) {
			locationClient.requestLocationUpdates(locationRequest, this);
		}
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
	}

	/**
	 * The first fix after centreOnMe moves the camera and ends centring.
	 */
	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			if (centreOnMe) {
				setLocation(new LatLng(location.getLatitude(), location.getLongitude()));
				centreOnMe = false;
			}
			// In DEFAULT, updates stop after one fix. While tracking with the passenger on board,
			// the device position is written into viewedCar as the car's location and time, and
			// the car marker is moved.
			if (appState == AppState.DEFAULT) {
				removeLocationUpdates();
			} else if (appState == AppState.TRACKING
					&& viewedBooking.getStatus() == BookingDescription.BookingStatus.PASSENGERONBOARD) {
				viewedCar.setLocationLatitude(location.getLatitude());
				viewedCar.setLocationLongitude(location.getLongitude());
				viewedCar.setLocationDateTime(Calendar.getInstance());
				setDispatchMarker();
			}
		}
	}

	/**
	 * Routes button taps by view id; the map overlay and the collapse button both collapse the
	 * footer.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnCenterOnMe:
			centreOnMe();
			break;
		case R.id.btnFavourite:
			btnQuickPick_OnClick();
			break;
		case R.id.btnEdit:
			btnEdit_OnClick(v);
			break;
		case R.id.btnCall:
			makeCall();
			break;
		case R.id.btnMore:
			showMoreDetail();
			break;
		case R.id.btnMapOverlay:
		case R.id.btnCollapse:
			btnCollapse_OnClick(v);
			break;
		case R.id.btnSelectPickup:
			showPickupFragment();
			break;
		case R.id.btnSelectDropoff:
			showDropoffFragment();
			break;
		case R.id.btnSelectDetails:
			showBookingDetailsFragment();
			break;
		case R.id.btnPreviousPage:
			btnPreviousPage_Click(v);
			break;
		}
	}

	public void btnEdit_OnClick(View v) {
		showEditView();
	}

	/**
	 * Grows footerDetail from 0 to its end height over 300 ms and disables camera-driven lookups
	 * while it is open. The camera listener is reattached only when btnCollapse_OnClick finishes.
	 */
	public void expandFooterDetail() {
		final View rootView = findViewById(R.id.rootLayout);
		final View footerDetail = findViewById(R.id.footerDetail);
		final View footer = findViewById(R.id.footer);
		findViewById(R.id.btnMapOverlay).setVisibility(View.VISIBLE);
		map.setOnCameraChangeListener(null);
		footer.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		footerDetail.measure(LayoutParams.MATCH_PARENT, 0);
        rootView.measure(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// In DEFAULT the panel leaves 150 dp of map visible; elsewhere it takes half the display.
		// For example, a 1920-pixel display at density 3 gives 1920 − 450 = 1470 pixels in DEFAULT
		// and 960 otherwise.
		final int endHeight = appState == AppState.DEFAULT ? getWindowManager().getDefaultDisplay().getHeight()
				- (int) (150 * getResources().getDisplayMetrics().density) : getWindowManager().getDefaultDisplay()
				.getHeight() / 2;
		loadAddressOnFinish = false;
		Animation anim = new Animation() {
			@Override
			public boolean willChangeBounds() {
		        return true;
		    }
		    @Override
		    protected void applyTransformation(float interpolatedTime, Transformation t) {
		        footerDetail.getLayoutParams().height = (interpolatedTime == 1
		                ? endHeight
		                : (int)(endHeight * interpolatedTime)
		        );
		        rootView.requestLayout();
		    }
		};
		anim.setDuration(300);
		anim.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// At the end the compact footer is hidden and given the same height, so the layout
				// does not jump when the panel takes over.
				footer.getLayoutParams().height = footerDetail.getLayoutParams().height;
				footer.setVisibility(View.INVISIBLE);
			}
		});
		footerDetail.startAnimation(anim);
	}

	/**
	 * False while collapsing, even though footerDetail is still visible during the animation.
	 */
	private boolean isFooterVisible() {
		return findViewById(R.id.footerDetail).getVisibility() == View.VISIBLE && !isCollapsing;
	}

	/**
	 * The window token is taken from the decor view, so no view needs the focus.
	 */
	public static void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(instance.getWindow().getDecorView().getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Animates footerDetail from its current height down to 0 over 300 ms. Calls made while a
	 * collapse runs are ignored.
	 */
	@SuppressLint("InlinedApi")
	public void btnCollapse_OnClick(View v) {
		if (!isCollapsing) {
			isCollapsing = true;
			hideKeyboard();
			final View rootView = findViewById(R.id.rootLayout);
			final View footerDetail = findViewById(R.id.footerDetail);
			final View footer = findViewById(R.id.footer);
			final int endHeight = 0;
			findViewById(R.id.btnMapOverlay).setVisibility(View.GONE);
			footer.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			footerDetail.measure(LayoutParams.MATCH_PARENT, 0);
	        rootView.measure(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	        // Read before the animation starts, so the interpolation runs from the real height;
	        // for example, at start 1200 and time 0.25 the height is 900.
	        final int startHeight = footerDetail.getHeight();
			loadAddressOnFinish = false;
			Animation anim = new Animation() {
				@Override
				public boolean willChangeBounds() {
			        return true;
			    }
			    @Override
			    protected void applyTransformation(float interpolatedTime, Transformation t) {
			        footerDetail.getLayoutParams().height = (interpolatedTime == 1
			                ? endHeight
			                : (int)(startHeight + (endHeight - startHeight) * interpolatedTime)
			        );
			        rootView.requestLayout();
			    }
			};
			anim.setDuration(300);
			anim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// The compact footer is restored to 75 dp (150 pixels at density 2).
					// Camera-driven lookups resume only after this point.
					footer.getLayoutParams().height = (int)(75 * getResources().getDisplayMetrics().density);
					footer.setVisibility(View.VISIBLE);
					footerDetail.setVisibility(View.GONE);
					map.setOnCameraChangeListener(TaxiPro.this);
					loadAddressOnFinish = true;
					isCollapsing = false;
				}
			});
			footerDetail.setVisibility(View.VISIBLE);
			footerDetail.startAnimation(anim);
			// Pops every footer page at the start of the collapse, so the next expansion starts
			// without a back stack.
			clearFooterViews();
		}
	}

	public void btnPreviousPage_Click(View v) {
		getSupportFragmentManager().popBackStack();
		hideKeyboard();
	}

	/**
	 * One pop per back stack entry. The pops are queued, since popBackStack is asynchronous, and
	 * run after this method returns.
	 */
	private void clearFooterViews() {
		int count = getSupportFragmentManager().getBackStackEntryCount();
		for (int i = count; i > 0; i--) {
			getSupportFragmentManager().popBackStack();
		}
	}

	/**
	 * Needs a selected address. The footer is cleared, expanded, and given a fresh refine fragment
	 * that reports back through onAddressSelected.
	 */
	public void showEditView() {
		if (selectedAddr != null) {
			clearFooterViews();
			final View footerDetail = findViewById(R.id.footerDetail);
			expandFooterDetail();
			RefineAddressFragment frag = new RefineAddressFragment();
			if (currentPopupView != null) {
				getSupportFragmentManager().beginTransaction().remove(currentPopupView).commit();
			}
			currentPopupView = frag;
			frag.setSelectedAddress(selectedAddr);
			frag.setOnAddressSelected(this);
			getSupportFragmentManager().beginTransaction().replace(R.id.popupContent, frag).commit();
			footerDetail.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * POI markers are removed before the quick-pick menu opens, which also lets showCabXCoverage
	 * show circles again.
	 */
	public void btnQuickPick_OnClick() {
		clearPOIs();
		showQuickPickView();
	}

	public void setPopupTitle(String title) {
		((TextView) findViewById(R.id.txtPopupTitle)).setText(title);
	}

	/**
	 * Needs a selected address, whose coordinates seed the quick-pick fragment. The back stack
	 * listener registered here drives the previous-page button through onBackStackChanged.
	 */
	public void showQuickPickView() {
		if (selectedAddr != null) {
			clearFooterViews();
			final View footerDetail = findViewById(R.id.footerDetail);
			expandFooterDetail();
			final QuickPickFragment quickPick = new QuickPickFragment();
			quickPick.setLatitude(selectedAddr.getLatitude());
			quickPick.setLongitude(selectedAddr.getLongitude());
			getSupportFragmentManager().addOnBackStackChangedListener(this);
			getSupportFragmentManager().beginTransaction().replace(R.id.popupContent, quickPick).commit();
			footerDetail.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The POI, search, recents and nearby views below each replace the popup content and push a
	 * back stack entry, so previous-page and back return to the last page. Coordinates travel in
	 * the arguments under "LATITUDE" and "LONGITUDE".
	 */
	public void showLevel1POIView(double latitude, double longitude) {
		Level1POIFragment poiList = new Level1POIFragment();
		Bundle args = new Bundle();
		args.putDouble("LATITUDE", latitude);
		args.putDouble("LONGITUDE", longitude);
		poiList.setArguments(args);
		getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.popupContent, poiList)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
	}

	/**
	 * Adds the chosen level-one id under "POI_ID".
	 */
	public void showLevel2POIView(double latitude, double longitude, int id) {
		Level2POIFragment poiList = new Level2POIFragment();
		Bundle args = new Bundle();
		args.putInt("POI_ID", id);
		args.putDouble("LATITUDE", latitude);
		args.putDouble("LONGITUDE", longitude);
		poiList.setArguments(args);
		getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.popupContent, poiList)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
	}

	/**
	 * Adds the chosen level-two name under "POI_NAME".
	 */
	public void showLevel3POIView(double latitude, double longitude, String type) {
		Level3POIFragment poiList = new Level3POIFragment();
		Bundle args = new Bundle();
		args.putString("POI_NAME", type);
		args.putDouble("LATITUDE", latitude);
		args.putDouble("LONGITUDE", longitude);
		poiList.setArguments(args);
		getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.popupContent, poiList)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
	}

	public void showNearestMarkersView(double latitude, double longitude) {
		NearbyPlacesFragment poiList = new NearbyPlacesFragment();
		Bundle args = new Bundle();
		args.putDouble("LATITUDE", latitude);
		args.putDouble("LONGITUDE", longitude);
		poiList.setArguments(args);
		getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.popupContent, poiList)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
	}

	public void showFindAddressView(double latitude, double longitude) {
		final SearchLocationFragment search = new SearchLocationFragment();
		final Bundle args = new Bundle();
		args.putDouble("LATITUDE", latitude);
		args.putDouble("LONGITUDE", longitude);
		search.setArguments(args);
		getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.popupContent, search)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
	}

	public void showRecents(double latitude, double longitude) {
		final FavouritesFragment recents = new FavouritesFragment();
		final Bundle args = new Bundle();
		args.putDouble("LATITUDE", latitude);
		args.putDouble("LONGITUDE", longitude);
		recents.setArguments(args);
		getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.popupContent, recents)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
	}

	/**
	 * Takes no coordinates, unlike the other footer pages.
	 */
	public void showPreviousBookings() {
		final PreviousBookingsFragment previous = new PreviousBookingsFragment();
		getSupportFragmentManager().beginTransaction().addToBackStack(null).replace(R.id.popupContent, previous)
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
	}

	/**
	 * Drawer items either open links or actions from the app config, switch the drawer into or out
	 * of its contact menu, or post a dialog 250 ms later while the drawer starts closing.
	 */
	@Override
	public void onNavigationItemSelected(int id) {
		switch (id) {
		case R.id.mnuBack:
			// The about and back items only change the flag and rebuild the menu through the
			// navigation fragment.
			showAbout = false;
			navigationMenu.hideBackButton();
			navigationMenu.invalidateMenu();
			break;
		case R.id.mnuWebsite:
			openWebPage(TaxiProApp.getConfig().WEBSITE);
			break;
		case R.id.mnuEmail:
			sendEmail(TaxiProApp.getConfig().EMAIL);
			break;
		case R.id.mnuPhone:
			makeCall(TaxiProApp.getConfig().PHONE);
			break;
		case R.id.mnuFacebook:
			openWebPage(TaxiProApp.getConfig().FACEBOOK);
			break;
		case R.id.mnuTwitter:
			openWebPage(TaxiProApp.getConfig().TWITTER);
			break;
		case R.id.mnuAbout:
			showAbout = true;
			navigationMenu.showBackButton();
			navigationMenu.invalidateMenu();
			break;
		case R.id.mnuCreditCard:
			safeAction(doShowCreditCards, 250);
			mDrawer.closeDrawer(GravityCompat.START);
			break;
		case R.id.mnuMyBookings:
			safeAction(doShowMyBookings, 250);
			mDrawer.closeDrawer(GravityCompat.START);
			break;
		case R.id.mnuMyProfile:
			safeAction(doShowMyProfile, 250);
			mDrawer.closeDrawer(GravityCompat.START);
			break;
		case R.id.mnuLogout:
			logout();
			mDrawer.closeDrawer(GravityCompat.START);
			break;
		case R.id.mnuLogin:
			safeAction(doShowLogin, 250);
			mDrawer.closeDrawer(GravityCompat.START);
			break;
		}
	}
	
	/**
	 * Opens the URL with whatever app handles ACTION_VIEW.
	 */
	private void openWebPage(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		startActivity(intent);
	}
	
	/**
	 * A mailto URI with ACTION_SENDTO offers only email apps, behind a chooser.
	 */
	private void sendEmail(String emailAddress) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
		        "mailto", emailAddress, null));
		startActivity(Intent.createChooser(intent, getString(R.string.email_us)));
	}

	/**
	 * The menu is built in layers. The normal menu is a base plus logged-in or logged-out items,
	 * and credit-card items only when the profile can pay by card; the logout item's condensed
	 * title shows the username. The contact menu always has website, email and phone, and adds
	 * Twitter and Facebook only when they are set and non-empty.
	 */
	@Override
	public void onCreateNavigationMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		
		if (!showAbout) {
			inflater.inflate(R.menu.navigation_base, menu);
			
			if (TaxiProApp.getSession().LOGIN == null) {
				inflater.inflate(R.menu.navigation_logged_out, menu);
			} else {
				inflater.inflate(R.menu.navigation_logged_in, menu);
				menu.findItem(R.id.mnuLogout).setTitleCondensed(TaxiProApp.getSession().PROFILE.getUsername());
				if (TaxiProApp.getSession().PROFILE.canPayCreditCard()) {
					inflater.inflate(R.menu.navigation_credit_card, menu);
				}
			}
		}
		else {
			inflater.inflate(R.menu.navigation_about_base, menu);
			menu.findItem(R.id.mnuWebsite).setTitleCondensed(TaxiProApp.getConfig().WEBSITE);
			menu.findItem(R.id.mnuEmail).setTitleCondensed(TaxiProApp.getConfig().EMAIL);
			menu.findItem(R.id.mnuPhone).setTitleCondensed(TaxiProApp.getConfig().PHONE);
			if (TaxiProApp.getConfig().TWITTER != null && !TaxiProApp.getConfig().TWITTER.equals("")) {
				inflater.inflate(R.menu.navigation_about_twitter, menu);
				menu.findItem(R.id.mnuTwitter).setTitleCondensed(TaxiProApp.getConfig().TWITTER);
			}
			if (TaxiProApp.getConfig().FACEBOOK != null && !TaxiProApp.getConfig().FACEBOOK.equals("")) {
				inflater.inflate(R.menu.navigation_about_facebook, menu);
				menu.findItem(R.id.mnuFacebook).setTitleCondensed(TaxiProApp.getConfig().FACEBOOK);
			}
		}
	}
	
	private Runnable doShowLogin = new Runnable() {
		public void run() {
			showLogin();
		}
	};

	/**
	 * Every dialog opened here and in the show methods below uses the tag "dialog", and any
	 * current one is dismissed first, so at most one of them is open at a time.
	 */
	private void showLogin() {
		final LoginFragment login = new LoginFragment();
		final DialogFragment currentDlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (currentDlg != null) {
			currentDlg.dismiss();
		}
		login.show(getSupportFragmentManager(), "dialog");
	}


	private void showRegister() {
		final RegisterFragment register = new RegisterFragment();
		final DialogFragment currentDlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (currentDlg != null) {
			currentDlg.dismiss();
		}
		register.show(getSupportFragmentManager(), "dialog");
	}

	public void showRegisterInfoDialog(String phoneNo) {
		final RegisterInfoFragment register = new RegisterInfoFragment();
		final DialogFragment currentDlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (currentDlg != null) {
			currentDlg.dismiss();
		}
		register.setTelephone(phoneNo);
		register.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Only the app-level logout runs here; the drawer menu is rebuilt when handleLogout calls
	 * afterLogout.
	 */
	private void logout() {
		TaxiProApp.logout();
	}

	protected void afterLogout() {
		navigationMenu.invalidateMenu();
	}

	public void doLogin() {
		navigationMenu.invalidateMenu();
	}

	private Runnable doShowMyBookings = new Runnable() {
		public void run() {
			showMyBookings();
		}
	};

	private Runnable doShowCreditCards = new Runnable() {
		public void run() {
			showCreditCardDialog();
		}
	};

	private Runnable doShowMyProfile = new Runnable() {
		public void run() {
			showMyProfile();
		}
	};

	/**
	 * A pickup needs an address with a house number; without one, the refine editor opens instead.
	 * The booking is created lazily on the first chosen address, and the booking dialog then
	 * opens.
	 */
	private void setPickup() {
		if (selectedAddr != null && selectedAddr.hasHouseNumber()) {
			if (booking == null)
				booking = new Booking();
			booking.setPickup(selectedAddr);
			showBookingDialogue();
		} else {
			btnEdit_OnClick(null);
		}
	}

	/**
	 * Same rule as setPickup, filling the dropoff instead.
	 */
	private void setDropoff() {
		if (selectedAddr != null && selectedAddr.hasHouseNumber()) {
			if (booking == null)
				booking = new Booking();
			booking.setDropoff(selectedAddr);
			showBookingDialogue();
		} else {
			btnEdit_OnClick(null);
		}
	}

	/**
	 * This and showMyProfile open their dialog and then collapse the footer behind it.
	 */
	public void showMyBookings() {
		final MyBookingsFragment dlg = new MyBookingsFragment();
		final DialogFragment currentDlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (currentDlg != null) {
			currentDlg.dismiss();
		}
		dlg.show(getSupportFragmentManager(), "dialog");
		btnCollapse_OnClick(null);
	}

	public void showMyProfile() {
		final MyProfileFragment dlg = new MyProfileFragment();
		final DialogFragment currentDlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (currentDlg != null) {
			currentDlg.dismiss();
		}
		dlg.show(getSupportFragmentManager(), "dialog");
		btnCollapse_OnClick(null);
	}

	/**
	 * Hands the current booking to a new BookingFragment; its callbacks come back through
	 * onBookingContinue, onBookNow, onBookingPickup and onBookingDropoff.
	 */
	private void showBookingDialogue() {
		final BookingFragment bookingDialog = new BookingFragment();
		final DialogFragment currentDlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (currentDlg != null) {
			currentDlg.dismiss();
		}
		bookingDialog.setBooking(booking);
		bookingDialog.show(getSupportFragmentManager(), "dialog");
		btnCollapse_OnClick(null);
	}

	/**
	 * The dialog gets the tapped POI, the current mode, and a reference point for that mode.
	 */
	private void showPOIBooking(POIMarker markerPOI) {
		final SelectPOIFragment bookingDialog = new SelectPOIFragment();
		final DialogFragment currentDlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (currentDlg != null) {
			currentDlg.dismiss();
		}
		bookingDialog.setPickupMode(isPickupMode());
		bookingDialog.setPoiMarker(markerPOI);
		// In pickup mode the reference is the last known device position, which is null if
		// centreOnMe has never read a fix. In dropoff mode isPickupMode guarantees the booking has
		// a pickup, whose coordinates are used.
		bookingDialog.setOtherLocation(isPickupMode() ? lastKnownLocation : new LatLng(booking.getPickup()
				.getLatitude(), booking.getPickup().getLongitude()));
		bookingDialog.show(getSupportFragmentManager(), "dialog");
		btnCollapse_OnClick(null);
	}

	/**
	 * The dropoff pin is drawn first. Without a login, the login dialog and a toast appear and
	 * false is returned. With a login, the method returns true and the offer search runs now
	 * (cash) or after the default card is checked (account).
	 */
	@Override
	public boolean onBookingContinue(final Booking booking, final BookingFragment view) {
		boolean handled = false;
		setDropoffPin();
		if (TaxiProApp.getSession().LOGIN == null) {
			showLogin();
			Toast.makeText(this, R.string.warning_booking_login, Toast.LENGTH_LONG).show();
		} else {
			// Cash bookings carry card id 0, and onBookNow relies on that value to skip card
			// authorisation.
			if (booking.getPayment() == PaymentType.Cash) {
				booking.setCreditCardId(0);
				searchOffers(booking, view);
			} else {
				DefaultCreditCardRequest getCC = new DefaultCreditCardRequest();
				TaxiProApp.getCommunicator().makeRequest(getCC, new Action<BaseResponse>() {
					public void run(BaseResponse value) {
						if (value != null && value.isSuccess()) {
							CreditCard card = ((DefaultCreditCardResponse) value).getCreditCard();
							// A valid default card has its id put on the booking before the
							// search. A missing or invalid card opens the add-card dialog with
							// source 2, so onSaveCreditCard or onDialogCancel returns to the
							// booking dialog; the existing card id is passed, or 0 when there is
							// none.
							if (card != null && card.isValid()) {
								booking.setCreditCardId(card.getId());
								searchOffers(booking, view);
							} else {
								view.showCreateBooking();
								showAddCreditCardDialog(card == null ? 0 : card.getId(), 2);
							}
						} else {
							view.showCreateBooking();
							showAlert(getString(R.string.cc_invalid));
						}
					}
				});
			}
			handled = true;
		}
		return handled;
	}
	
	/**
	 * On success the offer goes to the booking fragment. An offer id of 0, a failure or a null
	 * response all return the fragment to its create state with a "no offers" toast.
	 */
	protected void searchOffers(final Booking booking, final BookingFragment view) {
		SearchBestOfferRequest bookingOfferRequest = new SearchBestOfferRequest();
		bookingOfferRequest.setBooking(booking);
		Action<BaseResponse> searchAction = new Action<BaseResponse>() {
			@Override
			public void run(BaseResponse value) {
				if (value != null && value.isSuccess()) {
					SearchBestOfferResponse response = (SearchBestOfferResponse) value;
					if (response.getOffer().getOfferId() != 0) {
						view.setBookingOffer(response.getOffer());
					} else {
						view.showCreateBooking();
						Toast.makeText(TaxiPro.this, R.string.no_offers, Toast.LENGTH_LONG).show();
					}
				} else {
					view.showCreateBooking();
					Toast.makeText(TaxiPro.this, R.string.no_offers, Toast.LENGTH_LONG).show();
				}
			}
		};
		TaxiProApp.getCommunicator().makeRequest(bookingOfferRequest, searchAction);
	}

	/**
	 * Confirms an offer. A booking with card id 0 or an already authorised call goes straight to
	 * the confirm request; any other booking first shows the authorisation dialog, whose result
	 * calls this method again with authorised set to true.
	 */
	@Override
	public void onBookNow(final BookingOffer bookingOffer, final BookingFragment view, boolean authorised, String cv2) {
		ConfirmOfferRequest confirm = new ConfirmOfferRequest();
		if (booking.getCreditCardId() == 0 || authorised) {
			confirm.setCv2(cv2);
			confirm.setOfferId(bookingOffer.getOfferId());
			// A card id and the offer's pre-authorisation price are sent only for account payment;
			// cash sends no card id and the plain offer price as text.
			confirm.setCreditCardId(booking.getPayment() == PaymentType.Account ? booking.getCreditCardId() : null);
			confirm.setFullName(TaxiProApp.getSession().PROFILE.getFullName());
			confirm.setPhone(TaxiProApp.getSession().PROFILE.getPhone());
			confirm.setPreAuthPrice(booking.getPayment() == PaymentType.Account ? bookingOffer.getPreAuthPrice()
					: String.valueOf(bookingOffer.getPrice()));
			// The non-cancelable progress dialog blocks input until the response callback
			// dismisses it.
			final ProgressDialog progress = new ProgressDialog(this);
			progress.setCancelable(false);
			progress.show();
			TaxiProApp.getCommunicator().makeRequest(confirm, new Action<BaseResponse>() {
				@Override
				public void run(BaseResponse value) {
					progress.dismiss();
					BookingOffer offer = value != null ? ((ConfirmOfferResponse) value).getOffer() : null;
					// An offer that needs card authentication goes to the verification dialog,
					// even if the response was not a success. Otherwise, a successful offer
					// completes the booking, and failures show the server's details or a generic
					// toast.
					if (offer != null && offer.hasSagePay3DAuth()) {
						showBookingCardVerification(offer);
					} else {
						if (value != null && value.isSuccess() && offer != null) {
							showBookingComplete(offer);
						} else {
							if (value != null && value.getMessage() != null) {
								Toast.makeText(TaxiPro.this, value.getMessage().getDetails(), Toast.LENGTH_LONG)
										.show();
							} else {
								Toast.makeText(TaxiPro.this, R.string.no_offers, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			});
		} else {
			// The three results map to: authorised without a cv2 (retry with an empty string),
			// declined (back to the create state), or any other string, which is retried as the
			// cv2.
			showAuthorisationDialogue(new Runnable() {

				@Override
				public void run() {
					onBookNow(bookingOffer, view, true, "");
				}
			}, new Runnable() {
				@Override
				public void run() {
					view.showCreateBooking();
				}
			}, new Action<String>() {
				@Override
				public void run(String value) {
					onBookNow(bookingOffer, view, true, value);
				}
			});
		}
	}

	/**
	 * Maps the dialog's result text, compared case-insensitively: "success" and "fail" post their
	 * Runnables to the main thread, and any other text is passed directly to resultString.
	 */
	public static void showAuthorisationDialogue(final Runnable onSuccess, final Runnable onFail,
			final Action<String> resultString) {
		final AuthorisationFragment auth = new AuthorisationFragment();
		auth.setOnComplete(new Action<String>() {
			@Override
			public void run(String result) {
				if (result.equalsIgnoreCase("success"))
					safeAction(onSuccess);
				else if (result.equalsIgnoreCase("fail"))
					safeAction(onFail);
				else
					resultString.run(result);
			}
		});
		auth.show(instance.getSupportFragmentManager(), "Auth");
	}

	/**
	 * Clears the pins and the booking so the next pickup starts fresh, then shows the confirmation
	 * and refreshes the favourites and latest bookings.
	 */
	private void showBookingComplete(BookingOffer offer) {
		clearDropoffPin();
		clearPickupPin();
		booking = null;
		TaxiProApp.getFavourites();
		supportInvalidateOptionsMenu();
		showBookingConfirmation(offer);
		TaxiProApp.getLatestBookings();
	}

	/**
	 * The three authentication values from the offer go into the fragment's arguments; the
	 * fragment reports back through onTransactionSuccess or onTransactionFailed.
	 */
	private void showBookingCardVerification(BookingOffer offer) {
		final CardVerificationFragment fragment = new CardVerificationFragment();
		fragment.setOffer(offer);
		final DialogFragment currentDlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (currentDlg != null) {
			currentDlg.dismiss();
		}
		fragment.setArguments(new Bundle());
		fragment.getArguments().putString("CVV_URL", offer.getSagePay3DAuth().getThreeDSecurePostPage());
		fragment.getArguments().putString("SUCCESS_URL", offer.getSagePay3DAuth().getAcsUrl());
		fragment.getArguments().putString("POST_REQUEST", offer.getSagePay3DAuth().getPaReq());
		fragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Called when the booking dialog returns to pickup selection: the pickup pin is removed, and
	 * the menu switches back to the pickup variant because the booking no longer has a pickup.
	 */
	@Override
	public void onBookingPickup(Booking booking) {
		clearPickupPin();
		supportInvalidateOptionsMenu();
	}

	/**
	 * With a pickup chosen, the pin marks it and the menu switches to dropoff. Quick pick opens
	 * 250 ms later to help choose the destination.
	 */
	@Override
	public void onBookingDropoff(Booking booking) {
		setPickupPin();
		supportInvalidateOptionsMenu();
		safeAction(new Runnable() {
			public void run() {
				btnQuickPick_OnClick();
			}
		}, 250);
	}

	/**
	 * Replaces whatever "dialog" is open with the confirmation of the given offer.
	 */
	protected void showBookingConfirmation(BookingOffer offer) {
		BookingConfirmationFragment confirm = new BookingConfirmationFragment();
		DialogFragment currentDlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (currentDlg != null) {
			currentDlg.dismiss();
		}
		confirm.setBookingOffer(offer);
		confirm.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * Uses the tag "rate" instead of "dialog", so the other show methods neither find nor dismiss
	 * it.
	 */
	protected void showRateDialogue(int bookingId) {
		RateFragment rateDialogue = new RateFragment();
		rateDialogue.setBookingId(bookingId);
		rateDialogue.show(getSupportFragmentManager(), "rate");
		btnCollapse_OnClick(null);
	}

	private void showCreditCardDialog() {
		CreditCardFragment dlg = new CreditCardFragment();
		DialogFragment currentDlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (currentDlg != null) {
			currentDlg.dismiss();
		}
		dlg.show(getSupportFragmentManager(), "dialog");
		btnCollapse_OnClick(null);
	}

	/**
	 * The source tells where to return after the card dialog: 1 returns to the card list, 2 to the
	 * booking dialog, as onSaveCreditCard and onDialogCancel read it.
	 */
	private void showAddCreditCardDialog(int existingCardId, int source) {
		AddCreditCardFragment dlg = new AddCreditCardFragment();
		Bundle args = new Bundle();
		args.putInt("SOURCE", source);
		dlg.setArguments(args);
		dlg.setExistingCreditCardId(existingCardId);
		DialogFragment currentDlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (currentDlg != null) {
			currentDlg.dismiss();
		}
		dlg.show(getSupportFragmentManager(), "dialog");
		btnCollapse_OnClick(null);
	}

	/**
	 * Dispatches quick-pick items to the footer pages. The current-location item allows lookups
	 * again before centring, so the address under the device position is loaded.
	 */
	@Override
	public void onQuickNavigationSelected(double latitude, double longitude, long id) {
		switch ((int) id) {
		case R.id.qpFindAddress:
			showFindAddressView(latitude, longitude);
			break;
		case R.id.qpRecents:
			showRecents(latitude, longitude);
			break;
		case R.id.qpPoi:
			showLevel1POIView(latitude, longitude);
			break;
		case R.id.qpPrevious:
			showPreviousBookings();
			break;
		case R.id.qpCurrent:
			loadAddressOnFinish = true;
			centreOnMe();
			break;
		case R.id.qpNearbyPlaces:
			showNearestMarkersView(latitude, longitude);
			break;
		}
	}

	/**
	 * Level one passes an id to level two, which passes a name to level three.
	 */
	@Override
	public void onPOILevel1Selected(double latitude, double longitude, int id) {
		showLevel2POIView(latitude, longitude, id);
	}

	@Override
	public void onPOILevel2Selected(double latitude, double longitude, String name) {
		showLevel3POIView(latitude, longitude, name);
	}

	@Override
	public void onShowOnMapClick(List<PointOfInterest> poi) {
		clearPOIs();
		// Counts down from five; later POIs still get markers but do not widen the camera bounds.
		int remaining = 5;
		LatLngBounds.Builder bounds = LatLngBounds.builder();
		for (PointOfInterest p : poi) {
			POIMarker marker = new POIMarker();
			marker.setPOI(p);
			marker.setMarker(map.addMarker(new MarkerOptions().position(new LatLng(p.getLatitude(), p.getLongitude()))
					.icon(createPin(p.getMapIconResource()))));
			pois.add(marker);
			// Only the first five markers are used to frame the camera
			if (remaining-- > 0)
				bounds.include(marker.getMarker().getPosition());
		}
		btnCollapse_OnClick(null);
		// Frames the included markers with no padding after the footer starts collapsing.
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 0));
	}

	/**
	 * Starts a new booking from a past one. The pickup is copied and pinned. A dropoff with text
	 * is copied and pinned and the camera moves there; otherwise the dropoff is cleared and the
	 * camera moves to the pickup. The booking dialog then opens.
	 */
	@Override
	public void onBookingSelected(BookingDescription item) {
		booking = new Booking();
		booking.setPickup(item.getPickup());
		setPickupPin();
		if (item.getDropoff() == null || item.getDropoff().getAddressText().equals("")) {
			clearDropoffPin();
			booking.setDropoff(null);
			setLocation(new LatLng(item.getPickup().getLatitude(), item.getPickup().getLongitude()));
		} else {
			booking.setDropoff(item.getDropoff());
			setDropoffPin();
			setLocation(new LatLng(item.getDropoff().getLatitude(), item.getDropoff().getLongitude()));
		}
		supportInvalidateOptionsMenu();
		showBookingDialogue();
	}

	/**
	 * The previous-page button is visible exactly while the footer back stack has entries.
	 */
	@Override
	public void onBackStackChanged() {
		int count = getSupportFragmentManager().getBackStackEntryCount();
		if (count > 0) {
			View v = findViewById(R.id.btnPreviousPage);
			if (v != null)
				v.setVisibility(View.VISIBLE);
		} else {
			View v = findViewById(R.id.btnPreviousPage);
			if (v != null)
				v.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows a booking without live tracking. The state change comes first, so its teardown runs
	 * before the new booking, car and route are set, and the details view reads viewedBooking
	 * after that.
	 */
	@Override
	public void onViewClick(int position, BookingDescription booking) {
		final DialogFragment currentDlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		if (currentDlg != null) {
			currentDlg.dismiss();
		}
		setAppState(AppState.BOOKING_DETAILS);
		viewedBooking = booking;
		viewedCar = null;
		viewedRoute = null;
		((ImageView) findViewById(R.id.imgDriver)).setImageResource(R.drawable.nodriver);
		showBookingDetailsView();
		clearTaxis();
		clearPOIs();
		clearPickupPin();
		clearDropoffPin();
		clearRoute();
		final LatLng pickup = new LatLng(booking.getPickup().getLatitude(), booking.getPickup().getLongitude());
		setPickupPin(pickup);
		// A dropoff is drawn only when it has address text and at least one non-zero coordinate.
		// Both pins are then framed with 100 pixels of padding and a route between them is
		// requested; otherwise the camera moves to the pickup.
		if (booking.getDropoff() != null && booking.getDropoff().getAddressText() != null
				&& !booking.getDropoff().getAddressText().equals("")
				&& (booking.getDropoff().getLatitude() != 0 || booking.getDropoff().getLongitude() != 0)) {
			final LatLng dropoff = new LatLng(booking.getDropoff().getLatitude(), booking.getDropoff().getLongitude());
			setDropoffPin(dropoff);
			LatLngBounds bounds = LatLngBounds.builder().include(pickup).include(dropoff).build();
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
			RouteRequest route = new RouteRequest();
			route.setStart(new MapPoint(booking.getPickup().getLatitude(), booking.getPickup().getLongitude()));
			route.setEnd(new MapPoint(booking.getDropoff().getLatitude(), booking.getDropoff().getLongitude()));

			TaxiProApp.getCommunicator().makeRequest(route, new Action<BaseResponse>() {
				public void run(BaseResponse value) {
					clearRoute();
					if (value != null && value.isSuccess()) {
						viewedRoute = ((RouteResponse) value).getRoute();
						showEtaDetails();
						showRouteDetails(true);
					}
				}
			});
		} else {
			onAddressSelected(booking.getPickup());
		}
		// Car details are requested alongside the route; the driver image and detail tab update
		// when they arrive.
		CarDetailsRequest request = new CarDetailsRequest();
		request.setBookingId(booking.getBookingId());
		TaxiProApp.getCommunicator().makeRequest(request, new Action<BaseResponse>() {
			public void run(BaseResponse value) {
				if (value != null && value.isSuccess()) {
					viewedCar = ((CarDetailsResponse) value).getCarDetails();
					showCarDetails();
				}
			}
		});
	}

	/**
	 * Like onViewClick, but enters TRACKING, checks the dropoff only for address text, and
	 * requests no route here; once car details arrive, initialiseTracking starts updates, and
	 * setDispatchMarker requests the route.
	 */
	@Override
	public void onTrackClick(int position, BookingDescription booking) {
		final DialogFragment currentDlg = (DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog");
		showCabXCoverage(false);
		if (currentDlg != null) {
			currentDlg.dismiss();
		}
		setAppState(AppState.TRACKING);
		// Already tracking: the state is unchanged, so the last booking's car updates stop here.
		TaxiProApp.stopTracking();
		removeLocationUpdates();
		viewedBooking = booking;
		viewedCar = null;
		viewedRoute = null;
		((ImageView) findViewById(R.id.imgDriver)).setImageResource(R.drawable.nodriver);
		showBookingDetailsView();
		clearTaxis();
		clearPOIs();
		clearPickupPin();
		clearDropoffPin();
		clearRoute();
		final LatLng pickup = new LatLng(booking.getPickup().getLatitude(), booking.getPickup().getLongitude());
		setPickupPin(pickup);
		if (booking.getDropoff() == null || booking.getDropoff().getAddressText().equals("")) {
			onAddressSelected(booking.getPickup());
		} else {
			final LatLng dropoff = new LatLng(booking.getDropoff().getLatitude(), booking.getDropoff().getLongitude());
			setDropoffPin(dropoff);
			LatLngBounds bounds = LatLngBounds.builder().include(pickup).include(dropoff).build();
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
		}
		CarDetailsRequest request = new CarDetailsRequest();
		request.setBookingId(booking.getBookingId());
		// Tracking starts only for a successful response that contains a car; otherwise the view
		// keeps its placeholder details.
		TaxiProApp.getCommunicator().makeRequest(request, new Action<BaseResponse>() {
			public void run(BaseResponse value) {
				if (value != null && value.isSuccess()) {
					viewedCar = ((CarDetailsResponse) value).getCarDetails();
					showCarDetails();
					if (viewedCar != null)
						initialiseTracking();
				}
			}
		});
	}

	/**
	 * Asks for confirmation, then sends the cancel request behind a non-cancelable progress
	 * dialog.
	 */
	@Override
	public void onCancelClick(int position, final BookingDescription booking) {
		final AlertDialog dlg = new AlertDialog.Builder(instance).create();

		dlg.setButton(DialogInterface.BUTTON_POSITIVE, instance.getString(R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dlg.dismiss();
						CancelBookingRequest cancelRequest = new CancelBookingRequest();
						cancelRequest.setBookingId(booking.getBookingId());
						final ProgressDialog progress = new ProgressDialog(TaxiPro.this);
						progress.setCancelable(false);
						progress.show();
						TaxiProApp.getCommunicator().makeRequest(cancelRequest, new Action<BaseResponse>() {
							public void run(BaseResponse value) {
								progress.dismiss();
								if (value != null && value.isSuccess()) {
									// The change is made on the same BookingDescription the list
									// shows, so refreshing the list is enough to display it as
									// cancelled.
									booking.setStatus(BookingStatus.CANCELLED);
									booking.setStatusLabel(getString(R.string.cancelled));
								}
								DialogFragment currentDlg = (DialogFragment) getSupportFragmentManager()
										.findFragmentByTag("dialog");
								// The list is refreshed only if the bookings dialog is still the
								// current "dialog".
								if (currentDlg instanceof MyBookingsFragment) {
									((MyBookingsFragment) currentDlg).refreshList();
								}
							}
						});
					}
				});
		dlg.setButton(DialogInterface.BUTTON_NEGATIVE, instance.getString(R.string.no),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dlg.dismiss();
					}
				});
		dlg.setMessage(getString(R.string.warning_cancel_booking));
		dlg.show();
	}

	@Override
	public void onRateClick(int position, BookingDescription booking) {
		showRateDialogue(booking.getBookingId());
	}

	/**
	 * Shows a popup per status, adds a follow-up for some, and always copies the status into the
	 * cached bookings at the end.
	 */
	public static void handleBookingEvent(final BookingEvent event) {
		switch (event.getStatus()) {
		case COMPLETED:
			showAlert(String.format(instance.getString(R.string.booking_event_popup), event.getBookingId(),
					event.getBookingReference(), event.getStatusLabel()), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// After the completion popup is confirmed, the map leaves tracking if this
					// booking is the one shown, and the rate dialog opens.
					if (viewedBooking != null && viewedBooking.getBookingId() == event.getBookingId())
						instance.setAppState(AppState.DEFAULT);
					instance.showRateDialogue(event.getBookingId());
				}
			});
			break;
		case CANCELLED:
			showAlert(String.format(instance.getString(R.string.booking_event_popup), event.getBookingId(),
					event.getBookingReference(), event.getStatusLabel()));
			break;
		case PASSENGERONBOARD:
			showAlert(String.format(instance.getString(R.string.booking_event_popup), event.getBookingId(),
					event.getBookingReference(), event.getStatusLabel()));
			// When the passenger boards while tracking, car updates stop and tracking restarts,
			// which in initialiseTracking switches to device location updates because the booking
			// is no longer DISPATCHED.
			if (appState == AppState.TRACKING) {
				TaxiProApp.stopTracking();
				safeAction(new Runnable() {
					public void run() {
						if (viewedCar != null) {
							instance.initialiseTracking();
						} else {
							instance.onTrackClick(1, viewedBooking);
						}
					}
				});
			}
			break;
		// A dispatch shows the popup and then the tracking prompt from requestTracking, which
		// opens a second dialog unless this booking is already tracked.
		case DISPATCHED:
			showAlert(String.format(instance.getString(R.string.booking_event_popup), event.getBookingId(),
					event.getBookingReference(), event.getStatusLabel()));
			requestTracking(String.format(instance.getString(R.string.booking_event_popup), event.getBookingId(),
					event.getBookingReference(), event.getStatusLabel()), event.getBookingId());
			break;
		case VEHICLEARRIVED:
			showAlert(String.format(instance.getString(R.string.booking_event_popup), event.getBookingId(),
					event.getBookingReference(), event.getStatusLabel()));
			break;
		case CONFIRMED:
		case UNKNOWN:
			break;
		}
		updateBookingStatus(event);
	}

	/**
	 * Writes the ETA, distance and position straight into the viewed car, then posts the marker
	 * and ETA refresh to the main thread.
	 */
	public static void handleTrackingEvent(final CarLocation event) {
		if (viewedCar != null) {
			viewedCar.setEtaSeconds(event.getEtaSeconds());
			viewedCar.setDistance(event.getDistance());
			viewedCar.setLocationLatitude(event.locationLatitude);
			viewedCar.setLocationLongitude(event.locationLongitude);
		}
		safeAction(new Runnable() {
			public void run() {
				instance.setDispatchMarker();
				instance.showEtaDetails();
			}
		});
	}

	/**
	 * Selects the POI, then fills the pickup or dropoff depending on the mode, through the same
	 * house-number rule as the menu items.
	 */
	public void onSetPOI(PointOfInterest poi) {
		onAddressSelected(poi);
		if (isPickupMode()) {
			setPickup();
		} else {
			setDropoff();
		}
	}

	/**
	 * Tab handler: moves the camera to the booking's pickup, marks its tab and shows the address
	 * in the popup. It needs viewedBooking set, as in TRACKING or BOOKING_DETAILS.
	 */
	private void showPickupFragment() {
		if (currentDetailsTab != 0) {
			onAddressSelected(viewedBooking.getPickup());
			findViewById(R.id.indPickup).setVisibility(View.VISIBLE);
			findViewById(R.id.indDropoff).setVisibility(View.GONE);
			findViewById(R.id.indDetails).setVisibility(View.GONE);
			final AddressFragment fragment = new AddressFragment();
			fragment.setAddress(viewedBooking.getPickup());
			fragment.setPickup(true);
			getSupportFragmentManager().beginTransaction().replace(R.id.popupContent, fragment)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
			currentDetailsTab = 0;
		}
	}

	/**
	 * The camera moves only for a dropoff with address text, but the fragment is shown either way,
	 * with whatever dropoff the booking holds.
	 */
	private void showDropoffFragment() {
		if (currentDetailsTab != 1) {
			if (viewedBooking.getDropoff() != null && !viewedBooking.getDropoff().getAddressText().equals(""))
				onAddressSelected(viewedBooking.getDropoff());
			findViewById(R.id.indPickup).setVisibility(View.GONE);
			findViewById(R.id.indDropoff).setVisibility(View.VISIBLE);
			findViewById(R.id.indDetails).setVisibility(View.GONE);
			final AddressFragment fragment = new AddressFragment();
			fragment.setAddress(viewedBooking.getDropoff());
			fragment.setPickup(false);
			getSupportFragmentManager().beginTransaction().replace(R.id.popupContent, fragment)
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
			currentDetailsTab = 1;
		}
	}

	/**
	 * Switches the footer to the booking layout and fills the summary by status. Completed
	 * bookings say so. Confirmed, cancelled and unknown bookings show date, time, job number and
	 * status label. Active ones show a placeholder and label the details tab as the driver tab
	 * until car details arrive.
	 */
	private void showBookingDetailsView() {
		findViewById(R.id.viewFooter).setVisibility(View.VISIBLE);
		findViewById(R.id.footer).setVisibility(View.INVISIBLE);
		findViewById(R.id.txtPopupTitle).setVisibility(View.GONE);
		findViewById(R.id.tabBar).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.btnSelectDetails)).setText(getString(R.string.details));
		switch (viewedBooking.getStatus()) {
		case COMPLETED:
			findViewById(R.id.imgDriver).setVisibility(View.VISIBLE);
			String description = String.format("%s %s", getString(R.string.status_was),
					getString(R.string.completed));
			((TextView) findViewById(R.id.txtBookingDetails)).setText(description);
			break;
		case CANCELLED:
		case CONFIRMED:
		case UNKNOWN:
			findViewById(R.id.imgDriver).setVisibility(View.GONE);
			description = String.format(getString(R.string.booking_detail_view),
					DateFormat.getMediumDateFormat(this).format(viewedBooking.getPickupTime().getTime()),
					DateFormat.getTimeFormat(this).format(viewedBooking.getPickupTime().getTime()),
					viewedBooking.getJobNumber(), viewedBooking.getStatusLabel());
			((TextView) findViewById(R.id.txtBookingDetails)).setText(description);
			break;
		case PASSENGERONBOARD:
		case DISPATCHED:
		case VEHICLEARRIVED:
			findViewById(R.id.imgDriver).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.btnSelectDetails)).setText(getString(R.string.driver));
			((TextView) findViewById(R.id.txtBookingDetails)).setText(R.string.getting_driver_details);
			break;
		default:
			findViewById(R.id.imgDriver).setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * Opens the details tab, framing the route first when one is known. The tag "booking_detail"
	 * lets showCarDetails and showRouteDetails push later data into this fragment.
	 */
	private void showBookingDetailsFragment() {
		if (currentDetailsTab != 2) {
			if (viewedRoute != null)
				animateToRoute();
			findViewById(R.id.indPickup).setVisibility(View.GONE);
			findViewById(R.id.indDropoff).setVisibility(View.GONE);
			findViewById(R.id.indDetails).setVisibility(View.VISIBLE);
			View footerDetail = findViewById(R.id.footerDetail);
			footerDetail.setVisibility(View.VISIBLE);
			BookingDetailFragment frag = new BookingDetailFragment();
			frag.setBooking(viewedBooking);
			frag.setRoute(viewedRoute);
			frag.setCar(viewedCar);
			getSupportFragmentManager().beginTransaction().replace(R.id.popupContent, frag, "booking_detail")
					.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
			currentDetailsTab = 2;
		}
	}

	private void showCarDetails() {
		if (viewedCar != null) {
			// Only an image with a non-zero width replaces the no-driver picture.
			if (viewedCar.getImage() != null && viewedCar.getImage().getWidth() != 0) {
				ImageView imgDriver = (ImageView) findViewById(R.id.imgDriver);
				imgDriver.setImageBitmap(viewedCar.getImage());
			}
			final BookingDetailFragment detail = (BookingDetailFragment) getSupportFragmentManager().findFragmentByTag(
					"booking_detail");
			if (detail != null)
				detail.setCar(viewedCar);
			if (appState == AppState.TRACKING) {
				String description = String.format("%s %s\n%s", viewedCar.getVehicleMake(),
						viewedCar.getVehicleModel(), viewedCar.getVehicleRegistrationNumber());
				((TextView) findViewById(R.id.txtBookingDetails)).setText(description);
			}
			// The ETA label exists only in the tracking title, and it is filled only for
			// DISPATCHED bookings.
			if (getSupportActionBar().getCustomView().findViewById(R.id.lblArrivalTime) != null
					&& viewedBooking.getStatus() == BookingStatus.DISPATCHED) {
				// Splits the ETA seconds into hours and minutes. For example, 3900 seconds gives 1
				// hour and (3900 − 3600) / 60 = 5 minutes; 840 seconds gives 0 hours, so only "14"
				// minutes is shown.
				int hours = viewedCar.getEtaSeconds() / 3600;
				int minutes = (viewedCar.getEtaSeconds() - hours * 3600) / 60;
				String etaTime;
				if (hours > 0) {
					etaTime = String.format(Locale.UK, "%d %s %d %s (%s)", hours, getString(R.string.hours), minutes,
							getString(R.string.minutes), Extensions.toDistance(viewedCar.getDistance()));
				} else {
					etaTime = String.format(Locale.UK, "%d %s (%s)", minutes, getString(R.string.minutes),
							Extensions.toDistance(viewedCar.getDistance()));
				}
				((TextView) getSupportActionBar().getCustomView().findViewById(R.id.lblArrivalTime)).setText(etaTime);
			}
		}
	}

	/**
	 * Draws the car, then chooses the update source: a DISPATCHED booking gets server-side car
	 * tracking, and any other status gets device location updates every 30 seconds.
	 */
	private void initialiseTracking() {
		setDispatchMarker();
		if (viewedBooking.getStatus() == BookingStatus.DISPATCHED) {
			TaxiProApp.startTracking(viewedBooking.getBookingId());
		} else {
			// If the client is not connected, the request stays stored and onConnected registers
			// it after connecting.
			locationRequest = new LocationRequest();
			locationRequest.setInterval(30000);
			locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
			if (locationClient.isConnected()) {
				locationClient.requestLocationUpdates(locationRequest, this);
			} else {
				locationClient.connect();
			}
		}
	}

	/**
	 * Creates the car marker on first use and moves it afterwards, then decides whether the route
	 * needs refreshing.
	 */
	private void setDispatchMarker() {
		if (dispatch == null && viewedCar != null) {
			dispatch = map.addMarker(new MarkerOptions().position(
					new LatLng(viewedCar.getLocationLatitude(), viewedCar.getLocationLongitude())).flat(true)
					.icon(createPin(R.drawable.marker_tracking)));
		} else {
			dispatch.setPosition(new LatLng(viewedCar.getLocationLatitude(), viewedCar.getLocationLongitude()));
		}

		// The existing route is kept until the car is 50 metres or more from the route's first
		// point. At that point, a DISPATCHED booking gets a new route from the car to the pickup,
		// and other statuses get a route from the car to the dropoff.
		if (viewedRoute != null) {
			double startLat = viewedRoute.getPoints().get(0).getLatitude();
			double startLong = viewedRoute.getPoints().get(0).getLongitude();
			float[] distances = new float[1];
			if (viewedBooking.getStatus() == BookingStatus.DISPATCHED) {
				Location.distanceBetween(startLat, startLong, dispatch.getPosition().latitude, dispatch.getPosition().longitude, distances);
				if (distances[0] >= 50) {
					instance.showRouteToVehicle(false);
				}
			} else {
				Location.distanceBetween(dispatch.getPosition().latitude, dispatch.getPosition().longitude, startLat, startLong, distances);
				if (distances[0] >= 50) {
					instance.showRouteToDestination(false);
				}
			}
		} else {
			// With no route yet, one is requested straight away for the current status.
			if (viewedBooking.getStatus() == BookingStatus.DISPATCHED) {
				instance.showRouteToVehicle(false);
			} else {
				instance.showRouteToDestination(false);
			}
		}
	}

	/**
	 * Requests a route from the car to the pickup. On success it replaces the drawn route,
	 * refreshes the ETA, and frames the route when zoomToRoute is true.
	 */
	private void showRouteToVehicle(final boolean zoomToRoute) {
		RouteRequest route = new RouteRequest();
		route.addPoint(new MapPoint(viewedCar.getLocationLatitude(), viewedCar.getLocationLongitude()));
		route.addPoint(new MapPoint(viewedBooking.getPickup().getLatitude(), viewedBooking.getPickup().getLongitude()));
		TaxiProApp.getCommunicator().makeRequest(route, new Action<BaseResponse>() {
			public void run(BaseResponse value) {
				clearRoute();
				if (value != null && value.isSuccess()) {
					viewedRoute = ((RouteResponse) value).getRoute();
					showEtaDetails();
					showRouteDetails(zoomToRoute);
				}
			}
		});
	}

	/**
	 * Requests a route from the car to the dropoff, but only when the dropoff has address text and
	 * both coordinates are non-zero.
	 */
	private void showRouteToDestination(final boolean zoomToRoute) {
		if (viewedBooking.getDropoff() != null && viewedBooking.getDropoff().getAddressText() != null
				&& !viewedBooking.getDropoff().getAddressText().equals("")
				&& viewedBooking.getDropoff().getLatitude() != 0 && viewedBooking.getDropoff().getLongitude() != 0) {
			RouteRequest route = new RouteRequest();
			route.addPoint(new MapPoint(viewedCar.getLocationLatitude(), viewedCar.getLocationLongitude()));
			route.addPoint(new MapPoint(viewedBooking.getDropoff().getLatitude(), viewedBooking.getDropoff()
					.getLongitude()));
			TaxiProApp.getCommunicator().makeRequest(route, new Action<BaseResponse>() {
				public void run(BaseResponse value) {
					clearRoute();
					if (value != null && value.isSuccess()) {
						viewedRoute = ((RouteResponse) value).getRoute();
						showEtaDetails();
						showRouteDetails(zoomToRoute);
					}
				}
			});
		}
	}

	/**
	 * Nulling the request stops onConnected from registering it again; when the client is not
	 * connected nothing changes.
	 */
	private void removeLocationUpdates() {
		if (locationClient != null && locationClient.isConnected()) {
			locationClient.removeLocationUpdates(this);
			locationRequest = null;
		}
	}

	/**
	 * Fills the tracking title's ETA label, defaulting to "--:--" when no route is known.
	 */
	private void showEtaDetails() {
		TextView etaTxt;
		if ((etaTxt = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.lblArrivalTime)) != null) {
			String etaTime = "--:--";
			// While tracking a DISPATCHED booking, the label shows the route duration with the
			// car's distance; otherwise it shows the route's own distance divided by 1000 (for
			// example, 5400 gives 5.4).
			if (viewedCar != null && viewedRoute != null && appState == AppState.TRACKING
					&& viewedBooking.getStatus() == BookingStatus.DISPATCHED) {
				etaTime = String.format(Locale.UK, "%s (%s)", viewedRoute.getDurationText(),
						Extensions.toDistance(viewedCar.getDistance()));
			} else if (viewedRoute != null) {
				etaTime = String.format(Locale.UK, "%s (%s)", viewedRoute.getDurationText(),
						Extensions.toDistance(viewedRoute.getDistance() / 1000f));
			}
			etaTxt.setText(etaTime);
		}
	}

	/**
	 * Starts a new polyline list and draws the whole route as one semi-transparent blue geodesic
	 * line, 10 pixels wide. The callers clear the old route first.
	 */
	private void showRouteDetails(boolean zoomToRoute) {
		bookingRoute = new ArrayList<Polyline>();
		PolylineOptions options = new PolylineOptions();
		for (MapPoint point : viewedRoute.getPoints()) {
			options.add(new LatLng(point.getLatitude(), point.getLongitude())).color(Color.argb(176, 115, 185, 255))
					.width(10).geodesic(true);
		}
		if (zoomToRoute)
			animateToRoute();
		bookingRoute.add(map.addPolyline(options));

		final BookingDetailFragment detail = (BookingDetailFragment) getSupportFragmentManager().findFragmentByTag(
				"booking_detail");
		if (detail != null)
			detail.setRoute(viewedRoute);
	}

	/**
	 * Frames the route's bounding box with 30 pixels of padding.
	 */
	private void animateToRoute() {
		LatLngBounds newBounds = new LatLngBounds(new LatLng(viewedRoute.getSouthwest().getLatitude(),
				viewedRoute.getSouthwest().getLongitude()), new LatLng(viewedRoute.getNortheast().getLatitude(),
				viewedRoute.getNortheast().getLongitude()));
		map.animateCamera(CameraUpdateFactory.newLatLngBounds(newBounds, 30));
	}

	/**
	 * Brings back the compact footer and collapses the detail panel if it is open.
	 */
	private void hideBookingDetailsView() {
		findViewById(R.id.viewFooter).setVisibility(View.GONE);
		findViewById(R.id.footer).setVisibility(View.VISIBLE);
		if (isFooterVisible())
			btnCollapse_OnClick(null);
	}

	private void showMoreDetail() {
		findViewById(R.id.footerDetail).setVisibility(View.VISIBLE);
		expandFooterDetail();
		// Resetting the tab to -1 makes showBookingDetailsFragment build the details tab even if
		// it was the last one shown.
		currentDetailsTab = -1;
		showBookingDetailsFragment();
	}

	/**
	 * Calls the configured phone number.
	 */
	private void makeCall() {
		makeCall(TaxiProApp.getConfig().PHONE);
	}
	
	/**
	 * ACTION_CALL dials immediately, without a confirmation screen, and needs the call permission.
	 */
	private void makeCall(String number) {
		Intent callIntent = new Intent(Intent.ACTION_CALL);
		callIntent.setData(Uri.parse("tel:" + number));
		startActivity(callIntent);
	}

	@Override
	public void onClickAddCard(int existingCardId) {
		showAddCreditCardDialog(existingCardId, 1);
	}

	/**
	 * Sends the new card behind a non-cancelable progress dialog. On success the user returns to
	 * the dialog named by source; on failure the server's details or a generic warning are shown.
	 * A null response only closes the progress dialog.
	 */
	@Override
	public void onSaveCreditCard(String creditCardType, String creditCardNumber, String firstName, String lastName,
			int expiryMonth, int expiryYear, String cvc, String address1, String city, String postcode,
			String country, final int source) {
		AddCreditCardRequest addCC = new AddCreditCardRequest();
		addCC.setCreditCardType(creditCardType);
		addCC.setCreditCardNumber(creditCardNumber);
		addCC.setFirstName(firstName);
		addCC.setLastName(lastName);
		addCC.setExpiryMonth(expiryMonth);
		addCC.setExpiryYear(expiryYear);
		addCC.setCvv2(cvc);
		addCC.setAddress1(address1);
		addCC.setCity(city);
		// An empty or null postcode is sent as "000".
		addCC.setPostCode((postcode == null || postcode.equals("")) ? "000" : postcode);
		addCC.setCountry(country);
		final ProgressDialog dlg = new ProgressDialog(this);
		dlg.setCancelable(false);
		dlg.show();
		TaxiProApp.getCommunicator().makeRequest(addCC, new Action<BaseResponse>() {
			public void run(BaseResponse value) {
				dlg.dismiss();
				if (value != null && value.isSuccess()) {
					if (source == 1)
						showCreditCardDialog();
					else if (source == 2)
						showBookingDialogue();
				} else if (value != null) {
					if (value.getMessage() != null) {
						showAlert(value.getMessage().getDetails());
					} else {
						showAlert(getString(R.string.warning_credit_card_not_added));
					}
				}
			}
		});
	}

	/**
	 * Cancelling the add-card dialog returns to the dialog it came from, using the same source
	 * values as onSaveCreditCard.
	 */
	@Override
	public void onDialogCancel(DialogFragment dialog) {
		if (dialog instanceof AddCreditCardFragment) {
			if (((AddCreditCardFragment) dialog).getSource() == 1)
				showCreditCardDialog();
			else if (((AddCreditCardFragment) dialog).getSource() == 2)
				showBookingDialogue();
		}
	}

	/**
	 * Only the register button is handled; other custom dialog buttons are ignored.
	 */
	@Override
	public void onCustomDialogButtonClick(View v, String value) {
		switch (v.getId()) {
		case R.id.btnRegister:
			showRegister();
			break;
		}
	}

	/**
	 * Pickup mode lasts until the booking has a pickup address.
	 */
	public boolean isPickupMode() {
		return booking == null || booking.getPickup() == null;
	}

	/**
	 * Posted to the main thread because the caller is a request callback.
	 */
	private void showGoogleLocationServiceUnavailableWarning() {
		safeAction(new Runnable() {
			public void run() {
				Toast.makeText(TaxiPro.this, R.string.google_location_service_unavailable, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * A failed card verification shows a toast and reopens the booking dialog with the same
	 * booking.
	 */
	@Override
	public void onTransactionFailed(BookingOffer offer) {
		Toast.makeText(this, R.string.could_not_authorise_payment, Toast.LENGTH_LONG).show();
		showBookingDialogue();
	}

	/**
	 * A verified card completes the booking the same way as a direct confirmation.
	 */
	@Override
	public void onTransactionSuccess(BookingOffer offer) {
		showBookingComplete(offer);
	}
}
