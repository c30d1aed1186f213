/*
 * Measures itself as a square. The side is the smaller of the offered width and height, but a zero
 * dimension is ignored in favour of the other one. Children are then measured against that exact
 * square.
 */
package mobi.valleren;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {
  public SquareFrameLayout(Context context) {
    super(context);
  }

  public SquareFrameLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SquareFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = View.MeasureSpec.getSize(widthMeasureSpec);
    int height = View.MeasureSpec.getSize(heightMeasureSpec);

    int side;
    // Width 0 with height 300 gives 300 × 300; 400 × 300 gives 300 × 300.
    if (width == 0) {
      side = height;
    } else if (height == 0) {
      side = width;
    } else {
      side = Math.min(width, height);
    }
    int size = View.MeasureSpec.makeMeasureSpec(
        side, View.MeasureSpec.EXACTLY);
    super.onMeasure(size, size);
  }
}
