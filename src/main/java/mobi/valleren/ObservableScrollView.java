/*
 * A ScrollView that can be frozen against user touch and that reports each change of scroll
 * position to one listener. While locked, it refuses new touches and never intercepts its
 * children's touches. Scrolls made in code still reach the listener.
 */
package mobi.valleren;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView {
  public interface Listener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
  }

  /**
   * Only one listener is held: setting another replaces it, and null turns the callbacks off.
   */
  private Listener scrollViewListener = null;

  public ObservableScrollView(Context context) {
    super(context);
  }

  public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public ObservableScrollView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setScrollViewListener(Listener scrollViewListener) {
    this.scrollViewListener = scrollViewListener;
  }

  private boolean locked = false;

  public void lock() {
    locked = true;
  }

  public void unlock() {
    locked = false;
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Only ACTION_DOWN is refused while locked. Returning false there keeps the view out of the
    // rest of that gesture, while a gesture that was already under way when lock was called keeps
    // being handled.
    switch (ev.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (!locked) return super.onTouchEvent(ev);
        else         return false;
    }
    return super.onTouchEvent(ev);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (locked) return false;
    else return super.onInterceptTouchEvent(ev);
  }

  @Override
  protected void onScrollChanged(int x, int y, int oldX, int oldY) {
    super.onScrollChanged(x, y, oldX, oldY);
    if (scrollViewListener != null) {
      scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
    }
  }
}
