/* Stand-in for the host framework's checked exception (eu.velvevo.commons.util.lang). */
package eu.velvevo.commons.util.lang;

public class ScException extends Exception {
  public ScException(String pMessage) {
    super(pMessage);
  }
}
