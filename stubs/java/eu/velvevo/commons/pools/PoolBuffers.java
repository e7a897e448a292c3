/* Stand-in for the host framework's buffer pool (eu.velvevo.commons.pools): pools nothing. */
package eu.velvevo.commons.pools;

public class PoolBuffers {
  public static StringBuilder popStringBuilder() {
    return new StringBuilder();
  }

  public static String getStringAndFreeStringBuilder(StringBuilder pBuf) {
    return pBuf.toString();
  }

  public static void freeStringBuilder(StringBuilder pBuf) {
  }
}
