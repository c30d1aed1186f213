package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/** Stand-in for Firebase Analytics: events and user properties are written to android.util.Log. */
public class FirebaseAnalytics {
  private static final String TAG = "FirebaseAnalytics";
  private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

  public static FirebaseAnalytics getInstance(Context context) {
    return INSTANCE;
  }

  public void logEvent(String name, Bundle params) {
    Log.i(TAG, "event " + name + " " + params);
  }

  /**
   * A null value is only logged as "=null" here; Firebase instead removes the user property.
   */
  public void setUserProperty(String name, String value) {
    Log.i(TAG, "user property " + name + "=" + value);
  }
}
