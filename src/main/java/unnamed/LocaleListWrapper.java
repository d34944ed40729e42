/*
 * Wraps an Android LocaleList built from a comma-separated list of language tags. One empty
 * instance is shared for null or empty input, and equality, hash and text all come from the
 * wrapped list.
 */
package unnamed;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListWrapper {
    public static final LocaleListWrapper EMPTY;
    public final LocaleListHolder delegate;

    static {
        EMPTY = new LocaleListWrapper(new LocaleListHolder(new LocaleList(new Locale[0])));
    }

    public LocaleListWrapper(LocaleListHolder delegate) {
        this.delegate = delegate;
    }

    public static LocaleListWrapper forLanguageTags(String list) {
        if (list == null || list.isEmpty()) {
            return EMPTY;
        }
        // The -1 limit keeps trailing empty tags, so "en,fr," gives three tags; LocaleList rejects
        // repeated locales with IllegalArgumentException.
        String[] tags = list.split(",", -1);
        int length = tags.length;
        Locale[] locales = new Locale[length];
        for (int i = 0; i < length; i++) {
            locales[i] = Locale.forLanguageTag(tags[i]);
        }
        LocaleList localeList = new LocaleList(locales);
        return new LocaleListWrapper(new LocaleListHolder(localeList));
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof LocaleListWrapper) {
            LocaleListHolder otherDelegate = ((LocaleListWrapper) other).delegate;
            // Equality compares the holders, while hashCode and toString read the holder's locales
            // directly.
            if (this.delegate.equals(otherDelegate)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.delegate.locales.hashCode();
    }

    @Override
    public final String toString() {
        return this.delegate.locales.toString();
    }
}
