package com.crashlytics.android;

import android.util.Log;

/** Stand-in for the Crashlytics crash reporter: writes to android.util.Log. */
public class Crashlytics {
  private static final String TAG = "Crashlytics";

  public static void log(int priority, String tag, String msg) {
    Log.println(priority, tag, msg);
  }

  public static void logException(Throwable throwable) {
    Log.e(TAG, "Exception", throwable);
  }
}
