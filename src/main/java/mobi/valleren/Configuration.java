package mobi.valleren;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Contains global application configuration.
 */
public class Configuration {

	private static final String TAG = "Configuration";

	/**
	 * Returns whether the app should be notifying or not, based on the user
	 * preference and whether the subscription or gift is still valid.
	 * 
	 * @param context
	 *            The context used to read user preferences and stored expiry
	 *            times
	 */
	static boolean notificationsEnabled(Context context) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		long maxSubsExpiryMs = extraDryExpiryMs(context);
		long nowMs = System.currentTimeMillis();
		// An expiry exactly equal to now counts as lapsed.
		boolean paidUntilMs = (maxSubsExpiryMs > nowMs);
		// After expiry the logged seconds are negative.
		Log.i(TAG, String.format("Subscribed until %d (%ds)", maxSubsExpiryMs,
				(maxSubsExpiryMs - nowMs) / 1000));
		// Notifications stay off until the user turns this preference on.
		boolean userChoice = settings.getBoolean(
				context.getResources().getString(R.string.pref_notifications_key),
				false);
		return userChoice && paidUntilMs;
	}

	/**
	 * Get maximum expiry time for either ways to subscribe.
	 */
	static long extraDryExpiryMs(Context context) {
		long giftedExpiry = Storage.loadGiftExpiryMs(context);
		long paidExpiry = Storage.loadSubscriptionExpiryMs(context);
		// The later date wins. For a gift expiring at 1000 and payment at 500, this returns 1000.
		return Math.max(giftedExpiry, paidExpiry);
	}
}
