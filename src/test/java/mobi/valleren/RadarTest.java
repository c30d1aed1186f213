package mobi.valleren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import mobi.valleren.model.LatLng;
import mobi.valleren.model.VallerenApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {

  /**
   * Counts an ImageView as loaded once it holds a BitmapDrawable; an empty container counts as
   * loaded.
   */
  private static boolean allLoaded(FrameLayout container) {
    for (int i = 0; i < container.getChildCount(); i++) {
      if (!(((ImageView) container.getChildAt(i)).getDrawable() instanceof BitmapDrawable)) {
        return false;
      }
    }
    return true;
  }

  @Test
  public void radarShowsServerFramesAgeAndMarker() throws Exception {
    Host.startServer();
    Host.createProviders();
    VallerenApi.INSTANCE.requestPrediction(new LatLng(-34.4, 150.9), 0, null, Host.app());
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();

    ViewFlipper flipper = activity.findViewById(R.id.radarFlipper);
    // Four frames from the server, the last one repeated twice.
    assertEquals(6, flipper.getChildCount());
    // Images load in the background, so this polls for up to ten seconds until every frame and
    // background image holds a bitmap.
    assertTrue(Host.waitFor(() -> allLoaded(flipper)
        && allLoaded(activity.findViewById(R.id.radarBgContainer))));
    assertTrue(flipper.isFlipping());

    // Each frame's age comes from its URL; the renderer starts the in-animation of a frame.
    int[] minutesAgo = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "radarView"),
        "frameMinutesAgo");
    // The oldest frame is at least 30 minutes old, and the repeated last frame shares its age with
    // the frame it copies.
    assertTrue(minutesAgo[0] >= 30 && minutesAgo[3] == minutesAgo[5] && minutesAgo[5] >= 0);
    Animation in = flipper.getInAnimation();
    ((Animation.AnimationListener) ReflectionHelpers.getField(in, "mListener")).onAnimationStart(in);
    // The age label is set when a frame's in-animation starts, so starting it by hand must fill in
    // a non-negative minute count.
    String ago = ((TextView) activity.findViewById(R.id.txtAgo)).getText().toString();
    assertTrue(ago, ago.matches("\\d+ minutes ago") && !ago.startsWith("-"));

    RadarMyLocationView marker = activity.findViewById(R.id.myLocation);
    // The marker's pixel position for this point, held in the marker's own fields.
    assertEquals(207, (int) ReflectionHelpers.getField(marker, "px"));
    assertEquals(357, (int) ReflectionHelpers.getField(marker, "py"));
    // Strokes are in the 512-unit space that the canvas scale widens.
    marker.layout(0, 0, 1024, 1024);
    // Laying out at 1024 px does not rescale the paint; the width stays 1.5.
    assertEquals(1.5f, ((Paint) ReflectionHelpers.getField(marker, "circlePaint")).getStrokeWidth(), 0);

    controller.pause();
    // Pausing the activity calls pauseRadar, which stops the flipper; resuming starts it again.
    assertTrue(!flipper.isFlipping());
    controller.resume();
    assertTrue(flipper.isFlipping());
  }
}
