/* Stand-in for the host framework's content of a source tree (com.scenari.src). */
package com.scenari.src;

import java.io.InputStream;

public interface ISrcContent {
  /** Status of a content that does not exist. */
  int STATUS_NULL = 0;
  /** Status of a file. */
  int STATUS_FILE = 1;
  /** Status of a folder, whose content is its child named by {@link #getContentName()}. */
  int STATUS_FOLDER = 2;

  InputStream newInputStream(boolean pResolveAlternate) throws Exception;

  int getContentStatus();

  String getContentName();
}
