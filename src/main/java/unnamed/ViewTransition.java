/*
 * Abstract view transition that carries visibility and attachment flags and leaves starting,
 * cancelling and completion signalling to subclasses.
 */
package unnamed;

import android.view.ViewGroup;

public abstract class ViewTransition {

    public boolean isVisible;
    public boolean isAttached;

    public abstract void setCompletionCallback(final CompletionCallback callback);

    public abstract void start(final ViewGroup container);

    public abstract void cancel();
}
