/*
 * Moves locale lists between Android Configuration objects and LocaleListWrapper, always by
 * converting to and from language-tag strings. syncLocales copies the incoming configuration's
 * locale list and primary locale into the output configuration only when they differ from the
 * existing ones.
 */
package unnamed;

import android.content.res.Configuration;
import android.os.LocaleList;

public abstract class LocaleConfigHelper {
   public static void syncLocales(Configuration existingConfig, Configuration incomingConfig, Configuration outConfig) {
      LocaleList locales = existingConfig.getLocales();
      LocaleList newLocales = incomingConfig.getLocales();
      // When both lists are equal, outConfig keeps whatever locales it already had.
      if (!locales.equals(newLocales)) {
         outConfig.setLocales(newLocales);
         outConfig.locale = incomingConfig.locale;
      }
   }

   public static LocaleListWrapper getAppLocales(Configuration configuration) {
      return LocaleListWrapper.forLanguageTags(configuration.getLocales().toLanguageTags());
   }

   public static void setDefaultLocales(LocaleListWrapper localeList) {
      LocaleList.setDefault(LocaleList.forLanguageTags(localeList.delegate.locales.toLanguageTags()));
   }

   public static void setConfigurationLocales(Configuration configuration, LocaleListWrapper localeList) {
      configuration.setLocales(LocaleList.forLanguageTags(localeList.delegate.locales.toLanguageTags()));
   }
}
