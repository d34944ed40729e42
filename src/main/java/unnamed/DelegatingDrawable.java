/*
 * Wraps another Drawable held in the public delegate field, and answers size, opacity, padding,
 * state and tint queries from it. Nothing here assigns delegate or enabled, so callers must set
 * delegate before any forwarded call. Because enabled starts false, they must also set it to true
 * before drawing, hotspot, state or visibility changes reach the delegate. As the
 * Drawable.Callback, it reports invalidation and scheduling requests from any drawable as its own.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

// Forwards to a wrapped drawable; drawing, hotspot, state and visibility pass through only while enabled.
public final class DelegatingDrawable extends Drawable implements Drawable.Callback {
  /**
   * Every forwarding method dereferences this without a null check.
   */
  public Drawable delegate;
  /**
   * Defaults to false, so draw, setHotspot, setHotspotBounds, setState and setVisible do nothing
   * until it is set.
   */
  public boolean enabled;

  /**
   * These three methods are the unconditional forms that the enabled-gated overrides below call.
   */
  public final void drawDelegate(Canvas canvas) {
    delegate.draw(canvas);
  }

  public final void setDelegateHotspot(float x, float y) {
    delegate.setHotspot(x, y);
  }

  public final void setDelegateHotspotBounds(int left, int top, int right, int bottom) {
    delegate.setHotspotBounds(left, top, right, bottom);
  }

  @Override
  public int getChangingConfigurations() {
    return delegate.getChangingConfigurations();
  }

  @Override
  public Drawable getCurrent() {
    return delegate.getCurrent();
  }

  @Override
  public int getIntrinsicHeight() {
    return delegate.getIntrinsicHeight();
  }

  @Override
  public int getIntrinsicWidth() {
    return delegate.getIntrinsicWidth();
  }

  @Override
  public int getMinimumHeight() {
    return delegate.getMinimumHeight();
  }

  @Override
  public int getMinimumWidth() {
    return delegate.getMinimumWidth();
  }

  @Override
  public int getOpacity() {
    return delegate.getOpacity();
  }

  @Override
  public boolean getPadding(Rect padding) {
    return delegate.getPadding(padding);
  }

  @Override
  public int[] getState() {
    return delegate.getState();
  }

  @Override
  public Region getTransparentRegion() {
    return delegate.getTransparentRegion();
  }

  @Override
  public boolean isAutoMirrored() {
    return delegate.isAutoMirrored();
  }

  @Override
  public boolean isStateful() {
    return delegate.isStateful();
  }

  @Override
  public void jumpToCurrentState() {
    delegate.jumpToCurrentState();
  }

  /**
   * Drawable.setBounds calls this when the wrapper's bounds change, so the delegate is resized to
   * the same rectangle.
   */
  @Override
  public void onBoundsChange(Rect bounds) {
    delegate.setBounds(bounds);
  }

  /**
   * Drawable.setLevel returns this value, so a level change on the wrapper reports true only if
   * the delegate reports its own level changed.
   */
  @Override
  public boolean onLevelChange(int level) {
    return delegate.setLevel(level);
  }

  @Override
  public void setAlpha(int alpha) {
    delegate.setAlpha(alpha);
  }

  @Override
  public void setAutoMirrored(boolean mirrored) {
    delegate.setAutoMirrored(mirrored);
  }

  @Override
  public void setChangingConfigurations(int configs) {
    delegate.setChangingConfigurations(configs);
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    delegate.setColorFilter(colorFilter);
  }

  @Override
  public void setDither(boolean dither) {
    delegate.setDither(dither);
  }

  @Override
  public void setFilterBitmap(boolean filter) {
    delegate.setFilterBitmap(filter);
  }

  @Override
  public void setHotspot(float x, float y) {
    if (enabled) {
      setDelegateHotspot(x, y);
    }
  }

  @Override
  public void setHotspotBounds(int left, int top, int right, int bottom) {
    if (enabled) {
      setDelegateHotspotBounds(left, top, right, bottom);
    }
  }

  @Override
  public boolean setState(int[] stateSet) {
    // Overriding setState itself rather than onStateChange means the wrapper keeps no state of its
    // own, and getState reports the delegate's. Returning false while disabled tells callers the
    // appearance did not change.
    if (enabled) {
      return delegate.setState(stateSet);
    }
    return false;
  }

  @Override
  public void setTint(int tintColor) {
    delegate.setTint(tintColor);
  }

  @Override
  public void setTintList(ColorStateList tint) {
    delegate.setTintList(tint);
  }

  @Override
  public void setTintMode(PorterDuff.Mode tintMode) {
    delegate.setTintMode(tintMode);
  }

  /**
   * Returns true when the wrapper's own visibility changed, or else when the delegate reports a
   * change.
   */
  public final boolean applyVisible(boolean visible, boolean restart) {
    return super.setVisible(visible, restart) || delegate.setVisible(visible, restart);
  }

  @Override
  public boolean setVisible(boolean visible, boolean restart) {
    if (enabled) {
      return applyVisible(visible, restart);
    }
    return false;
  }

  @Override
  public void draw(Canvas canvas) {
    if (enabled) {
      drawDelegate(canvas);
    }
  }

  /**
   * Each callback ignores which drawable called and acts on the wrapper, so a redraw or schedule
   * request from the delegate goes to the wrapper's host.
   */
  @Override
  public void invalidateDrawable(Drawable drawable) {
    invalidateSelf();
  }

  @Override
  public void scheduleDrawable(Drawable drawable,
                               Runnable action, long delayMs) {
    scheduleSelf(action, delayMs);
  }

  @Override
  public void unscheduleDrawable(Drawable drawable,
                                 Runnable action) {
    unscheduleSelf(action);
  }
}
