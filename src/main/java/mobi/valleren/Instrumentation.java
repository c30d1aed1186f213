package mobi.valleren;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The app's analytics, over FirebaseAnalytics. Events carry their own key/value properties and
 * the ones registered before them.
 */
public class Instrumentation {
  private static final String TAG = "Instrumentation";

  private static Instrumentation instance;

  private final FirebaseAnalytics analytics;
  private final Bundle registered = new Bundle();

  private Instrumentation(Context context) {
    analytics = FirebaseAnalytics.getInstance(context);
  }

  public static synchronized Instrumentation initialise(Context context) {
    if (instance == null) {
      instance = new Instrumentation(context.getApplicationContext());
    }
    return instance;
  }

  public static Instrumentation instance() {
    return instance;
  }

  /** Logs an event with the properties given as key, value, key, value... */
  public static void t(String event, Object... keyValues) {
    if (instance == null) {
      Log.w(TAG, "Not initialised, dropping " + event);
      return;
    }
    Bundle params;
    synchronized (instance.registered) {
      params = new Bundle(instance.registered);
    }
    putAll(params, keyValues);
    instance.analytics.logEvent(event, params);
  }

  /** Keeps the properties given as key, value, key, value... for every later event. */
  public void register(Object... keyValues) {
    synchronized (registered) {
      putAll(registered, keyValues);
    }
  }

  public void people(String key, Object value) {
    analytics.setUserProperty(key, String.valueOf(value));
  }

  private static void putAll(Bundle bundle, Object[] keyValues) {
    for (int i = 0; i + 1 < keyValues.length; i += 2) {
      bundle.putString(String.valueOf(keyValues[i]), String.valueOf(keyValues[i + 1]));
    }
  }
}
