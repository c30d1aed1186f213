/*
 * Draws a ring with four diagonal ticks around a point given in a 512-unit coordinate space,
 * scaled to the view's current width. setPixel stores the point and requests layout and a redraw.
 * onLayout turns the width into a scale factor, and onDraw applies that scale to the canvas before
 * drawing in 512-unit coordinates.
 */
package mobi.valleren;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** Bullseye view for indicating the user's position on the radar image */
public class RadarMyLocationView extends View {
  private static final float CIRCLE_RADIUS = 4f;
  private static final float CROSSHAIR_RADIUS = 12f;

  private final Paint circlePaint = new Paint();
  private final Paint crosshairPaint = new Paint();

  private final RectF circleBound = new RectF();

  private int px;
  private int py;
  /**
   * Stays 1 until the first layout, so a draw before then uses raw pixel coordinates.
   */
  private float scale = 1;

  public RadarMyLocationView(Context context) {
    super(context);
    init();
  }

  public RadarMyLocationView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public RadarMyLocationView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    final int color = Color.argb(200, 250, 54, 25);
    circlePaint.setStyle(Paint.Style.STROKE);
    circlePaint.setColor(color);
    crosshairPaint.setStyle(Paint.Style.STROKE);
    crosshairPaint.setColor(color);
  }

  /** Set the map pixel location at which to draw the indicator */
  public void setPixel(int px, int py) {
    this.px = px;
    this.py = py;
    requestLayout();
    invalidate();
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    int width = right - left;
    // A width of 1024 gives scale 2, so the point (256, 256) lands at (512, 512) pixels and the
    // ring's radius of 4 becomes 8 pixels.
    scale = width / 512f;

    // Stroke widths are in 512-unit space too; onDraw's canvas scale widens them.
    circlePaint.setStrokeWidth(1.5f);
    crosshairPaint.setStrokeWidth(2f);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    canvas.scale(scale, scale);

    circleBound.set(px - CIRCLE_RADIUS, py - CIRCLE_RADIUS, px + CIRCLE_RADIUS, py + CIRCLE_RADIUS);
    canvas.drawArc(circleBound, 0, 360, false, circlePaint);

    // Rotating 45 degrees about the point turns the four axis-aligned lines below into an X.
    canvas.rotate(45, px, py);
    // Each tick runs from the ring's edge at radius 4 out to radius 12, so ticks and ring never
    // overlap.
    canvas.drawLine(px, py + CIRCLE_RADIUS, px, py + CROSSHAIR_RADIUS, crosshairPaint);
    canvas.drawLine(px, py - CIRCLE_RADIUS, px, py - CROSSHAIR_RADIUS, crosshairPaint);
    canvas.drawLine(px + CIRCLE_RADIUS, py, px + CROSSHAIR_RADIUS, py, crosshairPaint);
    canvas.drawLine(px - CIRCLE_RADIUS, py, px - CROSSHAIR_RADIUS, py, crosshairPaint);
  }
}
