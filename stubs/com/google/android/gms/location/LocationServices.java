package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Play services' location entry points. PendingIntent updates are sent with the fix
 * under the extra com.google.android.location.LOCATION.
 */
public class LocationServices {
  /**
   * A plain object here, unlike Play services, where API is an Api instance given to addApi.
   */
  public static final Object API = new Object();
  public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

  public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
    return new FusedLocationProviderClient(context);
  }

  public static class FusedLocationProviderApi {
    private static final String EXTRA_LOCATION = "com.google.android.location.LOCATION";
    private final Map<PendingIntent, LocationCallback> callbacks = new HashMap<>();

    /** A request with the same PendingIntent replaces the earlier one. */
    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    final PendingIntent callbackIntent) {
      // Nothing is returned here, unlike Play services, which returns a PendingResult with the
      // request's status.
      final Context context = client.getContext();
      FusedLocationProviderClient locationClient = getFusedLocationProviderClient(context);
      LocationCallback previous = callbacks.remove(callbackIntent);
      if (previous != null) {
        locationClient.removeLocationUpdates(previous);
      }
      LocationCallback callback = new LocationCallback() {
        @Override public void onLocationResult(LocationResult result) {
          try {
            callbackIntent.send(context, 0,
                new Intent().putExtra(EXTRA_LOCATION, result.getLastLocation()));
          } catch (PendingIntent.CanceledException e) {
            Log.w("LocationServices", "Location PendingIntent cancelled", e);
          }
        }
      };
      callbacks.put(callbackIntent, callback);
      locationClient.requestLocationUpdates(request, callback, Looper.getMainLooper());
    }
  }
}
