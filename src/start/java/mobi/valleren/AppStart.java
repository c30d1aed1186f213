package mobi.valleren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in Robolectric, the Android host here. It does the host's part only:
 * starts the prediction server stand-in, gives the device a location (-Dlocation=lat,lng),
 * grants location permission, creates the content providers, launches the manifest's launcher
 * activity and what it starts, then prints what the screen shows and writes
 * target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

  @Test
  public void start() throws Exception {
    System.out.println("Prediction server stand-in: " + Host.startServer().port());
    String[] location = System.getProperty("location", "-33.87,151.21").split(",");
    Host.createProviders();
    Host.grantLocation();
    Host.giveLocation(Double.parseDouble(location[0]), Double.parseDouble(location[1]));

    Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage("mobi.valleren");
    Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    Activity foreground = main;
    Intent started;
    while ((started = shadowOf(main).getNextStartedActivity()) != null) {
      if (started.getComponent() != null) {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
            (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        foreground = Robolectric.buildActivity(cls, started).setup().get();
      }
    }
    Host.runStartedServices();
    // The app's threads run while the main looper stays idle (the clock is left as it is).
    for (int i = 0; i < 100; i++) {
      Host.idle();
      Thread.sleep(20);
    }

    System.out.println("Foreground activity: " + foreground.getClass().getSimpleName());
    System.out.println("Radar: " + ((TextView) main.findViewById(R.id.radarName)).getText()
        + " / " + ((TextView) main.findViewById(R.id.txtAgo)).getText());
    System.out.println("Page: " + shadowOf((WebView) main.findViewById(R.id.predictionWebview))
        .getLastLoadedUrl());
    for (Notification n : shadowOf(NotificationService.notificationManager(main)).getAllNotifications()) {
      System.out.println("Notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    View decor = foreground.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
    decor.draw(new Canvas(bitmap));
    try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/screenshot.png");
  }
}
