/*
 * Checks Storage's expiry rules and the notification gate in Configuration, writing straight to
 * shared preferences where a test needs a starting state.
 */
package mobi.valleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
  private final Context context = Host.app();

  @Test
  public void subscriptionExpiryOnlyMovesForward() {
    Storage.saveSubscriptionExpiryMs(2000, context);
    // An earlier expiry is ignored, so 1500 leaves 2000 in place, while 3000 replaces it.
    Storage.saveSubscriptionExpiryMs(1500, context);
    assertEquals(2000, Storage.loadSubscriptionExpiryMs(context));
    Storage.saveSubscriptionExpiryMs(3000, context);
    assertEquals(3000, Storage.loadSubscriptionExpiryMs(context));
  }

  @Test
  public void legacyGiftFlagIsMigratedOnce() {
    // A legacy boolean in the "prefs" file is read back as a fixed gift expiry.
    context.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("gift", true).commit();
    assertEquals(1577836800000L, Storage.loadGiftExpiryMs(context));
    // Once a gift expiry is saved, the legacy flag no longer decides the value.
    Storage.saveGiftExpiryMs(5, context);
    assertEquals(5, Storage.loadGiftExpiryMs(context));
    // The later of gift and subscription is the cover.
    Storage.saveSubscriptionExpiryMs(4, context);
    // With gift 5 and subscription 4, the cover is the larger, 5.
    assertEquals(5, Configuration.extraDryExpiryMs(context));
  }

  @Test
  public void notificationsNeedSettingOnAndCoverAfterNow() {
    String key = context.getString(R.string.pref_notifications_key);
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, true).commit();
    // The setting is on but nothing was bought, so notifications stay off.
    assertFalse(Configuration.notificationsEnabled(context));

    Host.buyExtraDry(false);
    // After buyExtraDry(false) the gate is still closed until the setting is written true again.
    assertFalse(Configuration.notificationsEnabled(context));
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, true).commit();
    assertTrue(Configuration.notificationsEnabled(context));
  }
}
