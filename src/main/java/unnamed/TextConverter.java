/*
 * A Parameter whose parse returns the string unchanged for mode 0 and an android.net.Uri parsed
 * from it for any other mode.
 */
package unnamed;

import android.net.Uri;

public final class TextConverter extends Parameter {
    public final int mode;

    @Override
    public final Object parse(String value) {
        switch (this.mode) {
            case 0:
                return value;
            default:
                return Uri.parse(value);
        }
    }

    public TextConverter(String name, Boolean nullable, int mode) {
        this.mode = mode;
        this.name = name;
        this.nullable = nullable;
    }
}
