/* Stand-in for the host framework's application properties (eu.velvevo.commons.initapp): the system properties. */
package eu.velvevo.commons.initapp;

public class SystemProps {
  public static String getProperty(String pName) {
    return System.getProperty(pName);
  }
}
