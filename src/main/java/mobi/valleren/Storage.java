/*
 * Static wrappers over one SharedPreferences file, each setting under its own key. Writes use
 * commit(), which completes before returning. Unset values come back as false or 0, and as null
 * for predictions. Two settings carry rules: the gift expiry migrates an old boolean flag on read,
 * and the subscription expiry only ever increases.
 */
package mobi.valleren;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import mobi.valleren.model.PredictionBundle;

import org.json.JSONException;

/** Handles serialisation of app data locally */
public class Storage {
  private static final String TAG = "Storage";
  private static final String PREFS_NAME = "prefs";
  private static final String PREFS_ONBOARDING_DONE = "onboarded";
  private static final String PREFS_SAVED_PREDICTIONS = "predictions2";
  private static final String PREFS_NOTIFICATION_ACTIVE = "notification";
  private static final String PREFS_NOTIFICATION_TIMESTAMP = "notified";
  private static final String PREFS_NOTIFICATION_SHUSH = "shush";
  private static final String PREFS_SUBSCRIPTION_EXPIRY = "subscription";

  private static final String PREFS_LAST_NAG = "lastnag";

  private static final String PREFS_GIFT = "gift";

  private static final String PREFS_GIFT_EXPIRY = "giftexpiry";
  /** Epoch time 01/01/2020 - all gifts expire on the same day */
  private static final long FRIEND_GIFT_EXPIRY_MS = 1577836800000L;

  public static void saveOnboarded(boolean onboarded, Context context) {
    saveBool(PREFS_ONBOARDING_DONE, onboarded, context);
  }

  public static boolean loadOnboarded(Context context) {
    return loadBool(PREFS_ONBOARDING_DONE, context);
  }

  public static void saveLatestPredictions(PredictionBundle predictions, Context context) {
    try {
      // If serialisation fails, nothing is written and the previously saved bundle stays.
      prefs(context).edit().putString(PREFS_SAVED_PREDICTIONS, predictions.serialize()).commit();
    } catch (JSONException e) {
      Crashlytics.logException(e);
      Log.e(TAG, "Failed to serialize prediction bundle", e);
    }
  }

  /** Load predictions from persistent storage, if any have been saved */
  public static PredictionBundle loadLatestPredictions(Context context) {
    String json = prefs(context).getString(PREFS_SAVED_PREDICTIONS, null);
    if (json != null) {
      try {
        // Unreadable saved JSON is logged and treated as if nothing had been saved, returning
        // null.
        return PredictionBundle.deserialise(json);
      } catch (JSONException e) {
        Crashlytics.logException(e);
        Log.e(TAG, "Failed to parse saved JSON bundle");
      }
    }
    return null;
  }

  public static void saveNotificationActive(boolean active, Context context) {
    saveBool(PREFS_NOTIFICATION_ACTIVE, active, context);
  }

  public static boolean loadNotificationActive(Context context) {
    return loadBool(PREFS_NOTIFICATION_ACTIVE, context);
  }

  public static void saveNotificationTimestamp(long timestampMs, Context context) {
    prefs(context).edit().putLong(PREFS_NOTIFICATION_TIMESTAMP, timestampMs).commit();
  }

  public static long loadNotificationTimestamp(Context context) {
    return prefs(context).getLong(PREFS_NOTIFICATION_TIMESTAMP, 0L);
  }

  /**
   * Stored as an absolute epoch time in milliseconds, with 0 when unset.
   */
  public static void saveNotificationShushedUntilMs(long notificationShushedUntilMs, Context context) {
    prefs(context).edit().putLong(PREFS_NOTIFICATION_SHUSH, notificationShushedUntilMs).commit();
  }

  public static long loadNotificationShushedUntilMs(Context context) {
    return prefs(context).getLong(PREFS_NOTIFICATION_SHUSH, 0L);
  }

  public static void saveLastNaggedMs(long timeMs, Context context) {
    prefs(context).edit().putLong(PREFS_LAST_NAG, timeMs).commit();
  }

  public static long loadLastNaggedMs(Context context) {
    return prefs(context).getLong(PREFS_LAST_NAG, 0L);
  }

  public static void saveGiftExpiryMs(long giftExpiryMs, Context context) {
    prefs(context).edit().putLong(PREFS_GIFT_EXPIRY, giftExpiryMs).commit();
  }

  public static long loadGiftExpiryMs(Context context) {
    // A set legacy flag is turned into the fixed gift expiry and then removed, so the migration
    // runs once and later reads go straight to the new key.
    if (prefs(context).getBoolean(PREFS_GIFT, false)) {
      // Old gift loaded from legacy property
      saveGiftExpiryMs(FRIEND_GIFT_EXPIRY_MS, context);
      prefs(context).edit().remove(PREFS_GIFT).commit();
      // Fall through. Even if the new pref is not yet set, it'll return 0 anyway.
    }
    return prefs(context).getLong(PREFS_GIFT_EXPIRY, 0L);
  }

  /**
   * With 2000 stored, saving 3000 stores it, saving 2000 does nothing silently, and saving 1500
   * only logs a warning and keeps 2000.
   */
  public static void saveSubscriptionExpiryMs(long expiryMs, Context context) {
    long currentExpiry = loadSubscriptionExpiryMs(context);
    if (expiryMs > currentExpiry) {
      prefs(context).edit().putLong(PREFS_SUBSCRIPTION_EXPIRY, expiryMs).commit();
    } else if (expiryMs != currentExpiry) {
      Log.w(TAG, "Refusing to reduce subscription expiry to " + expiryMs + " from " + currentExpiry);
    }
  }

  public static long loadSubscriptionExpiryMs(Context context) {
    return prefs(context).getLong(PREFS_SUBSCRIPTION_EXPIRY, 0L);
  }

  private static SharedPreferences prefs(Context context) {
    // MODE_MULTI_PROCESS asks the framework to re-read the file when another process may have
    // changed it.
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_MULTI_PROCESS);
  }

  private static void saveBool(String key, boolean value, Context context) {
    prefs(context).edit().putBoolean(key, value).commit();
  }

  private static boolean loadBool(String key, Context context) {
    return prefs(context).getBoolean(key, false);
  }
}
