/* Stand-in for the host framework's node of a source tree (com.scenari.src). */
package com.scenari.src;

public interface ISrcNode extends ISrcContent {
  ISrcNode findNodeChild(String pName);
}
