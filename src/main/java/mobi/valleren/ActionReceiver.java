package mobi.valleren;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Handles button presses from notification and user dismissing the notification.
 */
public class ActionReceiver extends BroadcastReceiver {

	private static final String TAG = "ActionReceiver";

	// Intent extra key naming the notification action.
	public static final String ACTION_NOTIFICATION = "action";
	// ACTION_NOTIFICATION value for the action the user clicks to hide the notification.
	public static final String ACTION_DISMISS_NOTIFICATION = "mobi.valleren.dismiss";
	// ACTION_NOTIFICATION value for the action the user clicks to stop notifications for a while.
	public static final String ACTION_SHUSH_NOTIFICATION = "mobi.valleren.shush";
	// How long notifications stay stopped when shushed during the day.
	private static final long SHUSH_TIME_DAY_MS = TimeUnit.HOURS.toMillis(4);

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getStringExtra(ACTION_NOTIFICATION);
		// Any other action value only closes the system dialogs below.
		if (action.equals(ACTION_DISMISS_NOTIFICATION)) {
			Log.i(TAG, "Notification dismissed");
			// Removes only the rain notification and resets its active flag.
			NotificationService.clearNotification(context);
		} else if (action.equals(ACTION_SHUSH_NOTIFICATION)) {
			Log.i(TAG, "Notification shushed");
			NotificationService.notificationManager(context).cancel(NotificationService.RAIN_NOTIFICATION_ID);
			// In the evening the shush lasts until the next morning. Otherwise it lasts four hours
			// from now.
			long shushedUntil = NotificationService.isEvening() ?
					// Tomorrow morning.
					tomorrowMorningMs() :
					(System.currentTimeMillis() + SHUSH_TIME_DAY_MS);
			Storage.saveNotificationShushedUntilMs(shushedUntil, context);
		}
		// Close any opened dialogs.
		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
	}

	/**
	 * Gives 06:00:00 local time on the next day, with milliseconds left as they are. Called at
	 * 22:15 on the 3rd, it returns 06:00 on the 4th.
	 */
	private static long tomorrowMorningMs() {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		calendar.set(Calendar.HOUR_OF_DAY, 6);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		return calendar.getTimeInMillis();
	}
}
