/*
 * Static entry points on top of ModelLibrary that run the signed-in lifecycle: login, cached
 * booking and favourite lists, booking-event and tracking streams, push registration and logout.
 * Each server call goes through getCommunicator().makeRequest with a callback, and the results
 * land in shared getSession() fields. A successful login fills LOGIN and PROFILE, starts events,
 * fetches bookings and favourites, then registers for push. Logout first unregisters the push id,
 * and it clears local state only after both that step and the server logout report success.
 */
package com.ralvirex.premium;

import android.content.pm.PackageManager;
import android.widget.Toast;

import com.ralvirex.premium.taxipro.model.DAL;
import com.ralvirex.premium.taxipro.model.Extensions;
import com.ralvirex.premium.taxipro.model.ModelLibrary;
import com.ralvirex.premium.taxipro.model.entities.Action;
import com.ralvirex.premium.taxipro.model.entities.AutoLogin;
import com.ralvirex.premium.taxipro.model.entities.BookingComparator;
import com.ralvirex.premium.taxipro.model.entities.BookingDescription;
import com.ralvirex.premium.taxipro.model.entities.BookingEvent;
import com.ralvirex.premium.taxipro.model.entities.CarLocation;
import com.ralvirex.premium.taxipro.model.entities.Login;
import com.ralvirex.premium.taxipro.model.entities.PushNotificationId;
import com.ralvirex.premium.taxipro.model.requests.BookingListRequest;
import com.ralvirex.premium.taxipro.model.requests.LoginRequest;
import com.ralvirex.premium.taxipro.model.requests.LogoutRequest;
import com.ralvirex.premium.taxipro.model.requests.MapMarkersRequest;
import com.ralvirex.premium.taxipro.model.requests.RegisterDeviceForNotificationsRequest;
import com.ralvirex.premium.taxipro.model.requests.UnRegisterDeviceForNotificationsRequest;
import com.ralvirex.premium.taxipro.model.respsonses.BaseResponse;
import com.ralvirex.premium.taxipro.model.respsonses.BookingListResponse;
import com.ralvirex.premium.taxipro.model.respsonses.LoginResponse;
import com.ralvirex.premium.taxipro.model.respsonses.MapMarkersResponse;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class TaxiProApp extends ModelLibrary {

  /**
   * Forwards every booking event to TaxiPro; startEvents hands this action to the events manager.
   */
  public static Action<BookingEvent> handleBookingEvent = new Action<BookingEvent>() {
    public void run(BookingEvent e) {
      TaxiPro.handleBookingEvent(e);
    }
  };
  /**
   * Forwards each car location from the track manager to TaxiPro; startTracking passes it along
   * with the booking id.
   */
  private static Action<CarLocation> handleTrackingEvent = new Action<CarLocation>() {
    public void run(CarLocation e) {
      TaxiPro.handleTrackingEvent(e);
    }
  };

  // //////////////////////////////////////
  // Login
  // //////////////////////////////////////
  public static void handleLogin(final String username, String rawPassword, final boolean autoLogin,
      final Runnable callback) {
    // The raw password is converted once here. The server receives that converted form, PROFILE
    // and the autologin record keep it, and checkPassword compares against it.
    final String encryptedPassword = Extensions.getMD5String(rawPassword);
    handleLoginWorker(username, encryptedPassword, autoLogin, callback);
  }

  /**
   * A stored autologin record already holds the converted password, so it is sent as is. autoLogin
   * stays true so the record is rewritten, and no callback runs.
   */
  public static void handleLogin(AutoLogin autoLogin) {
    handleLoginWorker(autoLogin.getUserName(), autoLogin.getPassword(), true, null);
  }

  /**
   * The response is cast to LoginResponse, so the communicator must answer a LoginRequest with
   * that type.
   */
  private static void handleLoginWorker(final String username, final String encryptedPassword,
      final boolean autoLogin, final Runnable callback) {
    LoginRequest loginRequest = new LoginRequest();
    loginRequest.setUsername(username);
    loginRequest.setPassword(encryptedPassword);
    loginRequest.setVersion(getAppVersionName());

    getCommunicator().makeRequest(loginRequest, new Action<BaseResponse>() {
      public void run(BaseResponse e) {
        LoginResponse loginResp = (LoginResponse) e;
        if (loginResp.isSuccess()) {
          // afterLogin replaces PROFILE with the profile from the response, so the password must
          // be set after this call or it would be lost.
          afterLogin(loginResp.getLogin());
          getSession().PROFILE.setPassword(encryptedPassword);
          // Keeps the credentials when autoLogin is requested; otherwise removes any earlier
          // record so a remembered login does not persist.
          if (autoLogin) {
            AutoLogin autoLogin = new AutoLogin();
            autoLogin.setUserName(username);
            autoLogin.setPassword(encryptedPassword);
            DAL.autologinInsert(autoLogin);
          } else {
            DAL.autologinDelete();
          }
          // Push registration starts only after LOGIN is set, because registerForNotifications
          // does nothing while LOGIN is null.
          registerGoogleCloudMessaging();
        } else {
          if (loginResp.getMessage() != null) {
            Toast.makeText(getInstance(), loginResp.getMessage().getDetails(), Toast.LENGTH_LONG).show();
          }
        }

        // The callback runs after success and failure alike, so callers must inspect the session
        // to tell which happened.
        if (callback != null) {
          callback.run();
        }
      }
    });
  }

  public static boolean checkPassword(String password) {
    // takes an unencrypted password to check with what we have as our current password
    String encryptedPassword = Extensions.getMD5String(password);
    // Matches only when the same conversion produced PROFILE's password; a null stored password
    // gives false.
    return encryptedPassword.equals(getSession().PROFILE.getPassword());
  }

  public static String getAppVersionName() {
    // Falls back to an empty string if the package lookup fails, and that empty value is then sent
    // as the version.
    String versionName = "";
    try {
      versionName = (getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0)).versionName;
    } catch (PackageManager.NameNotFoundException e) {
    }
    return versionName;
  }

  public static void afterLogin(Login login) {
    getSession().LOGIN = login;
    getSession().PROFILE = login.getProfile();
    startEvents();
    getLatestBookings();
    getFavourites();

    TaxiPro.handleLogin();
  }

  // //////////////////////////////////////
  // Booking list
  // //////////////////////////////////////
  public static void getLatestBookings() {
    getLatestBookings(null);
  }

  /**
   * Requests page 1 with a page size of 3 and sorts the bookings with BookingComparator before
   * caching them. A null or failed response sets LATEST_BOOKINGS to null, and runAfter runs only
   * on success, through TaxiPro.safeAction.
   */
  public static void getLatestBookings(final Runnable runAfter) {
    BookingListRequest bookingList = new BookingListRequest();
    bookingList.setPage(1);
    bookingList.setPageSize(3);
    getCommunicator().makeRequest(bookingList, new Action<BaseResponse>() {
      public void run(BaseResponse e) {
        if (e != null && e.isSuccess()) {
          Collections.sort(((BookingListResponse) e).getBookings(), new BookingComparator());
          getSession().LATEST_BOOKINGS = ((BookingListResponse) e).getBookings();
          if (runAfter != null) {
            TaxiPro.safeAction(runAfter);
          }
        } else {
          getSession().LATEST_BOOKINGS = null;
        }
      }
    });
  }

  // //////////////////////////////////////
  // Favourites
  // //////////////////////////////////////
  public static void getFavourites() {
    getFavourites(null);
  }

  /**
   * Requests both the POI_FAVOURITES and POI_RECENT types in one call and caches the markers, or
   * null on failure. Unlike getLatestBookings, the callback runs on both outcomes.
   */
  public static void getFavourites(final Runnable callback) {
    MapMarkersRequest markers = new MapMarkersRequest();
    ArrayList<String> types = new ArrayList<String>();
    types.add("POI_FAVOURITES");
    types.add("POI_RECENT");
    markers.setTypes(types);
    markers.setVersion(getAppVersionName());

    getCommunicator().makeRequest(markers, new Action<BaseResponse>() {
      public void run(BaseResponse e) {
        if (e != null && e.isSuccess()) {
          getSession().FAVOURITES = ((MapMarkersResponse) e).getMarkers();
        } else {
          getSession().FAVOURITES = null;
        }
        if (callback != null) {
          TaxiPro.safeAction(callback);
        }
      }
    });
  }

  // //////////////////////////////////////
  // Events
  // //////////////////////////////////////
  public static BookingDescription findBooking(int bookingID) {
    // Searches the cached bookings one by one. Returns null when the cache is null (never loaded,
    // or the last fetch failed) or when no booking has that id.
    if (getSession().LATEST_BOOKINGS != null) {
      for (BookingDescription b : getSession().LATEST_BOOKINGS) {
        if (b.getBookingId().intValue() == bookingID) {
          return b;
        }
      }
    }
    return null;
  }

  public static void startEvents() {
    getEventsManager().start(handleBookingEvent);
  }

  public static void stopEvents() {
    getEventsManager().stop();
  }

  public static void startTracking(int bookingID) {
    // Tracks the given booking, sending each CarLocation to handleTrackingEvent; logout also stops
    // the track manager.
    getTrackManager().start(bookingID, handleTrackingEvent);
  }

  public static void stopTracking() {
    getTrackManager().stop();
  }

  // //////////////////////////////////////
  // Logout
  // //////////////////////////////////////
  public static void logout() {
    // The server logout is attempted only when unregistering reports true. If LOGIN is null, the
    // unregister step never calls back, so nothing happens.
    unregisterForNotifications(new Action<Boolean>() {
      public void run(Boolean value) {
        if (value) {
          LogoutRequest logout = new LogoutRequest();
          getCommunicator().makeRequest(logout, new Action<BaseResponse>() {
            public void run(BaseResponse e) {
              if (e != null && e.isSuccess()) {
                // Local state is cleared only after the server confirms the logout. The autologin
                // record is removed first so no automatic login can use it, then the session is
                // cleared and events and tracking are stopped before TaxiPro is told.
                DAL.autologinDelete();
                getSession().clear();

                stopEvents();
                getTrackManager().stop();
                TaxiPro.handleLogout();
                Toast.makeText(getInstance(), R.string.logout_message, Toast.LENGTH_LONG).show();
              }
            }
          });
        }
      }
    });
  }

  private static void registerGoogleCloudMessaging() {
    // Needs Google Play Services. The app's version code tags the stored registration id, and if
    // the version code cannot be read nothing is registered.
    if (TaxiPro.hasGooglePlayServices()) {
      final int version;
      try {
        version = (getInstance().getPackageManager().getPackageInfo(getInstance().getPackageName(), 0)).versionCode;
      } catch (PackageManager.NameNotFoundException e) {
        return;
      }
      PushNotificationId pushNotification = DAL.pushNotificationGet();
      // Trace: a stored version of 5 with a current version of 5 unregisters the old id from the
      // server and drops it, while a stored version of 4 with a current version of 5 skips this
      // step. Either way the next check passes, so a new registration thread starts on every call
      // that gets this far.
      if (pushNotification != null && pushNotification.getVersion() == version) {
        unregisterForNotifications(null);
        pushNotification = null;
      }
      if ((pushNotification == null) || (pushNotification.getVersion() != version)) {
        // GoogleCloudMessaging.register blocks on the network, so it runs off the calling thread.
        // On IOException nothing is stored or sent.
        Thread thr = new Thread(new Runnable() {
          public void run() {
            try {
              GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(getInstance());
              String regid = gcm.register("YOUR_GCM_SENDER_ID");
              PushNotificationId newPushNotification = new PushNotificationId();
              newPushNotification.setRegistrationId(regid);
              newPushNotification.setVersion(version);
              // The new id is stored before registerForNotifications, which reads it back from
              // DAL.
              DAL.pushNotificationUpdate(newPushNotification);
              registerForNotifications();
            } catch (IOException ex) {
            }
          }
        });
        thr.start();
      }
    }
  }

  private static void registerForNotifications() {
    // Acts only when logged in and an id is stored. A null or failed response shows a toast with
    // the server summary or the generic server error.
    if (getSession().LOGIN != null) {
      PushNotificationId pn = DAL.pushNotificationGet();
      if (pn != null) {
        RegisterDeviceForNotificationsRequest req = new RegisterDeviceForNotificationsRequest();
        req.setRegistrationId(pn.getRegistrationId());

        getCommunicator().makeRequest(req, new Action<BaseResponse>() {
          public void run(BaseResponse response) {
            if (response == null) {
              Toast.makeText(getInstance().getApplicationContext(), R.string.error_server, Toast.LENGTH_LONG).show();
            } else {
              if (!response.isSuccess()) {
                Toast.makeText(getInstance().getApplicationContext(), response.getMessage() != null ? response.getMessage().getSummary()
                    : getInstance().getString(R.string.error_server), Toast.LENGTH_LONG)
                    .show();
              }
            }
          }
        });
      }
    }
  }

  private static void unregisterForNotifications(final Action<Boolean> action) {
    // Reports the outcome to action before any toast: true only for a non-null successful
    // response, and true without any request when no id is stored. With LOGIN null, the action is
    // never called.
    if (getSession().LOGIN != null) {
      PushNotificationId pn = DAL.pushNotificationGet();
      if (pn != null) {
        UnRegisterDeviceForNotificationsRequest req = new UnRegisterDeviceForNotificationsRequest();
        req.setDeviceToken(pn.getRegistrationId());

        getCommunicator().makeRequest(req, new Action<BaseResponse>() {
          public void run(BaseResponse response) {
            if (action != null) {
              action.run(response != null && response.isSuccess());
            }

            if (response == null) {
              Toast.makeText(getInstance().getApplicationContext(), R.string.error_server, Toast.LENGTH_LONG).show();
            } else {
              if (!response.isSuccess()) {
                Toast.makeText(getInstance().getApplicationContext(), response.getMessage() != null ? response.getMessage().getSummary()
                    : getInstance().getString(R.string.error_server), Toast.LENGTH_LONG)
                    .show();
              }
            }
          }
        });
      } else if (action != null) {
        // No push id is stored (registration failed or never ran, as after Register): nothing to unregister.
        action.run(true);
      }
    }
  }
}
