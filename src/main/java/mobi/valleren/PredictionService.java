/*
 * Keeps predictions current in the background. Alarm, UI and fused-location intents are queued
 * onto one handler thread, where each one asks for a fresh prediction, reacts to a new location
 * fix, or switches to frequent high-accuracy location updates. A prediction request reads the last
 * known location and goes ahead only if 30 seconds have passed or the device moved more than 300
 * metres. It then fetches a messaging token and calls the prediction API on its own thread. The
 * response decides whether a notification is posted, refreshed or cleared, and a broadcast asks
 * the main activity to redraw.
 */
package mobi.valleren;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.concurrent.TimeUnit;

import mobi.valleren.model.VallerenApi;
import mobi.valleren.model.LatLng;
import mobi.valleren.model.Prediction;
import mobi.valleren.model.PredictionBundle;

/**
 * Fetches updated predictions.
 */
public class PredictionService extends Service implements GoogleApiClient.ConnectionCallbacks,
                                                          GoogleApiClient.OnConnectionFailedListener {

  private static final String TAG = "PredictionService";

  /* Distance in metres the location must move before a new prediction is requested. */
  private static final int MIN_REFRESH_DISTANCE = 300;
  /* Once a location fix is more accurate than this radius, fall back to background
   * location updates. */
  public static final int HIGH_ACCURACY_RADIUS = 200;
  // Minimum time between prediction requests when the location hasn't changed much.
  private static final long MIN_REFRESH_INTERVAL_MS = TimeUnit.SECONDS.toMillis(30);

  /**
   * Background request: balanced power, every 15 minutes, never faster than every 5, and only
   * after 700 metres of movement. It is a single shared instance, so the reference comparison in
   * requestLocationUpdates lets it through only once in a row.
   */
  private static final LocationRequest LOCATION_REQUEST_BACKGROUND = LocationRequest.create();
  static {
    LOCATION_REQUEST_BACKGROUND.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    LOCATION_REQUEST_BACKGROUND.setInterval(TimeUnit.MINUTES.toMillis(15));
    LOCATION_REQUEST_BACKGROUND.setFastestInterval(TimeUnit.MINUTES.toMillis(5));
    LOCATION_REQUEST_BACKGROUND.setSmallestDisplacement(700.0f);
  }

  /**
   * The three actions that onHandleIntent tells apart; ACTION_LOCATION reaches the service only
   * through intentWithLocation.
   */
  private static final String ACTION_LOCATION = "mobi.valleren.location";
  private static final String ACTION_REFRESH_PREDICTION = "mobi.valleren.poll";
  private static final String ACTION_FOREGROUND = "mobi.valleren.foreground";

  /**
   * Built in onCreate and handed to the fused provider, which fires it back at this service with
   * the new fix as an extra.
   */
  private PendingIntent intentWithLocation;

  // Last request timestamp for prediction. Long.MIN_VALUE indicates never requested.
  private long lastRequestTime = Long.MIN_VALUE;
  private Location lastRequestLocation;

  // Fields for handling location updates.
  private GoogleApiClient googleApiClient;
  // The last location request we scheduled.
  private LocationRequest lastLocationRequest;

  // Fields for running requests on a background thread.
  private volatile Looper serviceLooper;
  /**
   * Volatile because onCreate writes these on the main thread while onStartCommand and onDestroy
   * read them on later calls.
   */
  private volatile ServiceHandler serviceHandler;

  /**
   * Handled by requestPrediction, so the request is still subject to the 30 second / 300 metre
   * throttle.
   */
  public static Intent intentToRefreshPrediction(Context context) {
    Intent i = new Intent(context, PredictionService.class);
    i.setAction(ACTION_REFRESH_PREDICTION);
    return i;
  }

  /**
   * Re-registers the foreground location request, raising update frequency and accuracy until a
   * good fix arrives.
   */
  public static Intent intentToIncreaseLocationAccuracy(Context context) {
    Intent i = new Intent(context, PredictionService.class);
    i.setAction(ACTION_FOREGROUND);
    return i;
  }

  /**
   * Runs every queued intent on the HandlerThread's looper, one at a time in arrival order,
   * keeping work off the main thread.
   */
  private final class ServiceHandler extends Handler {
    public ServiceHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      onHandleIntent((Intent) msg.obj);
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    Instrumentation.initialise(this);

    Log.d(TAG, "Created");

    // The handler must exist before onStartCommand runs, since that method posts straight to
    // serviceHandler.
    HandlerThread thread = new HandlerThread("PredictionService");
    thread.start();
    serviceLooper = thread.getLooper();
    serviceHandler = new ServiceHandler(serviceLooper);

    Intent service = new Intent(this, PredictionService.class);
    service.setAction(ACTION_LOCATION);
    // Request code 0 with the same target and action yields the same PendingIntent each time, and
    // FLAG_UPDATE_CURRENT refreshes its extras rather than creating a second one.
    intentWithLocation = PendingIntent.getService(this, 0, service,
                                                  PendingIntent.FLAG_UPDATE_CURRENT);

    // Without Play services there is no fused location source, so the periodic alarm is cancelled
    // and the service stops.
    if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
      googleApiClient = new GoogleApiClient.Builder(this)
          .addConnectionCallbacks(this)
          .addOnConnectionFailedListener(this)
          .addApi(LocationServices.API)
          .build();
      // connect() is asynchronous: until onConnected fires, isConnected() is false and both
      // requestPrediction and requestLocationUpdates return early.
      googleApiClient.connect();
    } else {
      Crashlytics.log(Log.ERROR, TAG,
                      "Google Play services not available, prediction service stopping");
      AlarmReceiver.cancelAlarm(this);
      stopSelf();
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null makes this a started-only service that clients cannot bind to.
    return null;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Intents are handed to the handler thread, keeping the main thread free. START_STICKY lets
    // the system restart the service with a null intent, which onHandleIntent logs and ignores.
    Message msg = serviceHandler.obtainMessage();
    msg.obj = intent;
    serviceHandler.sendMessage(msg);
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "Destroyed");
    if (googleApiClient != null) {
      googleApiClient.disconnect();
      googleApiClient = null;
    }
    // Stops the handler thread; messages still queued are dropped.
    serviceLooper.quit();
  }


  private void onHandleIntent(Intent intent) {
    if (intent == null) {
      Log.e(TAG, "onHandleIntent got null intent");
      return;
    }

    Log.d(TAG, "onHandleIntent " + intent.getAction());

    // Catching RuntimeException means one failing intent is logged and reported without ending the
    // handler thread's loop.
    try {
      if (ACTION_REFRESH_PREDICTION.equals(intent.getAction())) {
        Log.i(TAG, "Fetching prediction");
        requestPrediction();
      } else if (ACTION_LOCATION.equals(intent.getAction())) {
        // Extra key under which the fused provider delivers the fix; an intent without one is
        // logged and then skipped.
        Location location
            = intent.getParcelableExtra("com.google.android.location.LOCATION");
        Log.i(TAG, "Location update " + location);
        if (location != null) {
          processLocationUpdate(location);
        }
      } else if (ACTION_FOREGROUND.equals(intent.getAction())) {
        Log.i(TAG, "Provide foreground predictions");
        requestLocationUpdates(locationRequestForeground());
      } else {
        Log.i(TAG, "Unexpected intent" + intent);
      }
    } catch (RuntimeException e) {
      Log.e(TAG, "Runtime exception in service", e);
      Crashlytics.logException(e);
    }
  }

  @Override
  public void onConnected(Bundle bundle) {
    Log.i(TAG, "GPSClient connected");
    // Every connection, including a reconnect after suspension, starts again with the foreground
    // request.
    requestLocationUpdates(locationRequestForeground());
  }

  @Override
  public void onConnectionSuspended(int i) {
    Log.i(TAG, "GPSClient suspended, reconnecting");
    googleApiClient.connect();
  }

  @Override
  public void onConnectionFailed(ConnectionResult connectionResult) {
    // Ends the same way as missing Play services in onCreate: alarm cancelled, service stopped.
    Crashlytics.log(Log.ERROR, TAG, "GPSClient connection failed, stopping");
    AlarmReceiver.cancelAlarm(this);
    stopSelf();
  }

  /**
   * Prefers GPS-level accuracy but falls back to balanced power without fine permission. Updates
   * are asked for every 5 s, at most every 1 s, and only after 500 m of movement. A new object is
   * built on each call, so the reference check in requestLocationUpdates never blocks it.
   */
  private LocationRequest locationRequestForeground() {
    int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      // If we have only coarse location use balanced power.
      priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    LocationRequest locationRequest = LocationRequest.create();
    locationRequest.setPriority(priority);
    locationRequest.setInterval(TimeUnit.SECONDS.toMillis(5));
    locationRequest.setFastestInterval(TimeUnit.SECONDS.toMillis(1));
    locationRequest.setSmallestDisplacement(500.0f);
    return locationRequest;
  }

  /**
   * Registers only when connected, coarse permission is granted and the request is a different
   * object from the last one. Because the same PendingIntent is used every time, a new request
   * replaces the previous one rather than adding to it.
   */
  private void requestLocationUpdates(LocationRequest locationRequest) {
    int coarseLocationPermission
        = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
    if (googleApiClient != null && googleApiClient.isConnected()
        && coarseLocationPermission == PackageManager.PERMISSION_GRANTED
        && locationRequest != lastLocationRequest) {
      Log.i(TAG, "Requesting location updates: " + locationRequest);
      LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest,
          intentWithLocation);
      lastLocationRequest = locationRequest;
    }
  }

  private void processLocationUpdate(Location location) {
    // Accuracy is a radius in metres. A 150 m fix switches to the background request; a 250 m fix,
    // or one with no accuracy, keeps the foreground request. A prediction is requested in every
    // case.
    if (location.hasAccuracy() && location.getAccuracy() < HIGH_ACCURACY_RADIUS) {
      requestLocationUpdates(LOCATION_REQUEST_BACKGROUND);
    }
    requestPrediction();
  }

  private void requestPrediction() {
    // The wake-up is rescheduled before any early return, so every refresh attempt keeps the
    // periodic alarm going.
    AlarmReceiver.schedulePeriodicWakeUp(this);
    if (googleApiClient == null || !googleApiClient.isConnected()) {
      Crashlytics.log(Log.WARN, TAG, "Location client not connected");
      return;
    }

    // Check permissions

    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED
        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      return;
    }

    // Read on the handler thread before the asynchronous lookup; the listener uses this captured
    // value.
    boolean notificationsEnabled = Configuration.notificationsEnabled(this);

    FusedLocationProviderClient locationClient = LocationServices.getFusedLocationProviderClient(this);
    // getLastLocation is asynchronous, and this listener has no executor, so it runs on the main
    // thread. A null location is only logged.
    locationClient.getLastLocation()
            .addOnSuccessListener(new OnSuccessListener<Location>() {
      @Override
      public void onSuccess(Location location) {
        if (location == null) {
          Crashlytics.log(Log.ERROR, TAG, "Location client not connected");
          return;
        }

        if (!shouldRequestNewPrediction(location)) {
          Log.i(TAG, "Skipping unnecessary refresh");
          return;
        }

        if (notificationsEnabled) {
          // The throttle fields are updated only when notifications are enabled, so while they are
          // off every refresh passes the throttle and is skipped here.
          lastRequestTime = System.currentTimeMillis();
          lastRequestLocation = location;
          getPredictionNotificationCheck(location);
        } else {
          Log.i(TAG, "getPrediction: notifications Not enabled");
        }
      }
    });
  }

  /**
   * A failed or empty token lookup still goes ahead, passing a null token to getPrediction.
   */
  private void getPredictionNotificationCheck(Location loc) {
    FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
              @Override
              public void onComplete(@NonNull Task<InstanceIdResult> task) {
                String fcmToken = null;
                if (!task.isSuccessful()) {
                  Log.w(TAG, "getInstanceId failed", task.getException());
                  Crashlytics.logException(task.getException());
                } else if(task.getResult() != null) {
                  // Get new Instance ID token
                  fcmToken = task.getResult().getToken();
                }
                Log.i(TAG, "fcmToken obtained: " + (fcmToken != null));
                getPrediction(loc, fcmToken);
              }
            });
  }

  private void getPrediction(Location loc, String fcmToken) {
    final LatLng latLng = LatLng.fromLocation(loc);
    // The stored timestamp is the one updateNotification saves in seconds after a loud prediction.
    final long timestamp = Storage.loadNotificationTimestamp(this);
    Log.i(TAG, "Requesting prediction for " + latLng);
    // The network call runs on its own thread, off both the main and handler threads. The throttle
    // fields were written before the call, whether or not a bundle comes back.
    new Thread(new Runnable() {
      @Override
      public void run() {
        PredictionBundle prediction =
                VallerenApi.INSTANCE.requestPrediction(latLng, timestamp, fcmToken,
                        getApplicationContext());
        handlePredictionResponse(prediction);
      }
    }).start();
  }

  /**
   * Either condition is enough. A request 10 s ago and 100 m away gives false; 40 s ago gives
   * true; 10 s ago but 400 m away gives true. The initial Long.MIN_VALUE and null location make
   * the first call true.
   */
  private boolean shouldRequestNewPrediction(Location location) {
    boolean haventRequestedRecently = lastRequestTime
        < System.currentTimeMillis() - MIN_REFRESH_INTERVAL_MS;

    // Reading the field once keeps the null check and distanceTo on the same object.
    Location lastRequestLocation = this.lastRequestLocation;
    boolean locationChangedSignificantly
        = (lastRequestLocation == null
           || lastRequestLocation.distanceTo(location) > MIN_REFRESH_DISTANCE);

    return haventRequestedRecently || locationChangedSignificantly;
  }

  /**
   * Runs on the network thread; a null bundle means no usable response and nothing changes.
   */
  private void handlePredictionResponse(PredictionBundle bundle) {
    if (bundle == null) {
      Crashlytics.log(Log.WARN, TAG, "Null prediction response bundle");
      return;
    }
    Prediction prediction = bundle.predictionForCurrentLocation();
    if (prediction != null) {
      updateNotification(prediction);
      // Tell the main activity to refresh its display.
      sendBroadcast(MainActivity.intentToUpdateDisplay(this));
    } else {
      Crashlytics.log(Log.WARN, TAG, "No prediction for location");
    }
  }

  /** Update notification based on prediction. */
  private void updateNotification(Prediction prediction) {
    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    // Checked again because the setting can change while the network call is in flight.
    if (!Configuration.notificationsEnabled(this)) {
      Log.i(TAG, "Skipping notification: disabled");
      firebaseAnalytics.logEvent("Notification_Disabled", new Bundle());
      return;
    }

    // Notifications are suppressed until the stored millisecond time has passed.
    if (Storage.loadNotificationShushedUntilMs(this) > System.currentTimeMillis()) {
      Log.i(TAG, "Skipping notification: shushed");
      firebaseAnalytics.logEvent("Notification_Shush", new Bundle());
      return;
    }

    // A loud prediction marks the notification active and stores its clock time in seconds, e.g.
    // 90,500 ms becomes 90 s.
    boolean loud = prediction.notification() == Prediction.Notify.LOUD;

    if (loud) {
      Log.i(TAG, "Server suggested loud notification");
      Storage.saveNotificationActive(true, this);
      // Notification timestamp is in unix format.
      Storage.saveNotificationTimestamp(
        TimeUnit.MILLISECONDS.toSeconds(prediction.clockTime().getTime()), this);
    } else if (prediction.notification() == Prediction.Notify.CLEAR) {
      Log.i(TAG, "Server suggested clearing notification");
      firebaseAnalytics.logEvent("Notification_Clear", new Bundle());
      NotificationService.clearNotification(this);
    }

    // Posting needs the stored active flag. A loud prediction sets it above and always posts;
    // other predictions only refresh a notification made active earlier.
    if (Storage.loadNotificationActive(this)) {
      Log.i(TAG, "Updating notification");
      NotificationService.postRainNotification(prediction, loud, this);
      if (loud) {
        Instrumentation.t("notified");
      }
    } else {
      Log.i(TAG, "No notification active");
    }
  }
}
