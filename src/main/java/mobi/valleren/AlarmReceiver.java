package mobi.valleren;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.concurrent.TimeUnit;

/**
 * Class handling global scheduled alarm.
 * <p>
 * Responsible for scheduling the alarm that wakes up the app at intervals to
 * refresh the prediction.
 */
public class AlarmReceiver extends BroadcastReceiver {

	private static final String TAG = "AlarmReceiver";

	// Wake up the app every this many seconds.
	private static final long DEFAULT_INTERVAL_SECS = TimeUnit.MINUTES.toSeconds(120);

	private static final String ACTION_TICK = "mobi.valleren.tick";

	/**
	 * The alarm is matched by this request code together with the action and target class.
	 * cancelAlarm depends on building the identical intent.
	 */
	private static final int ALARM_CODE = 192837;

	/**
	 * Schedule the periodic wakeup if notifications are enabled. Note that this
	 * is periodic and only needs to be executed once.
	 */
	public static void schedulePeriodicWakeUp(Context context) {
		// This returns without cancelling an alarm that is already scheduled; cancelAlarm does
		// that.
		if (!Configuration.notificationsEnabled(context)) {
			return;
		}
		Log.i(TAG, "Scheduling wakeup in " + DEFAULT_INTERVAL_SECS + " seconds");
		PendingIntent pendingIntent = alarmIntent(context);
		// First wakeup after one interval.
		long wakeAtMillis = System.currentTimeMillis() + (DEFAULT_INTERVAL_SECS * 1000);
		// RTC does not wake a sleeping device, and inexact timing lets the system batch firings.
		// The interval is 7,200,000 ms.
		alarmManager(context).setInexactRepeating(AlarmManager.RTC, wakeAtMillis,
				DEFAULT_INTERVAL_SECS * 1000, pendingIntent);
	}

	public static void cancelAlarm(Context context) {
		Log.i(TAG, "Cancelling periodic wakeup");
		alarmManager(context).cancel(alarmIntent(context));
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "Alarm received: " + intent.getAction());

		// Every tick refreshes the prediction.
		PredictionClass prediction = new PredictionClass(context);
		prediction.refreshPrediction();
	}

	private static PendingIntent alarmIntent(Context context) {
		Intent actionIntent = new Intent(context, AlarmReceiver.class);
		actionIntent.setAction(ACTION_TICK);
		// FLAG_UPDATE_CURRENT reuses the existing PendingIntent. Scheduling again replaces the
		// alarm instead of adding a second one.
		return PendingIntent.getBroadcast(context, ALARM_CODE, actionIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static AlarmManager alarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
