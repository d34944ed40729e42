/*
 * Reads a thumb drawable, a tick drawable and tick tint attributes for the view passed to the
 * constructor. It keeps the tick drawable tinted and matched to that view's drawable state, and
 * draws the tick at evenly spaced points across the view. H loads the attributes and calls
 * applyTickTint. drawTickMarks relies on the tickMark and tint state that H leaves behind.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public final class SeekBarTickHelper extends j6 {

   public Drawable tickMark;
   public ColorStateList tickTintList = null;
   public PorterDuff.Mode tickTintMode = null;
   /**
    * These flags record whether the style supplied a tint list or a tint mode. When neither flag
    * is set, applyTickTint leaves the drawable unmutated and untinted.
    */
   public boolean hasTickTint = false;
   public boolean hasTickTintMode = false;
   public final n6 seekBar;


   public SeekBarTickHelper(n6 seekBar) {
      super(seekBar);
      this.seekBar = seekBar;
   }

   @Override
   public final void H(AttributeSet attrs, int defStyleAttr) {
      super.H(attrs, 2130968864);
      n6 seekBar = this.seekBar;
      Context context = seekBar.getContext();
      int[] styleable = on0.g;
      x7 attributes = x7.N(context, attrs, styleable, 2130968864);
      TypedArray typedArray = (TypedArray) attributes.l;
      t41.h(seekBar, seekBar.getContext(), styleable, attrs, (TypedArray) attributes.l, 2130968864);
      Drawable thumb = attributes.H(0);
      if (thumb != null) {
         seekBar.setThumb(thumb);
      }

      Drawable newTickMark = attributes.G(1);
      Drawable oldTickMark = this.tickMark;
      // The previous drawable's callback is cleared so that, once replaced, it no longer
      // invalidates the view.
      if (oldTickMark != null) {
         oldTickMark.setCallback(null);
      }

      this.tickMark = newTickMark;
      if (newTickMark != null) {
         // The view becomes the drawable's callback so that drawable changes invalidate it. Layout
         // direction and drawable state are copied so the tick renders like the view.
         newTickMark.setCallback(seekBar);
         newTickMark.setLayoutDirection(seekBar.getLayoutDirection());
         if (newTickMark.isStateful()) {
            newTickMark.setState(seekBar.getDrawableState());
         }

         this.applyTickTint();
      }

      seekBar.invalidate();
      if (typedArray.hasValue(3)) {
         this.tickTintMode = hr.b(typedArray.getInt(3, -1), this.tickTintMode);
         this.hasTickTintMode = true;
      }

      if (typedArray.hasValue(2)) {
         this.tickTintList = attributes.F(2);
         this.hasTickTint = true;
      }

      attributes.Q();
      // This runs again because the tint mode and tint list are read after the first call, which
      // could only use tint state set earlier.
      this.applyTickTint();
   }

   public final void applyTickTint() {
      Drawable drawable = this.tickMark;
      if (drawable != null && (this.hasTickTint || this.hasTickTintMode)) {
         // mutate gives this drawable its own state, so tinting it does not alter other users of
         // the same drawable resource.
         drawable = drawable.mutate();
         this.tickMark = drawable;
         if (this.hasTickTint) {
            drawable.setTintList(this.tickTintList);
         }

         if (this.hasTickTintMode) {
            this.tickMark.setTintMode(this.tickTintMode);
         }

         if (this.tickMark.isStateful()) {
            this.tickMark.setState(this.seekBar.getDrawableState());
         }
      }
   }

   public final void drawTickMarks(Canvas canvas) {
      if (this.tickMark != null) {
         n6 seekBar = this.seekBar;
         int max = seekBar.getMax();
         // With a max of 0 or 1, no ticks are drawn.
         if (max > 1) {
            int intrinsicWidth = this.tickMark.getIntrinsicWidth();
            int intrinsicHeight = this.tickMark.getIntrinsicHeight();
            int halfWidth;
            // A negative intrinsic size means the drawable has none, so a half-extent of 1 is used
            // and the bounds become 2 pixels wide.
            if (intrinsicWidth >= 0) {
               halfWidth = intrinsicWidth / 2;
            } else {
               halfWidth = 1;
            }

            int halfHeight = 1;
            if (intrinsicHeight >= 0) {
               halfHeight = intrinsicHeight / 2;
            }

            this.tickMark.setBounds(-halfWidth, -halfHeight, halfWidth, halfHeight);
            // Example: a width of 220, padding of 10 on each side and a max of 4 give a spacing of
            // 200 / 4 = 50.
            float spacing = (float) (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight()) / max;
            int saveCount = canvas.save();
            // The origin moves to the left padding edge at the view's vertical centre, so bounds
            // centred on 0,0 centre each tick there.
            canvas.translate(seekBar.getPaddingLeft(), seekBar.getHeight() / 2);

            // This draws max + 1 ticks, with the first and last at the two padding edges. With the
            // numbers above, ticks land at x = 0, 50, 100, 150 and 200.
            for (int index = 0; index <= max; ++index) {
               this.tickMark.draw(canvas);
               canvas.translate(spacing, 0.0F);
            }

            // Restoring to the saved count undoes every translate above, so later drawing on the
            // canvas is unaffected.
            canvas.restoreToCount(saveCount);
         }
      }
   }
}
