/*
 * Turns incoming push messages into a prediction refresh, and builds the rain and upgrade-nag
 * notifications that other classes post. A received message starts
 * PredictionClass.refreshPrediction, whose result may come back through postRainNotification.
 * clearNotification cancels the rain notification and marks it inactive in Storage, and
 * PredictionClass reads that flag before deciding to post again. Both posting methods create their
 * channel first on Android 8 and later, because the builder names a channel id that must exist
 * there. Each kind of notification has a fixed id, so posting again replaces the earlier one
 * instead of stacking.
 */
package mobi.valleren;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Calendar;
import java.util.Random;

import mobi.valleren.model.Prediction;

public class NotificationService extends FirebaseMessagingService {
  private static final String LOG = "NotificationService";
  private FirebaseAnalytics mFirebaseAnalytics;

  /**
   * These fixed ids let notify replace, and cancel remove, a single notification of each kind.
   */
  public static final int RAIN_NOTIFICATION_ID = 1;
  public static final int NAG_NOTIFICATION_ID = 2;
  private static final int FLASH_COLOUR = Color.argb(0xFF, 0x00, 0xDC, 0xFF);
  /**
   * Durations in ms, starting with the delay before the first buzz: wait 0, on 200, off 200, on
   * 200, which gives two short buzzes.
   */
  private static final long[] VIBRATION_PATTERN = {0, 200, 200, 200};
  /**
   * LED pattern used for loud posts: 400 ms on, then 700 ms off.
   */
  private static final int FLASH_ON_MS = 400;
  private static final int FLASH_OFF_MS = 700;


  @Override
  public void onNewToken(@NonNull String s) {
    super.onNewToken(s);
    Log.d(LOG, "New Token: "+s);
  }

