package mobi.valleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;

import mobi.valleren.model.LatLng;
import mobi.valleren.model.VallerenApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  @Before
  public void setUp() throws Exception {
    // startServer starts only once, so all tests share one server and the valleren.api property it
    // sets.
    Host.startServer();
    Host.createProviders();
  }

  @Test
  public void showsStoredPredictionAndRefreshesOnBroadcast() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    // First run: onboarding opens, the location permission is asked, the service is started.
    Intent started = shadowOf(activity).getNextStartedActivity();
    // getNextStartedActivity returns null when the queue is empty, so this loop throws if no
    // explicit activity was started.
    while (started.getComponent() == null) {
      started = shadowOf(activity).getNextStartedActivity();
    }
    assertEquals(OnboardActivity.class.getName(), started.getComponent().getClassName());
    // No permission is granted in this test, so onResume must have asked for it.
    assertNotNull(shadowOf(activity).getLastRequestedPermission());
    assertEquals(PredictionService.class.getName(),
        shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

    // Fetches and stores a prediction for this point; the broadcast then makes updateReceiver call
    // showLatestPrediction, which reads it back.
    VallerenApi.INSTANCE.requestPrediction(new LatLng(-33.87, 151.21), 0, null, activity);
    activity.sendBroadcast(MainActivity.intentToUpdateDisplay(activity));
    // Runs the main looper so the queued broadcast reaches the receiver before the checks.
    Host.idle();

    String js = shadowOf((WebView) activity.findViewById(R.id.predictionWebview)).getLastLoadedUrl();
    // The page gets its data as a javascript: URL calling vallerenDataRefreshFn, so the last
    // loaded URL holds it.
    assertTrue(js, js.startsWith("javascript:vallerenDataRefreshFn(\""));
    assertTrue(js, js.contains("Your Location"));
    assertEquals("VALLEREN HILL", ((TextView) activity.findViewById(R.id.radarName)).getText());
  }

  @Test
  public void nagsOncePerIntervalAndNotWhileCovered() {
    NotificationManager nm = NotificationService.notificationManager(Host.app());
    android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
        .putBoolean(Host.app().getString(R.string.pref_notifications_key), true).commit();

    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    // Notifications are on, no cover is bought and no nag is recorded yet, so the first resume
    // posts exactly one notification.
    assertEquals(1, shadowOf(nm).size());
    nm.cancelAll();
    controller.pause().resume();
    // The second resume falls inside the seven-day interval, so nothing is posted.
    assertEquals(0, shadowOf(nm).size());

    // Resetting the last nag to 0 makes the interval check pass, so only the bought cover can keep
    // the next resume silent.
    Storage.saveLastNaggedMs(0, Host.app());
    Host.buyExtraDry(true);
    controller.pause().resume();
    assertEquals(0, shadowOf(nm).size());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void sharesJpegOfDisplay() throws Exception {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    shadowOf(activity).clickMenuItem(R.id.action_share);

    Intent chooser = shadowOf(activity).getNextStartedActivity();
    // Other launches, such as onboarding on a first run, come before the chooser in the queue and
    // are skipped.
    while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
      chooser = shadowOf(activity).getNextStartedActivity();
    }
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    assertEquals("mobi.valleren.fileprovider", uri.getAuthority());
    File jpeg = new File(new File(activity.getCacheDir(), "screenshots"), "valleren.jpg");
    byte[] head = java.nio.file.Files.readAllBytes(jpeg.toPath());
    // Every JPEG starts with the bytes FF D8, so this checks the written file is a JPEG and not
    // just present.
    assertEquals((byte) 0xFF, head[0]);
    assertEquals((byte) 0xD8, head[1]);
  }
}
