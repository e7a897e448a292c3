/* Stand-in for the host framework's feature copying a content (com.scenari.src.feature). */
package com.scenari.src.feature.streams;

import com.scenari.src.ISrcContent;

import java.io.InputStream;
import java.io.OutputStream;

public class SrcFeatureStreams {
  public static void writeTo(ISrcContent pContent, OutputStream pOut, boolean pClose) throws Exception {
    try (InputStream vIn = pContent.newInputStream(false)) {
      vIn.transferTo(pOut);
    } finally {
      if (pClose)
        pOut.close();
    }
  }
}