  @Override
  public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
    Log.d(LOG, "onMessageReceived");
    // Every push message, whatever its payload, only triggers a fresh prediction fetch; the
    // message content is never read here.
    new PredictionClass(this).refreshPrediction();
    // The event carries an empty bundle, so it only counts how many messages arrive.
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    Bundle bundle = new Bundle();
    mFirebaseAnalytics.logEvent("Notification_Received", bundle);
  }

  /**
   * Package-visible so that OnboardActivity and this class share one way of getting the system
   * service.
   */
  static NotificationManager notificationManager(Context ctx) {
    return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Marking the notification inactive means PredictionClass posts no further quiet updates until a
   * later loud prediction sets it active again.
   */
  public static void clearNotification(Context ctx) {
    notificationManager(ctx).cancel(RAIN_NOTIFICATION_ID);
    Storage.saveNotificationActive(false, ctx);
  }

  static void postRainNotification(Prediction prediction, boolean loud, Context ctx) {
    NotificationManager nm = notificationManager(ctx);
    // Creating a channel with an id that already exists does no harm, so this runs on every post
    // instead of once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The user-visible name of the channel.
      CharSequence name = "Weather";
      // The user-visible description of the channel.
      String description = "Weather notifications";
      int importance = NotificationManager.IMPORTANCE_DEFAULT;
      NotificationChannel notificationChannel = new NotificationChannel("weather", name, importance);
      notificationChannel.setDescription(description);
      nm.createNotificationChannel(notificationChannel);
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "weather")
            .setContentTitle(prediction.summary())
            .setContentText("Later today: " + prediction.forecast())
            .setTicker(prediction.summary())
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    }

    // Quiet updates change only the text. A loud prediction adds sound and vibration, but each
    // also needs its user preference, which reads as off when unset.
    if (loud) {
      if (boolPref(R.string.pref_notifications_sound_key, ctx)) {
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
      }
      if (boolPref(R.string.pref_notifications_vibrate_key, ctx)) {
        builder.setVibrate(VIBRATION_PATTERN);
      }
      // The light has no preference of its own, so every loud post sets it.
      builder.setLights(FLASH_COLOUR, FLASH_ON_MS, FLASH_OFF_MS);
    }

    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
    Bundle bundle = new Bundle();
    firebaseAnalytics.logEvent("Notification_Show", bundle);

    // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a tap always
    // opens the display with a freshly built intent.
    builder.setContentIntent(PendingIntent.getActivity(
            ctx,
            0,
            MainActivity.intentToLaunchDisplayHere(ctx),
            PendingIntent.FLAG_CANCEL_CURRENT
    ));

    // dismiss button
    Intent dismissIntent = new Intent(ctx, ActionReceiver.class);
    dismissIntent.putExtra(ActionReceiver.ACTION_NOTIFICATION, ActionReceiver.ACTION_DISMISS_NOTIFICATION);
    // This becomes the delete intent below, so swiping the notification away reports to
    // ActionReceiver; it is not shown as a button.
    PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(
            ctx,
            0,
            dismissIntent,
            PendingIntent.FLAG_UPDATE_CURRENT);

    // shush button
    String shushLabel = isEvening() ? "Shush  \uD83C\uDF16" : "Shush";
    Intent shushIntent = new Intent(ctx, ActionReceiver.class);
    shushIntent.putExtra(ActionReceiver.ACTION_NOTIFICATION, ActionReceiver.ACTION_SHUSH_NOTIFICATION);
    // The dismiss and shush intents differ only in their extra, which PendingIntent matching
    // ignores. They therefore use request codes 0 and 1 so that they stay separate pending
    // intents.
    PendingIntent shushPendingIntent = PendingIntent.getBroadcast(
            ctx, 1, shushIntent, PendingIntent.FLAG_UPDATE_CURRENT
    );

    // Shush is the only visible action; from 19:00 onward its label gets an extra suffix, as
    // isEvening decides.
    builder.addAction(R.drawable.ic_notification_shush, shushLabel, shushPendingIntent);
    builder.setDeleteIntent(dismissPendingIntent);

    // Reusing RAIN_NOTIFICATION_ID updates the existing notification in place.
    nm.notify(RAIN_NOTIFICATION_ID, builder.build());
  }

  static void postNagNotification(Context ctx) {
    NotificationManager nm = notificationManager(ctx);
    // The user-visible name of the channel.
    CharSequence channelName = "Upgrade";
    // The user-visible description of the channel.
    String channelDescription = ctx.getString(R.string.nagTitle);
    int importance = NotificationManager.IMPORTANCE_DEFAULT;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel = new NotificationChannel("upgrade", channelName, importance);
      notificationChannel.setDescription(channelDescription);
      nm.createNotificationChannel(notificationChannel);
    }

    String[] nagMessages        = ctx.getResources().getStringArray(R.array.nagMessages);

    String title                = ctx.getString(R.string.nagTitle);
    // nextInt throws if the array is empty, so the resource must hold at least one message. For
    // example, with 3 messages the index is 0, 1 or 2.
    String message              = nagMessages[new Random().nextInt(nagMessages.length)];

    NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "upgrade")
        .setContentTitle(title)
        .setContentText(message)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
        .setTicker(title)
        .setSmallIcon(R.drawable.ic_notification)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    // Unlike the rain notification, the nag always asks for sound, with no loud flag or preference
    // check.
    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

    PendingIntent purchaseIntent = PendingIntent.getActivity(
        ctx,
        0,
        PurchaseActivity.intentToLaunchPurchase(ctx),
        PendingIntent.FLAG_CANCEL_CURRENT
    );
    builder.setContentIntent(purchaseIntent);
    // The tap target and the action button share one pending intent, so both open the purchase
    // screen.
    builder.addAction(R.drawable.ic_notification, "Upgrade now", purchaseIntent);

    nm.notify(NAG_NOTIFICATION_ID, builder.build());
  }

  private static boolean boolPref(int prefKeyRes, Context ctx) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    // A missing key reads as false, so sound and vibration stay off until the user turns them on.
    return prefs.getBoolean(stringRes(prefKeyRes, ctx), false);
  }

  private static String stringRes(int resId, Context ctx) {
    return ctx.getResources().getString(resId);
  }

  /**
   * Uses the device's default time zone. Hours 19 through 23 count as evening; from midnight on
   * they do not.
   */
  public static boolean isEvening() {
    Calendar calendar = Calendar.getInstance();
    return calendar.get(Calendar.HOUR_OF_DAY) >= 19;
  }
}
