/*
 * Forwards each global focus change in the view tree to a listener, reporting whether focus now
 * lies inside one wrapped view. The constructor sets the mode, which only picks whether the view
 * is checked as a FocusTarget or a FocusableView. Each check builds fresh default FocusOptions.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public final class FocusChangeRelay
   implements ViewTreeObserver.OnGlobalFocusChangeListener {
   public final View.OnFocusChangeListener delegate;
   public final FrameLayout view;
   public final int mode;

   public FocusChangeRelay(View.OnFocusChangeListener delegate, FocusableView view) {
       this.mode = 0;
       this.delegate = delegate;
       this.view = (FrameLayout)view;
   }

   public FocusChangeRelay(FocusTarget view, View.OnFocusChangeListener delegate) {
       this.mode = 1;
       this.view = (FrameLayout)view;
       this.delegate = delegate;
   }

   @Override
   public final void onGlobalFocusChanged(View oldFocus, View newFocus) {
       switch (this.mode) {
           // Any mode other than 0 takes the FocusTarget path.
           default:
               FocusTarget target = (FocusTarget)this.view;
               View.OnFocusChangeListener listener = this.delegate;
               FocusOptions options = new FocusOptions();
               // The listener is called on every focus change anywhere in the tree, even when the
               // wrapped view's state did not change.
               listener.onFocusChange((View)target, FocusHelper.containsFocus(target, options));
               break;
           case 0:
               FocusableView focusable = (FocusableView)this.view;
               listener = this.delegate;
               options = new FocusOptions();
               listener.onFocusChange((View)focusable, FocusHelper.containsFocus(focusable, options));
       }

   }
}
