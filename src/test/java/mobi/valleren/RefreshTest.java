/*
 * Runs the app's refresh paths under Robolectric against the server that Host starts before each
 * test, with extra-dry bought and location granted. Each test starts a path, gives a fix through
 * Host, then polls with Host.waitFor until the shadow notification manager holds exactly one
 * notification. The service test delivers start intents itself through startCommand. It takes the
 * location update from the shadow's started services. It gets past the request throttle by
 * rewriting the service's lastRequestTime field through reflection.
 */
package mobi.valleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import mobi.valleren.model.PredictionBundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/** Background refresh: the service, the alarm tick and a push each lead to a rain notification. */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
  private final Application context = Host.app();
  private final NotificationManager nm = NotificationService.notificationManager(context);

  @Before
  public void setUp() throws Exception {
    Host.startServer();
    Host.buyExtraDry(true);
    Host.grantLocation();
  }

  /**
   * True only when a bundle is stored and its current location prints as ll, so it relies on
   * LatLng's "lat,lng" text, for example "-33.86,151.21"; a missing bundle gives false.
   */
  private boolean predictedAt(String ll) {
    PredictionBundle bundle = Storage.loadLatestPredictions(context);
    return bundle != null && bundle.currentLocation.toString().equals(ll);
  }

  @Test
  public void predictionServicePollsAndFollowsLocation() throws Exception {
    Host.giveLocation(-33.87, 151.21);
    ServiceController<PredictionService> service =
        Robolectric.buildService(PredictionService.class).create();
    Host.idle();
    service.withIntent(PredictionService.intentToRefreshPrediction(context)).startCommand(0, 1);

    assertTrue(Host.waitFor(() -> shadowOf(nm).size() == 1));
    assertTrue(Host.waitFor(() -> !shadowOf(context).getBroadcastIntents().isEmpty()));
    // The first broadcast must carry the same action as MainActivity's display-update intent.
    assertEquals(MainActivity.intentToUpdateDisplay(context).getAction(),
        shadowOf(context).getBroadcastIntents().get(0).getAction());
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    assertNotNull(shadowOf(am).getNextScheduledAlarm());

    // A fix 1 km away arrives through the location PendingIntent.
    Host.giveLocation(-33.86, 151.21);
    // Robolectric only records the service start caused by the fix, so the test takes that intent
    // and runs it on the same controller.
    Intent update = shadowOf(context).getNextStartedService();
    assertNotNull(update.getParcelableExtra("com.google.android.location.LOCATION"));
    service.withIntent(update).startCommand(0, 2);
    // The update broadcast comes once the request is over.
    assertTrue(Host.waitFor(() -> shadowOf(context).getBroadcastIntents().size() == 2));
    assertTrue(predictedAt("-33.86,151.21"));

    // Within 30 s and 300 m no new prediction is requested; after 30 s it is.
    Host.giveLocation(-33.858, 151.21);
    service.withIntent(PredictionService.intentToRefreshPrediction(context)).startCommand(0, 3);
    // Gives a skipped refresh time to show if it did run; the stored location must still be the
    // old one.
    Thread.sleep(500);
    assertTrue(predictedAt("-33.86,151.21"));
    // Moving the last request 31 s into the past passes the 30 s limit without waiting; renaming
    // that field breaks this line.
    ReflectionHelpers.setField(service.get(), "lastRequestTime", System.currentTimeMillis() - 31000);
    service.withIntent(PredictionService.intentToRefreshPrediction(context)).startCommand(0, 4);
    assertTrue(Host.waitFor(() -> predictedAt("-33.858,151.21")));
  }

  @Test
  public void alarmTickRefreshes() throws Exception {
    AlarmReceiver.schedulePeriodicWakeUp(context);
    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    // Fires the alarm's PendingIntent by hand; the fix is given only after the tick.
    Host.deliverBroadcast(shadowOf(am).getNextScheduledAlarm().operation);
    Host.giveLocation(-33.87, 151.21);
    assertTrue(Host.waitFor(() -> shadowOf(nm).size() == 1));
  }

  @Test
  public void pushRefreshes() throws Exception {
    // The FirebaseMessagingService stub hands a start intent with this action to onMessageReceived
    // and then stops the service.
    Robolectric.buildService(NotificationService.class,
        new Intent("com.google.firebase.MESSAGING_EVENT")).create().startCommand(0, 1);
    Host.idle();
    Host.giveLocation(-33.87, 151.21);
    assertTrue(Host.waitFor(() -> shadowOf(nm).size() == 1));
  }
}
