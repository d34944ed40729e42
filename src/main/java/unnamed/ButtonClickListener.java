package unnamed;

import android.view.View;
import android.widget.ImageButton;

import kotlin.jvm.functions.Function1;

/** Runs a control's action with its button when the button is clicked. */
public final class ButtonClickListener implements View.OnClickListener {
    public final Function1 action;
    public final ImageButton button;

    public ButtonClickListener(Function1 action, ImageButton button) {
        this.action = action;
        this.button = button;
    }

    @Override
    public void onClick(View view) {
        action.invoke(button);
    }
}
