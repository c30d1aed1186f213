package com.google.android.gms.location;

/** Stand-in for Play services' location request: the settings handed on to LocationManager. */
public class LocationRequest {
  public static final int PRIORITY_HIGH_ACCURACY = 100;
  public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

  int priority = PRIORITY_BALANCED_POWER_ACCURACY;
  long intervalMs = 3600000;
  float smallestDisplacementM;

  public static LocationRequest create() {
    return new LocationRequest();
  }

  public LocationRequest setPriority(int priority) {
    this.priority = priority;
    return this;
  }

  public LocationRequest setInterval(long millis) {
    intervalMs = millis;
    return this;
  }

  /**
   * The value is ignored here, unlike Play services, which stores it and limits how often updates
   * arrive.
   */
  public LocationRequest setFastestInterval(long millis) {
    return this;
  }

  public LocationRequest setSmallestDisplacement(float metres) {
    smallestDisplacementM = metres;
    return this;
  }

  @Override
  public String toString() {
    return "LocationRequest[priority " + priority + ", " + intervalMs + " ms, "
        + smallestDisplacementM + " m]";
  }
}
