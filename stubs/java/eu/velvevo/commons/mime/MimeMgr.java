/* Stand-in for the host framework's mime types (eu.velvevo.commons.mime): hands on to the JDK's file-name map. */
package eu.velvevo.commons.mime;

import java.net.URLConnection;

public class MimeMgr {
  protected static final MimeMgr sDefault = new MimeMgr();

  public static MimeMgr getDefaultMimeMgr() {
    return sDefault;
  }

  public String searchMimeFromUrl(String pUrl) {
    return URLConnection.getFileNameMap().getContentTypeFor(pUrl);
  }

  /** The ".ext" of the last path segment, or "" where it has none. */
  public static String extractLastExtFromUrl(String pUrl) {
    String vName = pUrl.substring(pUrl.lastIndexOf('/') + 1);
    int vDot = vName.lastIndexOf('.');
    return vDot < 0 ? "" : vName.substring(vDot);
  }
}
