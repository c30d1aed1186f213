/*
 * Drives the onboarding, about and settings screens under Robolectric and checks what each leaves
 * behind: notifications, stored flags, loaded URLs, analytics log lines and saved preference
 * strings. Settings are always reached through the main screen's menu by
 * openSettingsFromMainScreen, so the main activity's menu wiring is covered too. Analytics is
 * checked through ShadowLog, since the FirebaseAnalytics stub writes events and user properties to
 * android.util.Log. Time ranges are stored as "first:second" strings and shown as a seek bar's
 * progress and secondary progress.
 */
package mobi.valleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  @Test
  public void onboardingLastPageFinishesAndWelcomesOnce() {
    NotificationManager nm = NotificationService.notificationManager(Host.app());
    // The second run proves the welcome is sent once: the count must still be 1 and the onboarded
    // flag stays set.
    for (int run = 0; run < 2; run++) {
      OnboardActivity activity = Robolectric.buildActivity(OnboardActivity.class).setup().get();
      ViewPager pager = activity.findViewById(R.id.pager);
      assertEquals(4, pager.getAdapter().getCount());
      // Reaching the third of four pages must not finish the activity; only the last page, index
      // 3, does.
      pager.setCurrentItem(2);
      assertFalse(activity.isFinishing());
      pager.setCurrentItem(3);
      assertTrue(activity.isFinishing());
      assertTrue(Storage.loadOnboarded(activity));
      assertEquals(1, shadowOf(nm).size());
    }
    // The first notification's channel must be registered with the manager, or Android O and later
    // would not show it.
    assertNotNull(nm.getNotificationChannel(shadowOf(nm).getAllNotifications().get(0).getChannelId()));

    // Back on the first page: the page wiggle stops with the activity.
    Robolectric.buildActivity(OnboardActivity.class).setup().pause().stop().destroy();
    // With the activity destroyed, ten seconds of main-looper time must leave nothing scheduled,
    // so the repeating wiggle was removed and not just paused.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
  }

  @Test
  public void aboutLoadsItsPage() throws Exception {
    AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
    WebView webView = activity.findViewById(R.id.predictionWebview);
    // The page comes from the app's assets through the android_asset URL.
    assertEquals("file:///android_asset/web/app/about.html", shadowOf(webView).getLastLoadedUrl());
    // Opening the asset throws an IOException if about.html is not packaged, so this checks the
    // file as well as the URL.
    activity.getAssets().open("web/app/about.html").close();
  }

  /**
   * Clicking the settings item may start other activities first, so started intents are skipped
   * until one names PrefsActivity; an intent without a component counts as no match.
   */
  private PrefsActivity openSettingsFromMainScreen() {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(main).clickMenuItem(R.id.action_settings);
    Intent intent = shadowOf(main).getNextStartedActivity();
    while (!PrefsActivity.class.getName().equals(intent.getComponent() == null
        ? null : intent.getComponent().getClassName())) {
      intent = shadowOf(main).getNextStartedActivity();
    }
    return Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
  }

  @Test
  public void settingsShowPreferencesAndRecordChanges() {
    PrefsActivity activity = openSettingsFromMainScreen();
    PreferenceFragment fragment =
        (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.prefsFragment);
    // Each listed key must resolve to a preference in the fragment.
    for (int key : new int[] {R.string.pref_notifications_key, R.string.pref_notifications_sound_key,
        R.string.pref_notifications_vibrate_key, R.string.pref_quiet_hours_key,
        R.string.pref_alert_hours_key}) {
      assertNotNull(fragment.findPreference(activity.getString(key)));
    }

    // Clearing first keeps log lines from setup from satisfying the checks below.
    ShadowLog.clear();
    PreferenceManager.getDefaultSharedPreferences(activity).edit()
        .putBoolean(activity.getString(R.string.pref_notifications_key), true).commit();
    // The commit alone must trigger the logging; the expected text matches the stub's "event name
    // params" and "user property name=value" formats.
    assertTrue(logged("event setting-changed"));
    assertTrue(logged("user property notifications=true"));
  }

  @Test
  public void timeRangesPersistAndRestoreTheirValue() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
    String quiet = Host.app().getString(R.string.pref_quiet_hours_key);
    String alert = Host.app().getString(R.string.pref_alert_hours_key);
    // The alert range is stored before the screen opens, so binding must read it back.
    prefs.edit().putString(alert, "8:20").commit();

    PrefsActivity activity = openSettingsFromMainScreen();
    // Opening settings writes the default for the quiet range, which was never set.
    assertEquals("0:1440", prefs.getString(quiet, null));
    PreferenceFragment fragment =
        (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.prefsFragment);
    TimeRangePreferenceWithSeekBar pref =
        (TimeRangePreferenceWithSeekBar) fragment.findPreference(alert);
    View row = pref.getView(null, new ListView(activity));
    SeekBar seekBar = row.findViewById(R.id.seekbar);
    // "8:20" splits into progress 8 and secondary progress 20.
    assertEquals(8, seekBar.getProgress());
    assertEquals(20, seekBar.getSecondaryProgress());

    seekBar.setProgress(30);
    // Saving happens when tracking stops; moving to 30 keeps the second part, giving "30:20".
    pref.onStopTrackingTouch(seekBar);
    assertEquals("30:20", prefs.getString(alert, null));
    // Binding the quiet row again must not overwrite its stored value.
    fragment.findPreference(quiet).getView(null, new ListView(activity));
    assertEquals("0:1440", prefs.getString(quiet, null));
  }

  /**
   * True when any captured log message contains text as a substring, whatever its tag or level.
   */
  private static boolean logged(String text) {
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      if (item.msg.contains(text)) {
        return true;
      }
    }
    return false;
  }
}
