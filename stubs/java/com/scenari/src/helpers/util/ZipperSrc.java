/* Stand-in for the host framework's zipper of source nodes (com.scenari.src.helpers.util). */
package com.scenari.src.helpers.util;

import com.scenari.src.ISrcContent;
import com.scenari.src.ISrcNode;
import com.scenari.src.fs.mini.FsMiniFactory.FsMiniNode;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipperSrc {
  protected String fRootFolderName;

  public void setRootFolderName(String pName) {
    fRootFolderName = pName;
  }

  /**
   * A file node becomes one entry, a folder node its whole tree, under the root folder name when
   * one is set. The zip is finished, the stream left open. No filter is applied: the second
   * argument stays null here.
   */
  public void zipSrcNode(ISrcNode pNode, Object pFilter, OutputStream pOut) throws Exception {
    ZipOutputStream vZip = new ZipOutputStream(pOut);
    String vPrefix = fRootFolderName != null ? fRootFolderName + "/" : "";
    if (pNode.getContentStatus() == ISrcContent.STATUS_FOLDER)
      xZipFolder(vZip, ((FsMiniNode) pNode).getFile(), vPrefix);
    else
      xZipFile(vZip, pNode, vPrefix + pNode.getContentName());
    vZip.finish();
  }

  protected void xZipFolder(ZipOutputStream pZip, File pFolder, String pPrefix) throws Exception {
    File[] vChildren = pFolder.listFiles();
    Arrays.sort(vChildren);
    for (File vChild : vChildren) {
      if (vChild.isDirectory()) {
        pZip.putNextEntry(new ZipEntry(pPrefix + vChild.getName() + "/"));
        pZip.closeEntry();
        xZipFolder(pZip, vChild, pPrefix + vChild.getName() + "/");
      } else {
        xZipFile(pZip, new FsMiniNode(vChild), pPrefix + vChild.getName());
      }
    }
  }

  protected void xZipFile(ZipOutputStream pZip, ISrcNode pNode, String pName) throws Exception {
    pZip.putNextEntry(new ZipEntry(pName));
    try (InputStream vIn = pNode.newInputStream(false)) {
      vIn.transferTo(pZip);
    }
    pZip.closeEntry();
  }
}
