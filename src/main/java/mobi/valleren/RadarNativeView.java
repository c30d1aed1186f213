/*
 * Fills the activity's radar layout from a prediction's "radar" JSON object. Base map images are
 * stacked in a FrameLayout, the animation frames go into a ViewFlipper, and the station name and
 * the user-location marker are set. Images load asynchronously through Picasso. The minutes since
 * each frame's UTC timestamp, parsed from its file name, are kept in frameMinutesAgo by child
 * index, and the flipper's in-animation listener shows the entry for the incoming frame. Views are
 * looked up from the activity window on every call rather than held, and pauseRadar and
 * resumeRadar stop and restart flipping.
 */
package mobi.valleren;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Shows a knockout radar animation */
public class RadarNativeView implements RadarView {
  private static final int UNKNOWN_AGO = -1;
  private static final String TAG = "RadarNativeView";
  private static final Pattern FRAME_TIMESTAMP_UTC_PATTERN = Pattern.compile(".*\\.(\\d+).png");

  /**
   * Replaced as a whole array on each update, with one entry per flipper child, so the listener
   * indexes it by displayed child.
   */
  private volatile int[] frameMinutesAgo = new int[0];

  private final Activity activity;

  public RadarNativeView(Activity activity) {
    this.activity = activity;
    // The layout must already contain the flipper with an in-animation set when this object is
    // built.
    radarFlipper().getInAnimation().setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        TextView txt = (TextView) findView(R.id.txtAgo);
        int displayed = radarFlipper().getDisplayedChild();
        int minutesAgo = frameMinutesAgo[displayed];
        // A frame whose time could not be parsed shows as "-1 minutes ago".
        txt.setText(String.format("%d minutes ago", minutesAgo));
      }

      @Override
      public void onAnimationEnd(Animation animation) {
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
      }
    });
  }

  @Override
  public void setJsonPrediction(JSONObject jsonPrediction) {
    // A prediction without "radar" leaves every view as it was.
    if (!jsonPrediction.has("radar")) {
      return;
    }

    try {
      JSONObject radarJson = jsonPrediction.getJSONObject("radar");
      String stationName = radarJson.getString("radarName");
      JSONArray bgUrls = radarJson.getJSONArray("bgUrls");
      JSONArray frameUrls = radarJson.getJSONArray("frameUrls");
      JSONArray px = radarJson.getJSONArray("pixel");

      Log.d(TAG, "Updating radar with with " + frameUrls.length() + " frames");

      // Repeat the last frame twice so the animation lingers on it
      for (int i = 0; i < 2; i++) {
        // Six frames become eight, the last two being copies of frame 5. An empty array makes
        // get(-1) throw JSONException, which is caught below before any view has changed.
        frameUrls.put(frameUrls.length(), frameUrls.get(frameUrls.length() - 1));
      }

      // Set up base maps
      radarNameView().setText(stationName.toUpperCase());
      FrameLayout bgContainer = (FrameLayout) findView(R.id.radarBgContainer);
      populateImageViews(bgContainer, bgUrls.length());

      for (int i = 0; i < bgUrls.length(); i++) {
        ImageView imageView = (ImageView) bgContainer.getChildAt(i);
        // Reversed order puts the first URL in the last child, which FrameLayout draws on top.
        String bgUrl = bgUrls.getString(bgUrls.length() - (i + 1));
        Picasso.get().load(bgUrl).into(imageView, new Callback() {
          @Override
          public void onError(Exception e) {
            Log.w(TAG, "Error loading radar image " + bgUrl);
          }

          @Override
          public void onSuccess() {
          }
        });
      }

      ViewFlipper radarFlipper = radarFlipper();
      radarFlipper.stopFlipping();
      // Stops and rewinds to the first frame before the children are swapped, so the flipper never
      // points past a shrunken child list.
      radarFlipper.setDisplayedChild(0);

      Log.i(TAG, "Populating " + frameUrls.length() + " radar frames");
      populateImageViews(radarFlipper, frameUrls.length());
      frameMinutesAgo = new int[frameUrls.length()];

      for (int i = 0; i < frameUrls.length(); i++) {
        ImageView imageView = (ImageView) radarFlipper.getChildAt(i);
        // Clears the reused view so its old frame does not show while the new image loads.
        imageView.setImageResource(android.R.color.transparent);
        String radarUrl = frameUrls.getString(i);
        Picasso.get().load(radarUrl).into(imageView);
        // Indices match flipper children because both were sized to frameUrls.length() just above.
        frameMinutesAgo[i] = radarUrlMinutesAgo(radarUrl);
      }

      // Restart flipping in case it stopped while the content was replaced
      radarFlipper.startFlipping();

      ((RadarMyLocationView) findView(R.id.myLocation)).setPixel(px.getInt(0), px.getInt(1));
    } catch (JSONException e) {
      // An error partway through is only logged, so views updated before it keep their new
      // content.
      Crashlytics.logException(e);
    }
  }

  /**
   * Parse estimated minutes-ago from a radar frame URL
   *
   * @param radarUrl radar frame URL
   * @return minutes ago, or UNKNOWN_AGO if unsuccessful.
   */
  private int radarUrlMinutesAgo(String radarUrl) {
    Matcher matcher = FRAME_TIMESTAMP_UTC_PATTERN.matcher(radarUrl);
    // The digits between the last dot and "png" are parsed as yyyyMMddkkmm in UTC, where kk is the
    // hour counted 1 to 24. A URL that does not match gives UNKNOWN_AGO.
    if (matcher.matches()) {
      String radarTimestampUtc = matcher.group(1);

      long diff;
      try {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddkkmm", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date radarDate = format.parse(radarTimestampUtc);
        Date now = new Date();
        long diffMs = now.getTime() - radarDate.getTime();
        // A difference of 90,000 ms gives 1 minute; a timestamp in the future gives a negative
        // difference, which is clamped to 0.
        diff = Math.max(TimeUnit.MILLISECONDS.toMinutes(diffMs), 0);
      } catch (ParseException e) {
        Crashlytics.logException(e);
        return UNKNOWN_AGO;
      }
      return (int) diff;
    }
    return UNKNOWN_AGO;
  }

  @Override
  public void pauseRadar() {
    Log.d(TAG, "Pausing radar");
    radarFlipper().stopFlipping();
  }

  @Override
  public void resumeRadar() {
    Log.d(TAG, "Resuming radar with " + radarFlipper().getChildCount() + " frames");
    // Checking first avoids restarting an animation that is already running.
    if (!radarFlipper().isFlipping()) {
      radarFlipper().startFlipping();
    }
  }

  /**
   * Grows or trims the child list to exactly count, reusing existing views, so repeated updates do
   * not pile up children.
   */
  private void populateImageViews(FrameLayout container, int count) {
    // Add views
    while (container.getChildCount() < count) {
      ImageView imageView = new ImageView(activity);
      imageView.setAdjustViewBounds(true);
      container.addView(imageView);
    }

    // Remove any extra views
    while (container.getChildCount() > count) {
      container.removeViewAt(container.getChildCount() - 1);
    }
  }

  private ViewFlipper radarFlipper() {
    return (ViewFlipper) findView(R.id.radarFlipper);
  }

  private View findView(int viewId) {
    return activity.getWindow().getDecorView().findViewById(viewId);
  }

  private TextView radarNameView() {
    return (TextView) findView(R.id.radarName);
  }
}
