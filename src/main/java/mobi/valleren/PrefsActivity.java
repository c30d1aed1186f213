/*
 * Settings screen: preferences come from an XML resource, and each change is reported to
 * instrumentation with its key and new value. A change to the notifications key is also recorded
 * as a user property. The change listener registered in onCreate is removed in onDestroy, so it
 * lives exactly as long as the activity.
 */
package mobi.valleren;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

/**
 * Settings activity.
 */
public class PrefsActivity extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  /**
   * Builds the preference list from R.xml.preferences.
   */
  public static class PrefsFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.preferences);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getActionBar().setDisplayHomeAsUpEnabled(true);
    getActionBar().setTitle(R.string.action_settings);

    setContentView(R.layout.activity_prefs);

    SharedPreferences sharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(this);
    sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    Instrumentation.t("settings-viewed");
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    SharedPreferences sharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(this);
    sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
    // getAll returns the value whatever its stored type; it is null when the key was removed.
    Object value = preferences.getAll().get(key);
    Instrumentation.t("setting-changed", key, value);
    // Only the notifications key is also written to the user profile.
    if (key.equals(this.getResources().getString(R.string.pref_notifications_key))) {
        Instrumentation.instance().people("notifications", value);
    }
  }
}
