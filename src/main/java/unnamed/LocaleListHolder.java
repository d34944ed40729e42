/*
 * Wraps a LocaleList and delegates equals, hashCode and toString to it, so holders compare by
 * their locale lists.
 */
package unnamed;

import android.os.LocaleList;

public final class LocaleListHolder {

    public final LocaleList locales;

    public LocaleListHolder(LocaleList locales) {
        this.locales = locales;
    }

    @Override
    public final boolean equals(Object o) {
        LocaleList otherLocales = ((LocaleListHolder) o).locales;
        return locales.equals(otherLocales);
    }

    @Override
    public final int hashCode() {
        return locales.hashCode();
    }

    @Override
    public final String toString() {
        return locales.toString();
    }
}
