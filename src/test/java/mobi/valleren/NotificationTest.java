/*
 * Tests the rain notification through simulated pushes. Each push starts NotificationService with
 * a messaging event, moves the device to a place and waits for the PredictionClass log line that
 * names the outcome. RAIN is a place whose pushes update the notification once cover is bought,
 * and DRY one whose pushes clear it. The tests check loud then quiet posting, clearing, swipe
 * dismissal and the shush action's time window.
 */
package mobi.valleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import mobi.valleren.model.PredictionBundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The rain notification's rules, driven by pushes, and its dismiss and shush actions. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
  private static final double[] RAIN = {-33.87, 151.21};
  private static final double[] DRY = {-33.5, 152.2};
  private final Application context = Host.app();
  private final NotificationManager nm = NotificationService.notificationManager(context);

  @Before
  public void setUp() throws Exception {
    Host.startServer();
    Host.grantLocation();
  }

  /** A push arrives while the device is at the place; returns once its outcome is logged. */
  private void push(double[] place, String outcome) throws Exception {
    // Cleared so that a matching line left by an earlier push cannot end the wait early.
    ShadowLog.clear();
    Robolectric.buildService(NotificationService.class,
        new Intent("com.google.firebase.MESSAGING_EVENT")).create().startCommand(0, 1);
    Host.idle();
    // The location fix is given after the service has started and the looper has run its start-up.
    Host.giveLocation(place[0], place[1]);
    // waitFor polls for up to ten seconds and lets the app's threads and loopers run, since the
    // outcome is logged off the test thread.
    assertTrue(outcome, Host.waitFor(() -> ShadowLog.getLogsForTag("PredictionClass").stream()
        .anyMatch(item -> item.msg.equals(outcome))));
    // Posting can lag the log line, so an update also waits until exactly one notification is
    // shown.
    if (outcome.equals("Updating notification")) {
      assertTrue(Host.waitFor(() -> shadowOf(nm).size() == 1));
    }
  }

  private Notification rainNotification() {
    return shadowOf(nm).getNotification(NotificationService.RAIN_NOTIFICATION_ID);
  }

  @Test
  public void loudPostsQuietRepostsWhileActiveClearCancels() throws Exception {
    push(RAIN, "Skipping notification: disabled");
    assertEquals(0, shadowOf(nm).size());

    // Turns notifications on and buys a year of cover, so the next rainy push is no longer
    // skipped.
    Host.buyExtraDry(true);
    push(RAIN, "Updating notification");
    assertTrue(Storage.loadNotificationActive(context));
    // Posted loud: with lights.
    assertTrue((rainNotification().flags & Notification.FLAG_SHOW_LIGHTS) != 0);
    PredictionBundle bundle = Storage.loadLatestPredictions(context);
    // The stored timestamp is in seconds: the prediction's clock time in milliseconds divided by
    // 1000.
    assertEquals(bundle.predictionForCurrentLocation().clockTime().getTime() / 1000,
        Storage.loadNotificationTimestamp(context));
    assertEquals(bundle.predictionForCurrentLocation().summary(),
        rainNotification().extras.getString(Notification.EXTRA_TITLE));

    // Cancelling through the manager leaves the stored active flag set, so the next rainy push
    // reposts, this time quietly.
    nm.cancelAll();
    push(RAIN, "Updating notification");
    // Reposted quietly: without lights.
    assertEquals(0, rainNotification().flags & Notification.FLAG_SHOW_LIGHTS);

    push(DRY, "No notification active");
    assertEquals(0, shadowOf(nm).size());
    assertFalse(Storage.loadNotificationActive(context));

    // A rainy push after a clear does not bring the notification back.
    push(RAIN, "No notification active");
    assertEquals(0, shadowOf(nm).size());
  }

  @Test
  public void dismissAndShushActions() throws Exception {
    Host.buyExtraDry(true);
    push(RAIN, "Updating notification");
    // The delete intent is what a swipe sends; deliverBroadcast builds the receiver it names and
    // runs it.
    Host.deliverBroadcast(rainNotification().deleteIntent);
    assertEquals(0, shadowOf(nm).size());
    assertFalse(Storage.loadNotificationActive(context));

    // Zeroing the timestamp makes the same prediction post again on the next push.
    Storage.saveNotificationTimestamp(0, context);
    push(RAIN, "Updating notification");
    long before = System.currentTimeMillis();
    // The first action is the shush.
    Host.deliverBroadcast(rainNotification().actions[0].actionIntent);
    assertEquals(0, shadowOf(nm).size());
    long until = Storage.loadNotificationShushedUntilMs(context);
    // Outside the evening the shush lasts at least four hours (4 × 3600 × 1000 ms); in the evening
    // only a later time is required.
    assertTrue(NotificationService.isEvening() || until - before >= 4 * 3600 * 1000L);
    assertTrue(until > before);

    push(RAIN, "Skipping notification: shushed");
    assertEquals(0, shadowOf(nm).size());
  }
}
