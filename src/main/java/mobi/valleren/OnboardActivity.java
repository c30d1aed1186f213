/*
 * Shows four onboarding pages from bundled HTML assets in a swipeable pager, and ends onboarding
 * as soon as the last page is selected. On a first run, finishing posts a one-off upgrade
 * notification on the shared upgrade channel. The activity then records onboarding as done and
 * closes. A repeating handler task nudges the first page until the user moves on, and onDestroy
 * clears the handler so that no nudge runs after the activity is gone.
 */
package mobi.valleren;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.core.app.NotificationCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class OnboardActivity extends Activity
    implements ViewPager.OnPageChangeListener {

  private static final String[] ONBOARD_HTML_PATHS = {
      "web/app/onboard1.html",
      "web/app/onboard2.html",
      "web/app/onboard3.html",
      "web/app/onboard4.html"
  };

  /**
   * Differs from the service's ids 1 and 2, so this notification neither replaces nor is replaced
   * by the rain or nag notifications.
   */
  private static final int NOTIFICATION_ID = 12893;

  /**
   * Created on the thread that runs onCreate, so the wiggle tasks run on the main thread, where
   * the pager may be touched.
   */
  private final Handler handler = new Handler();

  @Override protected void onCreate(Bundle unused) {
    super.onCreate(unused);
    setContentView(R.layout.activity_onboard);
    ViewPager pager = (ViewPager) findViewById(R.id.pager);
    pager.setAdapter(new Adapter());
    pager.setOnPageChangeListener(this);
    scheduleWiggle();

    // Read before finishOnboarding sets the flag, so the event can tell a first viewing from a
    // repeat.
    boolean repeat = Storage.loadOnboarded(this);
    Instrumentation.t("onboarding-viewed", "repeat", repeat);
  }

  @Override protected void onDestroy() {
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  /**
   * Every 10 seconds, nudges the pager 25 px while the first page is still shown, hinting that it
   * swipes. The loop stops once the user leaves page 0, a fake drag cannot begin or the activity is
   * destroyed.
   */
  private void scheduleWiggle() {
    handler.postDelayed(new Runnable() {
      @Override public void run() {
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        if (pager.getCurrentItem() == 0) {
          if (pager.beginFakeDrag()) {
            pager.fakeDragBy(-25);
            pager.endFakeDrag();
            scheduleWiggle();
          }
        }
      }
    }, 10000);
  }

  @Override public void onPageScrolled(int unused0, float unused1, int unused2) {}
  @Override public void onPageSelected(int position) {
    // Reaching the last page (index 3 of four paths) finishes at once, so the user never swipes
    // past it.
    if (position == ONBOARD_HTML_PATHS.length - 1) {
      finishOnboarding();
    }
  }
  @Override public void onPageScrollStateChanged(int unused) {}

  private void finishOnboarding() {
    // This check limits the trial notification to the first completed onboarding; later runs go
    // straight to saving and finishing.
    if (!Storage.loadOnboarded(this)) {
      // It shares the upgrade nag's channel, as Android 8 and later drop a notification without one.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        NotificationChannel channel = new NotificationChannel("upgrade", "Upgrade",
            NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(getString(R.string.nagTitle));
        NotificationService.notificationManager(this).createNotificationChannel(channel);
      }
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "upgrade");

      builder.setContentTitle("Free alerts for your first month");
      builder.setTicker("Enjoy free alerts for your first month");
      builder.setContentText("Upgrade to Extra-Dry to keep them coming.");

      builder.setSmallIcon(R.drawable.ic_notification);
      builder.setAutoCancel(true);

      builder.setStyle(new NotificationCompat.BigTextStyle().bigText(
          "Enjoy push notifications for early warning of inbound showers, free for your first month.\n" +
          "Upgrade to Extra-Dry to keep them coming."));

      builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

      // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier matching pending intent, so a
      // tap opens a freshly built purchase intent.
      PendingIntent purchaseIntent = PendingIntent.getActivity(
          this,
          0,
          PurchaseActivity.intentToLaunchPurchase(this),
          PendingIntent.FLAG_CANCEL_CURRENT
      );
      builder.setContentIntent(purchaseIntent);

      NotificationService.notificationManager(this).notify(NOTIFICATION_ID, builder.build());

      Instrumentation.t("onboarding-notification");
    }
    // Saved on every finish, so a repeat run only marks the flag again.
    Storage.saveOnboarded(true, this);
    finish();
  }

  private class Adapter extends PagerAdapter {

    /**
     * All pages are built and start loading up front, so instantiateItem only attaches an existing
     * view and swiping back never reloads a page.
     */
    private WebView[] views;

    public Adapter() {
      views = new WebView[ONBOARD_HTML_PATHS.length];
      for (int i = 0; i < ONBOARD_HTML_PATHS.length; ++i) {
        WebView wv = new WebView(OnboardActivity.this);
        wv.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        String url = "file:///android_asset/" + ONBOARD_HTML_PATHS[i];
        wv.loadUrl(url);
        views[i] = wv;
      }
    }

    @Override public int getCount() {
      return ONBOARD_HTML_PATHS.length;
    }

    @Override public boolean isViewFromObject(View view, Object obj) {
      // The page objects are the views themselves, so an identity comparison is enough.
      return view == obj;
    }

    @Override public Object instantiateItem(ViewGroup container, int position) {
      container.addView(views[position]);
      return views[position];
    }

    @Override public void destroyItem(ViewGroup container, int position, Object obj) {
      // The WebView stays in the array after removal, so showing the page again reattaches the
      // same loaded view.
      container.removeView((View) obj);
    }
  }
}
