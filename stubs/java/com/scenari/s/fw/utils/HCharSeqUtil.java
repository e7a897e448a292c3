/* Stand-in for the host framework's char sequence helpers (com.scenari.s.fw.utils). */
package com.scenari.s.fw.utils;

public class HCharSeqUtil {
  public static boolean equals(CharSequence pSeq, String pString) {
    return pSeq == null ? pString == null : pString != null && pString.contentEquals(pSeq);
  }
}
