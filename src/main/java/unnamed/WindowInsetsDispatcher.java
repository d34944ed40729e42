/*
 * Static helper that passes insets to View.dispatchApplyWindowInsets and returns its result
 * unchanged.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public abstract class WindowInsetsDispatcher
{
  public static WindowInsets dispatchInsets(View view, WindowInsets insets)
  {
    return view.dispatchApplyWindowInsets(insets);
  }
}
