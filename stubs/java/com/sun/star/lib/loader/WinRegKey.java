/* Stand-in for the office SDK's Windows registry key: reads it through WinRegistry's "reg query". */
package com.sun.star.lib.loader;

import eu.velvevo.commons.util.lang.WinRegistry;

public class WinRegKey {
  protected final String fKey;

  /** @param pKey the full key, hive first, e.g. "HKEY_LOCAL_MACHINE\Software\…". */
  public WinRegKey(String pKey) {
    fKey = pKey;
  }

  /** The key's default value. */
  public String getStringValue() throws Exception {
    int vSep = fKey.indexOf('\\');
    return WinRegistry.readString(fKey.substring(0, vSep), fKey.substring(vSep + 1), "");
  }
}
