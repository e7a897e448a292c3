/* Stand-in for the host framework's system properties in settings (eu.velvevo.commons.initapp). */
package eu.velvevo.commons.initapp;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemPropsParser {
  protected static final Pattern sPropPattern = Pattern.compile("\\$\\{([^}]+)\\}");

  /** Replaces each ${name} with that system property; an unknown one is left as written. */
  public static String replaceProps(String pString) {
    Matcher vMatcher = sPropPattern.matcher(pString);
    StringBuilder vBuf = new StringBuilder();
    while (vMatcher.find())
      vMatcher.appendReplacement(vBuf, Matcher.quoteReplacement(System.getProperty(vMatcher.group(1), vMatcher.group())));
    return vMatcher.appendTail(vBuf).toString();
  }
}
