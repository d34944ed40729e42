/*
 * Drives a progress drawable from a value animator: each frame's fraction updates the ring color
 * in the shared state, applies the transformation, then invalidates the drawable so it redraws.
 */
package unnamed;

import android.animation.ValueAnimator;

public final class DrawableAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final ProgressDrawable drawable;
    public final ProgressState state;

    public DrawableAnimationListener(ProgressDrawable progressDrawable, ProgressState progressState) {
        this.drawable = progressDrawable;
        this.state = progressState;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The animator must produce Float values; any other type fails this cast.
        float fraction = (Float) valueAnimator.getAnimatedValue();
        ProgressDrawable.updateRingColor(fraction, this.state);
        this.drawable.applyTransformation(fraction, this.state, false);
        this.drawable.invalidateSelf();
    }
}
