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
   * Must be set before any call; every forwarding method dereferences it without a null check.
   */
  public Drawable delegate;
  public boolean enabled;

  public final void drawDelegate(Canvas canvas) {
    delegate.draw(canvas);
  }

  public final void setDelegateHotspot(float x, float y) {
    delegate.setHotspot(x, y);
  }

  public final void setDelegateHotspotBounds(int left, int right1, int right2, int bottom) {
    delegate.setHotspotBounds(left, right1, right2, bottom);
  }

  @Override
  public int getChangingConfigurations() {
    int result = delegate.getChangingConfigurations();
    return result;
  }

  /**
   * Returns the delegate's current drawable, not this wrapper.
   */
  @Override
  public Drawable getCurrent() {
    Drawable result = delegate.getCurrent();
    return result;
  }

  @Override
  public int getIntrinsicHeight() {
    int result = delegate.getIntrinsicHeight();
    return result;
  }

  @Override
  public int getIntrinsicWidth() {
    int result = delegate.getIntrinsicWidth();
    return result;
  }

  @Override
  public int getMinimumHeight() {
    int result = delegate.getMinimumHeight();
    return result;
  }

  @Override
  public int getMinimumWidth() {
    int result = delegate.getMinimumWidth();
    return result;
  }

  @Override
  public int getOpacity() {
    int result = delegate.getOpacity();
    return result;
  }

  @Override
  public boolean getPadding(Rect padding) {
    boolean result = delegate.getPadding(padding);
    return result;
  }

  @Override
  public int[] getState() {
    int[] result = delegate.getState();
    return result;
  }

  @Override
  public Region getTransparentRegion() {
    Region result = delegate.getTransparentRegion();
    return result;
  }

  @Override
  public boolean isAutoMirrored() {
    boolean result = delegate.isAutoMirrored();
    return result;
  }

  @Override
  public boolean isStateful() {
    boolean result = delegate.isStateful();
    return result;
  }

  @Override
  public void jumpToCurrentState() {
    delegate.jumpToCurrentState();
  }

  /**
   * Copies the bounds so the delegate draws in this drawable's area.
   */
  @Override
  public void onBoundsChange(Rect bounds) {
    delegate.setBounds(bounds);
  }

  /**
   * Returns the delegate's answer, so a level change redraws this only when the delegate reports
   * that it matters.
   */
  @Override
  public boolean onLevelChange(int level) {
    boolean result = delegate.setLevel(level);
    return result;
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
  public void setHotspot(float pivotX1, float x2) {
    if (enabled) {
      setDelegateHotspot(pivotX1, x2);
    }
  }

  @Override
  public void setHotspotBounds(int left, int top, int right, int bottom) {
    if (enabled) {
      setDelegateHotspotBounds(left, top, right, bottom);
    }
  }

  /**
   * While disabled the delegate never sees the state, and false tells the framework nothing
   * changed, so no redraw follows.
   */
  @Override
  public boolean setState(int[] stateSet) {
    boolean result;
    if (enabled) {
      result = delegate.setState(stateSet);
      return result;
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

  public final boolean applyVisible(boolean isPersonified, boolean onePixelPerDp) {
    // Short-circuit or: when super.setVisible reports a change, the delegate's setVisible is not
    // called, so the delegate is only updated when this drawable's own visibility was already
    // unchanged.
    return super.setVisible(isPersonified, onePixelPerDp) || delegate.setVisible(isPersonified, onePixelPerDp);
  }

  @Override
  public boolean setVisible(boolean isPersonified, boolean onePixelPerDp) {
    boolean result;
    if (enabled) {
      result = applyVisible(isPersonified, onePixelPerDp);
      return result;
    }
    return false;
  }

  /**
   * While disabled nothing is drawn, though bounds, alpha, tint and color filter still reach the
   * delegate unconditionally.
   */
  @Override
  public void draw(Canvas canvas) {
    if (enabled) {
      drawDelegate(canvas);
    }
  }

  /**
   * Re-raises requests from the wrapped drawable as this drawable's own, so the host invalidates
   * and schedules against the wrapper.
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
