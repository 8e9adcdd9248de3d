/*
 * Formats a key with the default locale and a stored format pattern.
 */
package app.privacy.common.Logger;

import java.util.Locale;

import app.reader.core.util.Strings;

class KeyFormatterUtil {
   public static String formatKey(String key) {
      String format = Strings.decrypt("");
      return String.format(Locale.getDefault(), format, key);
   }
}
