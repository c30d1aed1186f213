/*
 * Shows the stored prediction on a WebView page and on the radar, and redraws both when an
 * in-package update broadcast arrives while the activity is resumed. onCreate builds the two
 * views, checks Google Play services and opens onboarding if Storage says it has not been done.
 * Each onResume registers the receiver, reads storage, resumes the radar, asks for location
 * permission if it is missing, sends PredictionService two start commands and checks the upgrade
 * nag. onPause undoes the receiver and radar steps in the same pairing, so the two methods must
 * stay balanced. The menu opens settings, about or purchase, or shares a JPEG of the screen.
 */
package mobi.valleren;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import mobi.valleren.model.PredictionBundle;

import org.json.JSONObject;

/**
 * Shows the stored prediction in the page and on the radar, and keeps PredictionService going.
 */
public class MainActivity extends Activity {

  private static final String TAG = "MainActivity";

  /**
   * Action of the broadcast that intentToUpdateDisplay builds and updateReceiver listens for; it
   * is heard only between onResume and onPause.
   */
  private static final String ACTION_UPDATE_DISPLAY = "mobi.valleren.updateDisplay";
  // The upgrade nag is posted at most once in this interval.
  private static final long NAG_INTERVAL_MS = TimeUnit.DAYS.toMillis(7);
  /**
   * Request codes passed with the permission request and the Play services error dialog; nothing
   * in this class reads either back.
   */
  private static final int REQUEST_LOCATION_PERMISSION = 1;
  private static final int REQUEST_PLAY_SERVICES = 2;
  private static final String SCREENSHOT_FILENAME = "valleren.jpg";

  private PredictionWebViewInterface webViewInterface;
  private RadarView radarView;

  /**
   * Each update broadcast makes this re-read storage. A broadcast sent while paused is missed, and
   * the next onResume's own showLatestPrediction covers it.
   */
  private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      showLatestPrediction();
    }
  };

  /**
   * SINGLE_TOP with CLEAR_TOP reuses an instance already in the task and closes any activities
   * above it, instead of stacking a second copy.
   */
  public static Intent intentToLaunchDisplayHere(Context context) {
    Intent i = new Intent(context, MainActivity.class);
    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return i;
  }

  public static Intent intentToUpdateDisplay(Context context) {
    Intent i = new Intent(ACTION_UPDATE_DISPLAY);
    // setPackage keeps the broadcast inside this app, so only this package's receivers get it.
    i.setPackage(context.getPackageName());
    return i;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    // Set up before anything here can log; Instrumentation.t drops events while no instance
    // exists.
    Instrumentation.initialise(this);

    webViewInterface = new PredictionWebViewInterface((WebView) findViewById(R.id.predictionWebview));
    radarView = new RadarNativeView(this);

    int playServices = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
    // Any result other than SUCCESS only shows the error dialog; onCreate goes on without waiting
    // for it.
    if (playServices != ConnectionResult.SUCCESS) {
      ErrorDialogFragment errorFragment = new ErrorDialogFragment();
      errorFragment.setDialog(
          GooglePlayServicesUtil.getErrorDialog(playServices, this, REQUEST_PLAY_SERVICES));
      errorFragment.show(getFragmentManager(), "playServicesError");
    }

    // Onboarding opens on top while MainActivity stays underneath and still runs its own resume
    // steps.
    if (!Storage.loadOnboarded(this)) {
      startActivity(new Intent(this, OnboardActivity.class));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registered before the rest of onResume so no update sent from here on is lost.
    registerReceiver(updateReceiver, new IntentFilter(ACTION_UPDATE_DISPLAY));

    // Connectivity is read once per resume, not tracked while the screen is open.
    webViewInterface.setOnline(isOnline());
    showLatestPrediction();
    radarView.resumeRadar();

    // Asked on every resume while the permission is missing; the service starts below run whatever
    // the answer.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(this, new String[] {
          Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
          REQUEST_LOCATION_PERMISSION);
    }
    startService(PredictionService.intentToIncreaseLocationAccuracy(this));
    startService(PredictionService.intentToRefreshPrediction(this));

    nagIfCoverLapsed();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Must pair with the registration in onResume; Android throws IllegalArgumentException for a
    // receiver that is not registered.
    unregisterReceiver(updateReceiver);
    radarView.pauseRadar();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();
    if (id == R.id.action_settings) {
      startActivity(new Intent(this, PrefsActivity.class));
    } else if (id == R.id.action_about) {
      startActivity(new Intent(this, AboutActivity.class));
    } else if (id == R.id.action_upgrade) {
      startActivity(PurchaseActivity.intentToLaunchPurchase(this));
    } else if (id == R.id.action_share) {
      share();
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  private void showLatestPrediction() {
    PredictionBundle bundle = Storage.loadLatestPredictions(this);
    // With no stored bundle, or no prediction for the current location, nothing is redrawn and
    // both views keep what they showed.
    JSONObject json = (bundle == null) ? null : bundle.jsonForCurrentLocation();
    if (json == null) {
      Log.i(TAG, "No stored prediction to show");
      return;
    }
    // The page also gets the bundle's current address; the radar gets only the JSON.
    webViewInterface.setJsonPrediction(json, bundle.currentAddress);
    radarView.setJsonPrediction(json);
  }

  private boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = cm.getActiveNetworkInfo();
    // A null active network and one not yet connected both count as offline.
    return network != null && network.isConnected();
  }

  /** Notifications are switched on but the cover has lapsed: nag once per NAG_INTERVAL_MS. */
  private void nagIfCoverLapsed() {
    long nowMs = System.currentTimeMillis();
    boolean notificationsOn = PreferenceManager.getDefaultSharedPreferences(this)
        .getBoolean(getString(R.string.pref_notifications_key), false);
    // Example: notifications on, cover expired yesterday and last nag eight days ago gives last +
    // 7 days <= now, so it posts and stores now; a second resume later that day fails the interval
    // check and stays quiet.
    if (notificationsOn && Configuration.extraDryExpiryMs(this) <= nowMs
        && Storage.loadLastNaggedMs(this) + NAG_INTERVAL_MS <= nowMs) {
      NotificationService.postNagNotification(this);
      // Saved only after posting, so the interval runs from the last nag actually shown.
      Storage.saveLastNaggedMs(nowMs, this);
    }
  }

  private void share() {
    try {
      // Renders the whole content view to the named JPEG and gets back a content URI for it.
      Uri image = Social.renderViewToContent(this, SCREENSHOT_FILENAME, android.R.id.content);
      Intent send = new Intent(Intent.ACTION_SEND);
      send.setType("image/jpeg");
      send.putExtra(Intent.EXTRA_STREAM, image);
      // The read grant lets the chosen app open the content URI.
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(Intent.createChooser(send, getString(R.string.action_share)));
    } catch (IOException e) {
      // A failed render is only reported to Crashlytics; no chooser opens and the user is shown no
      // error.
      Crashlytics.logException(e);
    }
  }
}
