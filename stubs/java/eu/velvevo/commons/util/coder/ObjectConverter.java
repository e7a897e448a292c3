/* Stand-in for the host framework's value converter (eu.velvevo.commons.util.coder). */
package eu.velvevo.commons.util.coder;

import java.util.regex.Pattern;

public class ObjectConverter {
  /** The parts of the string between the separators. */
  public static String[] getStringList(String pString, String pSeparator) {
    return pString.split(Pattern.quote(pSeparator));
  }
}
