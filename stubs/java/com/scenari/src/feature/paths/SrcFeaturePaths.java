/* Stand-in for the host framework's feature resolving paths in a source tree (com.scenari.src.feature). */
package com.scenari.src.feature.paths;

import com.scenari.src.ISrcContent;
import com.scenari.src.ISrcNode;

public class SrcFeaturePaths {
  /** The content at the '/'-separated path under the node. */
  public static ISrcContent findContentByPath(ISrcNode pNode, String pRelativePath, boolean pCreate) {
    ISrcNode vNode = pNode;
    for (String vName : pRelativePath.split("/"))
      if (!vName.isEmpty())
        vNode = vNode.findNodeChild(vName);
    return vNode;
  }
}
