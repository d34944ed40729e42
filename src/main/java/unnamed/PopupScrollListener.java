/*
 * Reacts when the user starts a touch scroll in the popup's list by running the owner's resize
 * task at once. Other scroll events and other scroll states are ignored.
 */
package unnamed;

import android.widget.AbsListView;
import android.widget.PopupWindow;

public final class PopupScrollListener implements AbsListView.OnScrollListener {
    public final ListPopupWindow owner;

    public PopupScrollListener(ListPopupWindow owner) {
        this.owner = owner;
    }

    @Override
    public final void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public final void onScrollStateChanged(AbsListView absListView, int scrollState) {
        ListPopupWindow listPopupWindow;
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            listPopupWindow = this.owner;
            PopupWindow popup = listPopupWindow.popup;
            // The resize runs only when the popup may use the input method and has content.
            if (popup.getInputMethodMode() != PopupWindow.INPUT_METHOD_NOT_NEEDED && popup.getContentView() != null) {
                // Any queued copy of the resize task is removed first, so it does not run a second
                // time right after the direct run.
                listPopupWindow.handler.removeCallbacks(listPopupWindow.resizePopupRunnable);
                listPopupWindow.resizePopupRunnable.run();
            }
        }
    }
}
