/*
 * Turns an accessibility action into a clickable text span: a click asks the host's node info to
 * perform the stored action id.
 */
package unnamed;

import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.View;

public final class AccessibilityClickableSpan extends ClickableSpan {
    public final int spanId;
    public final NodeInfoHolder host;
    public final int actionId;

    public AccessibilityClickableSpan(int spanId, NodeInfoHolder host, int actionId) {
        this.spanId = spanId;
        this.host = host;
        this.actionId = actionId;
    }

    @Override
    public void onClick(View widget) {
        // The span id goes into the arguments bundle under the ACCESSIBILITY_CLICKABLE_SPAN_ID
        // key.
        Bundle arguments = new Bundle();
        arguments.putInt("ACCESSIBILITY_CLICKABLE_SPAN_ID", this.spanId);
        host.nodeInfo.performAction(this.actionId, arguments);
    }
}
