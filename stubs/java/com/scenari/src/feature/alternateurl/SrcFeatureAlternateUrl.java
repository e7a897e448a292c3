/* Stand-in for the host framework's feature giving the file behind a content (com.scenari.src.feature). */
package com.scenari.src.feature.alternateurl;

import com.scenari.src.ISrcContent;
import com.scenari.src.fs.mini.FsMiniFactory.FsMiniNode;

public class SrcFeatureAlternateUrl {
  /** The path of the existing file or folder behind the content, or null. */
  public static String getFilePath(ISrcContent pContent) {
    if (pContent instanceof FsMiniNode vNode && vNode.getFile().exists())
      return vNode.getFile().getAbsolutePath();
    return null;
  }
}
