package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Play services' fused location client: hands on to Android's LocationManager. */
public class FusedLocationProviderClient {
  private static final String[] PROVIDERS = {
      LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
  private static final Map<LocationCallback, LocationListener> LISTENERS = new HashMap<>();

  private final LocationManager locationManager;

  FusedLocationProviderClient(Context context) {
    locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  /** The newest fix that either provider holds, or null. */
  public Task<Location> getLastLocation() {
    Location last = null;
    for (String provider : PROVIDERS) {
      Location location = locationManager.getLastKnownLocation(provider);
      if (location != null && (last == null || location.getTime() > last.getTime())) {
        last = location;
      }
    }
    // The Task returned here is already complete, unlike Play services, where getLastLocation
    // completes later.
    return new Task<>(last);
  }

  /** High accuracy uses GPS, any other priority the network provider; a null looper is the caller's. */
  public void requestLocationUpdates(LocationRequest request, final LocationCallback callback,
                                     Looper looper) {
    removeLocationUpdates(callback);
    LocationListener listener = new LocationListener() {
      @Override public void onLocationChanged(Location location) {
        callback.onLocationResult(new LocationResult(location));
      }
      @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
      @Override public void onProviderEnabled(String provider) {}
      @Override public void onProviderDisabled(String provider) {}
    };
    synchronized (LISTENERS) {
      LISTENERS.put(callback, listener);
    }
    // A single platform provider is chosen by priority, unlike the fused provider, which combines
    // several sources.
    String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
        ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
    locationManager.requestLocationUpdates(provider, request.intervalMs,
        request.smallestDisplacementM, listener, looper);
  }

  public void removeLocationUpdates(LocationCallback callback) {
    LocationListener listener;
    synchronized (LISTENERS) {
      listener = LISTENERS.remove(callback);
    }
    if (listener != null) {
      locationManager.removeUpdates(listener);
    }
  }
}
