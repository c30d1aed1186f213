package mobi.valleren;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import com.squareup.picasso.PicassoProvider;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import mobi.valleren.billing.IabHelper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import server.PredictionServer;

/** Plays the parts of Android, the device and the user around the app, for tests and the start. */
public class Host {
  static final String SKU_EXTRADRY = "mobi.valleren.extradry.1year";
  private static PredictionServer server;

  /** Starts the prediction server stand-in once and points VallerenApi at it. */
  public static synchronized PredictionServer startServer() throws IOException {
    if (server == null) {
      server = PredictionServer.start("stubs/server/radar.json", 0);
      System.setProperty("valleren.api", "http://127.0.0.1:" + server.port());
    }
    return server;
  }

  public static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** Creates the manifest's content providers, as Android does at process start. */
  public static void createProviders() {
    Robolectric.setupContentProvider(PicassoProvider.class, "mobi.valleren.com.squareup.picasso");
  }

  public static void grantLocation() {
    shadowOf(app()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  /** The device gets a fix from both location providers. */
  public static void giveLocation(double lat, double lng) {
    LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
      Location location = new Location(provider);
      location.setLatitude(lat);
      location.setLongitude(lng);
      location.setAccuracy(50);
      location.setTime(System.currentTimeMillis());
      shadowOf(lm).simulateLocation(location);
    }
    idle();
  }

  /** The user switches notifications on and buys a year through the purchase screen. */
  public static void buyExtraDry(boolean notificationsOn) {
    android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
        .putBoolean(app().getString(R.string.pref_notifications_key), notificationsOn).commit();
    IabHelper.testSetPrice(SKU_EXTRADRY, "$4.99");
    IabHelper.testSetNextPurchaseCompletes(true);
    PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
    ((Button) activity.findViewById(R.id.btnPurchase)).performClick();
    IabHelper.testSetPrice(SKU_EXTRADRY, null);
    IabHelper.testSetOwned(null);
  }

  /** Android starts each service that the app asked for and hands it the intent. */
  public static void runStartedServices() throws Exception {
    Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    Intent intent;
    while ((intent = shadowOf(app()).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      if (!running.containsKey(name)) {
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
        running.put(name, Robolectric.buildService(cls, intent).create());
        idle();
      }
      running.get(name).withIntent(intent).startCommand(0, running.size());
      idle();
    }
  }

  /** Android hands a broadcast PendingIntent to the manifest receiver that it names. */
  public static void deliverBroadcast(PendingIntent pendingIntent) throws Exception {
    Intent intent = shadowOf(pendingIntent).getSavedIntent();
    BroadcastReceiver receiver = (BroadcastReceiver)
        Class.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance();
    receiver.onReceive(app(), intent);
    idle();
  }

  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the main looper and the app's threads run until the condition holds. */
  public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
    while (System.nanoTime() < deadline) {
      // Time moves on for the delayed messages of the app's and its libraries' loopers too.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      if (condition.getAsBoolean()) {
        return true;
      }
      Thread.sleep(20);
    }
    return false;
  }
}
