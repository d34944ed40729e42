/*
 * Sends the configuration's locale list to the channel as a "setLocale" call and parses locale
 * tags into Locale objects. The constructor installs a ConfigChangeCallback as the holder's
 * message handler.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.ArrayList;
import java.util.Locale;

public final class LocaleManager {
    public final Context context;
    public final ConfigHolder config;

    public LocaleManager(Context context, ConfigHolder configHolder) {
        ConfigChangeCallback callback = new ConfigChangeCallback(11, this);
        this.context = context;
        this.config = configHolder;
        configHolder.messageHandler = callback;
    }

    public static Locale parseLocale(String tag) {
        Locale.Builder builder = new Locale.Builder();
        // Underscores count as hyphens. A 4-character second part is the script, and the next part
        // becomes the region only when it has 2 or 3 characters. Example: "zh_Hant_TW" gives
        // language zh, script Hant and region TW; "es-419" gives region 419.
        String[] parts = tag.replace('_', '-').split("-");
        builder.setLanguage(parts[0]);
        int i = 1;
        if (parts.length > 1 && parts[1].length() == 4) {
            builder.setScript(parts[1]);
            i = 2;
        }
        if (parts.length > i && parts[i].length() >= 2 && parts[i].length() <= 3) {
            builder.setRegion(parts[i]);
        }
        return builder.build();
    }

    public final void applyConfiguration(Configuration configuration) {
        ArrayList<Locale> locales = new ArrayList<>();
        LocaleList localeList = configuration.getLocales();
        int size = localeList.size();
        for (int i = 0; i < size; i++) {
            locales.add(localeList.get(i));
        }
        // Four strings per locale, in the order language, country, script, variant, with "" for
        // absent parts, so the list holds four entries per locale.
        ArrayList<String> localeData = new ArrayList<>();
        for (Locale locale : locales) {
            localeData.add(locale.getLanguage());
            localeData.add(locale.getCountry());
            localeData.add(locale.getScript());
            localeData.add(locale.getVariant());
        }
        ((MethodInvoker) this.config.channel).invoke("setLocale", localeData, null);
    }
}
