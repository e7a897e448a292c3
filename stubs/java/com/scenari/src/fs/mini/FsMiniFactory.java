/* Stand-in for the host framework's nodes over this machine's files and folders (com.scenari.src.fs.mini). */
package com.scenari.src.fs.mini;

import com.scenari.src.ISrcNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FsMiniFactory {

  public static ISrcNode newNodeFromPath(String pPath, boolean pReadOnly) {
    return new FsMiniNode(new File(pPath));
  }

  public static ISrcNode newNodeFromCanonicalFile(File pFile, boolean pReadOnly) {
    return new FsMiniNode(pFile);
  }

  /** A node over a file or a folder. */
  public static class FsMiniNode implements ISrcNode {
    protected final File fFile;

    public FsMiniNode(File pFile) {
      fFile = pFile;
    }

    public File getFile() {
      return fFile;
    }

    @Override
    public InputStream newInputStream(boolean pResolveAlternate) throws Exception {
      return new FileInputStream(fFile);
    }

    @Override
    public int getContentStatus() {
      return fFile.isFile() ? STATUS_FILE : fFile.isDirectory() ? STATUS_FOLDER : STATUS_NULL;
    }

    @Override
    public String getContentName() {
      return fFile.getName();
    }

    @Override
    public ISrcNode findNodeChild(String pName) {
      return new FsMiniNode(new File(fFile, pName));
    }
  }
}
