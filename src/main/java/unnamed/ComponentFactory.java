/*
 * A no-argument function that builds a new contact picker for kind 0 and a new QR scanner for any
 * other kind on each call.
 */
package unnamed;

import co.jalrizo.sessioncloud.MainActivity;

import kotlin.jvm.functions.Function0;

public final class ComponentFactory implements Function0 {
    public final int kind;
    public final MainActivity activity;

    public ComponentFactory(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return new ContactPicker(activity);
            default:
                return new QrScanner(activity);
        }
    }
}
