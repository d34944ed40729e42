/*
 * One layout listener that serves four popup kinds. kind picks how target is cast. After each
 * global layout it either re-shows the popup or dismisses it, depending on its anchor.
 */
package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

public final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * 0 is AppCompatSpinnerPopup, 1 is DropdownPopup, 2 is MenuPopupHelper, and any other value is
     * ListPopupWindow2. A target that does not match its kind fails the cast.
     */
    public final int kind;
    public final Object target;

    public GlobalLayoutListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onGlobalLayout() {
        switch (this.kind) {
            case 0:
                AppCompatSpinnerPopup appCompatSpinnerPopup = (AppCompatSpinnerPopup) this.target;
                // Kind 0 runs once. It shows the popup with the view's text direction and
                // alignment if the popup is not already showing, then removes this listener.
                if (!appCompatSpinnerPopup.getInternalPopup().isShowing()) {
                    appCompatSpinnerPopup.popup.show(PopupPositionHelper.getTextDirection(appCompatSpinnerPopup),
                            PopupPositionHelper.getTextAlignment(appCompatSpinnerPopup));
                }
                ViewTreeObserver viewTreeObserver = appCompatSpinnerPopup.getViewTreeObserver();
                if (viewTreeObserver != null) {
                    ViewTreeObserverApi.removeOnGlobalLayoutListener(viewTreeObserver, this);
                    return;
                }
                return;
            case 1:
                DropdownPopup dropdownPopup = (DropdownPopup) this.target;
                View view = dropdownPopup.anchorView;
                // The popup is dismissed when its anchor is detached or has no visible area on
                // screen. Otherwise the content width is recomputed and show runs again to
                // reposition it.
                if (!view.isAttachedToWindow() || !view.getGlobalVisibleRect(dropdownPopup.visibleRect)) {
                    dropdownPopup.dismiss();
                    return;
                } else {
                    dropdownPopup.updateContentWidth();
                    dropdownPopup.show();
                    return;
                }
            case 2:
                MenuPopupHelper menuPopupHelper = (MenuPopupHelper) this.target;
                ArrayList arrayList = menuPopupHelper.showingMenus;
                // Only a showing, non-modal cascade is handled, judged by its first menu. A hidden
                // or missing anchor dismisses it; otherwise every menu in the cascade is shown
                // again.
                if (menuPopupHelper.isShowing() && arrayList.size() > 0
                        && !((MenuItemHolder) arrayList.get(0)).popup.modal) {
                    View menuAnchor = menuPopupHelper.anchorView;
                    if (menuAnchor == null || !menuAnchor.isShown()) {
                        menuPopupHelper.dismiss();
                        return;
                    }
                    int size = arrayList.size();
                    for (int i = 0; i < size; i++) {
                        ((MenuItemHolder) arrayList.get(i)).popup.show();
                    }
                }
                break;
            default:
                ListPopupWindow2 listPopupWindow2 = (ListPopupWindow2) this.target;
                ListPopupWindow listPopupWindow = listPopupWindow2.popup;
                // Same rule for a single list popup: skipped when it is modal or not showing,
                // dismissed when its anchor is gone or hidden, and re-shown otherwise.
                if (listPopupWindow2.isShowing() && !listPopupWindow.modal) {
                    View listAnchor = listPopupWindow2.anchorView;
                    if (listAnchor == null || !listAnchor.isShown()) {
                        listPopupWindow2.dismiss();
                        return;
                    } else {
                        listPopupWindow.show();
                        return;
                    }
                }
                break;
        }
    }
}
