/*
 * Menu popup window that routes item selection and hover events from its drop-down list to an
 * optional listener. createPopup registers this window as the hover listener of each DropDownPopup
 * it makes, so the list's events come back through the two callbacks here, and they are dropped
 * while listener is null.
 */
package unnamed;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuItem;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

public final class HoverMenuPopupWindow extends ListPopupBase implements HoverListener {
    /**
     * Reflective handle to PopupWindow.setTouchModal, looked up once at class load; it is null
     * above API 28 or when the lookup fails.
     */
    public static final Method setTouchModalMethod;
    public MenuPresenterListener listener;

    static {
        Method method = null;
        try {
            if (Build.VERSION.SDK_INT <= 28) {
                method = PopupWindow.class.getDeclaredMethod("setTouchModal", boolean.class);
            }
        } catch (NoSuchMethodException e) {
            Log.i("MenuPopupWindow", "Could not find method setTouchModal() on PopupWindow. Oh well.");
        }
        setTouchModalMethod = method;
    }

    @Override
    public final void onMenuItemSelected(ActionModeWrapper menu, MenuItem item) {
        // Read once into a local so the null check and the call see the same listener.
        MenuPresenterListener listener = this.listener;
        if (listener != null) {
            listener.onMenuItemSelected(menu, item);
        }
    }

    @Override
    public final void onItemHoverChanged(ActionModeWrapper menu, MenuItemEntry item) {
        MenuPresenterListener listener = this.listener;
        if (listener != null) {
            listener.onItemHoverChanged(menu, item);
        }
    }

    @Override
    public final DropDownList createPopup(Context context, boolean z) {
        DropDownPopup popup = new DropDownPopup(context, z);
        popup.setHoverListener(this);
        return popup;
    }

    public HoverMenuPopupWindow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
