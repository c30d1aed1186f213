/*
 * Fetches a rain prediction for the device's current location and feeds it into the rain
 * notification. refreshPrediction reschedules the periodic wake-up, checks that notifications are
 * on and not shushed, then asks the fused location provider for one fix on the main thread. The
 * fix passes a throttle; then the messaging token is fetched, and then the prediction request runs
 * on a new background thread. Its result decides whether the notification is set, kept or cleared.
 * The throttle fields belong to the instance, so throttling only applies to refreshes made through
 * the same object.
 */
package mobi.valleren;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.concurrent.TimeUnit;

import mobi.valleren.model.VallerenApi;
import mobi.valleren.model.LatLng;
import mobi.valleren.model.Prediction;
import mobi.valleren.model.PredictionBundle;

class PredictionClass {

  private static final String TAG = "PredictionClass";

  /**
   * A new request goes out if 30 s have passed since the last response or if the device has moved
   * more than 300 m.
   */
  private static final long MIN_REFRESH_INTERVAL_MS = TimeUnit.SECONDS.toMillis(30);
  private static final int MIN_REFRESH_DISTANCE     = 300;

  /**
   * Starts at the smallest long, so the first check always counts the interval as exceeded.
   */
  private long lastRequestTime = Long.MIN_VALUE;
  private Location lastRequestLocation;

  private boolean shouldRequestNewPrediction(Location location) {
    // Example: last response at 100000 ms and now 125000 ms gives 100000 < 95000, which is false;
    // if the device has also moved only 120 m, the refresh is skipped.
    boolean intervalExceeded =
        lastRequestTime < System.currentTimeMillis() - MIN_REFRESH_INTERVAL_MS;
    boolean locationChanged = lastRequestLocation == null ||
        lastRequestLocation.distanceTo(location) > MIN_REFRESH_DISTANCE;
    return intervalExceeded || locationChanged;
  }

  private Context ctx;

  PredictionClass(Context ctx) {
    this.ctx = ctx;
  }

  void refreshPrediction() {
    // Scheduling comes first, so the next wake-up stays booked even when this refresh stops early.
    AlarmReceiver.schedulePeriodicWakeUp(ctx);

    if (!Configuration.notificationsEnabled(ctx)) {
      Log.i(TAG, "Skipping notification: disabled");
      return;
    }

    // A shush time in the future stops fetching entirely, not just the notification.
    if (Storage.loadNotificationShushedUntilMs(ctx) > System.currentTimeMillis()) {
      Log.i(TAG, "Skipping notification: shushed");
      return;
    }

    if (!Configuration.notificationsEnabled(ctx)) {
      Log.i(TAG, "getPrediction: notifications Not enabled");
      return;
    }


    // request the location from the main thread
    Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    // The posted task returns at once and everything after it runs asynchronously, so callers get
    // no result or error back.
    mainThreadHandler.post(new Runnable() {
      @Override public void run() {
        try {
          // Either location permission is enough; with neither, the refresh ends silently.
          if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
              != PackageManager.PERMISSION_GRANTED
              && ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
              != PackageManager.PERMISSION_GRANTED) {
            return;
          }

          //noinspection MissingPermission
          LocationRequest request = new LocationRequest();
          request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
          // removelocationUpdates in the callback
          LocationCallback myLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
              FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
              // Removing the callback on its first result turns the update stream into a single
              // fix.
              fusedLocationClient.removeLocationUpdates(this);
              Location location = locationResult.getLastLocation();
              Log.i(TAG, "onLocationResult");

              if (location != null) {
                // A throttled fix ends the chain here, before any token or network work.
                if (!shouldRequestNewPrediction(location)) {
                  Log.i(TAG, "Skipping unnecessary refresh");
                  return;
                }

                Log.i(TAG, "fetchPrediction");
                getFcmThenPredict(location);
              } else {
                Log.i(TAG, "location is null");
                Crashlytics.log(Log.ERROR, TAG, "Location client not connected");
              }
            }
          };

          Log.i(TAG, "requestLocationUpdates");
          FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(ctx);
          // A null looper delivers callbacks on the calling thread's looper, which is the main
          // thread here.
          fusedLocationClient.requestLocationUpdates(request, myLocationCallback, null);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    });
  }

  private void getFcmThenPredict(final Location location) {
    FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
              @Override
              public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // A failed or empty token lookup still goes on, passing null as the token to the
                // prediction request.
                String fcmToken = null;
                if (!task.isSuccessful()) {
                  Log.w(TAG, "getInstanceId failed", task.getException());
                  Crashlytics.logException(task.getException());
                } else if (task.getResult() != null) {
                  fcmToken = task.getResult().getToken();
                }
                Log.i(TAG, "fcmToken: " + fcmToken);
                getPrediction(location, fcmToken);
              }
            });
  }

  private void getPrediction(final Location location, final String fcmToken) {
    final LatLng latLng = LatLng.fromLocation(location);
    // updateNotification saves this value in seconds, from the clock time of a loud prediction.
    final long timestamp = Storage.loadNotificationTimestamp(ctx);

    Log.i(TAG, "Requesting prediction for " + latLng);
    // The network call blocks, so it runs on its own thread, and the notification work that
    // follows also runs there.
    new Thread(new Runnable() {
      @Override public void run() {
        final PredictionBundle response = VallerenApi.INSTANCE.requestPrediction(latLng, timestamp, fcmToken, ctx);

        // These marks are set even when the response is null, so a failed request still delays the
        // next attempt.
        lastRequestTime = System.currentTimeMillis();
        lastRequestLocation = location;

        handlePredictionResponse(response);
      }
    }).start();
  }

  private void handlePredictionResponse(PredictionBundle predictionBundle) {
    if (predictionBundle == null) {
      Crashlytics.log(Log.WARN, TAG, "Null prediction response bundle");
      return;
    }

    Prediction locationPrediction = predictionBundle.predictionForCurrentLocation();
    if (locationPrediction != null) {
      updateNotification(locationPrediction);
    } else {
      Crashlytics.log(Log.WARN, TAG, "No prediction for location");
    }
  }

  private void updateNotification(Prediction prediction) {
    // There are three cases: LOUD activates the notification and stores its timestamp, CLEAR
    // cancels and deactivates it, and any other value leaves the stored state alone.
    boolean loud = prediction.notification() == Prediction.Notify.LOUD;
    if (loud) {
      Log.i(TAG, "Server suggested loud notification");
      Storage.saveNotificationActive(true, ctx);
      Storage.saveNotificationTimestamp(prediction.clockTime().getTime() / 1000, ctx);
    } else if (prediction.notification() == Prediction.Notify.CLEAR) {
      Log.i(TAG, "Server suggested clearing notification");
      NotificationService.clearNotification(ctx);
    }

    // The active flag decides whether to post. For example, LOUD followed by a plain update shows
    // the new text quietly, while CLEAR followed by a plain update shows nothing.
    if (Storage.loadNotificationActive(ctx)) {
      Log.i(TAG, "Updating notification");
      NotificationService.postRainNotification(prediction, loud, ctx);
      // Only loud posts count toward the notified event.
      if (loud) Instrumentation.t("notified");
    } else {
      Log.i(TAG, "No notification active");
    }
  }
}
