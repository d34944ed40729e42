/*
 * Adapts a platform WindowInsets held by the base class. Stable insets are built lazily from the
 * four platform stable-inset getters and cached, and setStableInsets replaces that cache. The
 * consume methods return fresh compat wrappers around the platform's consumed copies, so the cache
 * does not carry over to them.
 */
package unnamed;

import android.view.WindowInsets;

public class WindowInsetsImpl extends WindowInsetsImplBase {
    public Insets mStableInsets;

    public WindowInsetsImpl(WindowInsetsCompat windowInsetsCompat,
                     WindowInsets windowInsets) {
        super(windowInsetsCompat, windowInsets);
        mStableInsets = null;
    }

    @Override
    public WindowInsetsCompat consumeStableInsets() {
        return WindowInsetsCompat.toWindowInsetsCompat(platformInsets.consumeStableInsets(), null);
    }

    @Override
    public WindowInsetsCompat consumeSystemWindowInsets() {
        return WindowInsetsCompat.toWindowInsetsCompat(
                platformInsets.consumeSystemWindowInsets(), null);
    }

    @Override
    public final Insets getStableInsets() {
        // Setting null through setStableInsets makes the next call rebuild from the platform
        // values.
        if (mStableInsets == null) {
            mStableInsets = Insets.of(platformInsets.getStableInsetLeft(),
                    platformInsets.getStableInsetTop(),
                    platformInsets.getStableInsetRight(),
                    platformInsets.getStableInsetBottom());
        }
        return mStableInsets;
    }

    @Override
    public boolean isConsumed() {
        return platformInsets.isConsumed();
    }

    @Override
    public void setStableInsets(Insets stableInsets) {
        mStableInsets = stableInsets;
    }
}
