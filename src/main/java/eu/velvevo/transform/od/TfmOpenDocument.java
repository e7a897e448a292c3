package eu.velvevo.transform.od;

/**
 * Conversions through the office. Only the class loader of the office classes is kept here: it is
 * set once something in this JVM has loaded them.
 */
public class TfmOpenDocument {

  /** Le class loader des classes de l'office, null tant qu'elles ne sont pas chargées. */
  protected static ClassLoader sOoClassLoader = null;

  /**
   * Returns null until the office classes are loaded. This never loads them itself.
   */
  public static ClassLoader getOoClassLoaderIfLoaded() {
    return sOoClassLoader;
  }
}
