/*
 * Works in one of three modes chosen from parameters. With zipMethod "deflated" it builds an
 * archive, either from a repository node or a folder through ZipperSrc, or from a stream stored as
 * a single entry. Otherwise, with "path" it copies the content of that one entry to the result,
 * and without it it writes an XML listing of the entries. For reading, xGetSrcFileOrStream reduces
 * the source to a File, opened with ZipFile, or an InputStream, read with ZipInputStream.
 * getMimeType and getFileExtension follow the same parameter precedence.
 */
package eu.velvevo.transform.zip;

import com.scenari.src.ISrcContent;
import com.scenari.src.ISrcNode;
import com.scenari.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.scenari.src.fs.mini.FsMiniFactory;
import com.scenari.src.helpers.util.ZipperSrc;

import eu.velvevo.commons.mime.MimeMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.commons.syntax.xml.IXmlWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Gestion du Zip
 */
public class TfmZip extends TfmBase {

  /**
   * Names used in the listing from xFillMapEntries: a zip element holding one empty entry element
   * per archive entry, with name and, for files, size.
   */
  public static final String TAG_ZIP           = "zip";
  public static final String TAG_ENTRY         = "entry";
  public static final String TAG_ENTRY_ATT_NAME = "name";
  public static final String TAG_ENTRY_ATT_SIZE = "size";

  /**
   * Exact entry name to extract; when it is absent and zipMethod is not "deflated", the listing is
   * produced instead.
   */
  public static final String PARAM_PATH        = "path";
  
  /**
   * Only the value "deflated" selects archive creation; any other value falls through to
   * extraction or listing.
   */
  public static final String PARAM_ZIPMETHOD   = "zipMethod";
  public static final String METHOD_DEFLATED   = "deflated";
  /**
   * Root folder name given to ZipperSrc, or the single entry's name for a stream source, which
   * defaults to "content".
   */
  public static final String PARAM_ROOTNAME    = "rootName";
  
  public static final String PARAM_MIME        = "mime";
  public static final String PARAM_EXT         = "extension";
  
  
  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    return ISrcNode.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    if (File.class.isAssignableFrom(pClassRes))
      return true;
    if (OutputStream.class.isAssignableFrom(pClassRes))
      return true;
    // A Writer can only receive the listing mode's text, so it is refused when path or any
    // zipMethod is set.
    if ((pParams.getParamValue(PARAM_PATH) == null) && (pParams.getParamValue(PARAM_ZIPMETHOD) == null) && Writer.class.isAssignableFrom(pClassRes))
      return true;
    return false;
  }

  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception {
    String vMethod = pParams.getParamValue(PARAM_ZIPMETHOD);
    if (vMethod != null && vMethod.equals(METHOD_DEFLATED)) {
      String vRootName = pParams.getParamValue(PARAM_ROOTNAME);
      OutputStream vOut = null;
      // A File result gets a buffered stream owned and closed here; a caller's OutputStream is
      // left open.
      if (pRes instanceof File) {
        vOut = new BufferedOutputStream(new FileOutputStream((File) pRes));
      } else {
        vOut = (OutputStream) pRes;
      }
      try {
        if (pSrc instanceof ISrcNode vSrc) {
          ZipperSrc vZipper = new ZipperSrc();
          if (vRootName != null)
            vZipper.setRootFolderName(vRootName);
          vZipper.zipSrcNode(vSrc, null, vOut);
        } else if (pSrc instanceof File vSrcFile) {
          // A plain file or folder is wrapped as a node from its canonical file so ZipperSrc can
          // zip it like repository content.
          ISrcNode vSrc = FsMiniFactory.newNodeFromCanonicalFile(vSrcFile.getCanonicalFile(), true);
          ZipperSrc vZipper = new ZipperSrc();
          if (vRootName != null)
            vZipper.setRootFolderName(vRootName);
          vZipper.zipSrcNode(vSrc, null, vOut);
        } else {
          InputStream vIn = (InputStream) pSrc;
          if (vRootName == null)
            vRootName = "content";
          // finish writes the archive's closing records without closing vOut, keeping a caller's
          // stream usable.
          ZipOutputStream vZipOutput = new ZipOutputStream(vOut);
          try {
            ZipEntry vEntry = new ZipEntry(vRootName);
            vEntry.setTime(System.currentTimeMillis());
            vZipOutput.putNextEntry(vEntry);
            StreamUtils.write(vIn, vZipOutput);
            vZipOutput.closeEntry();
          } finally {
            vZipOutput.finish();
          }
        }
      } finally {
        if (pRes instanceof File)
          vOut.close();
      }
    } else {
      String vPath = pParams.getParamValue(PARAM_PATH);
      if (vPath == null) {
        xFillMapEntries(pSrc, pRes);
      } else {
        ZipFile vZipFile = null;
        ZipInputStream vZipIn = null;
        try {
          InputStream vInputEntry = null;
          Object vSrc = xGetSrcFileOrStream(pSrc);
          if (vSrc instanceof File vFile) {
            vZipFile = new ZipFile(vFile);
            // Lookup is by exact name; if the entry is missing, nothing is written and a File
            // result is not created.
            ZipEntry vEntry = vZipFile.getEntry(vPath);
            if (vEntry != null)
              vInputEntry = vZipFile.getInputStream(vEntry);
          } else {
            InputStream vIn = (InputStream) vSrc;
            vZipIn = new ZipInputStream(vIn);
            for (ZipEntry vEntry = vZipIn.getNextEntry(); vEntry != null; vEntry = vZipIn.getNextEntry()) {
              if (vEntry.getName().equals(vPath)) {
                // The ZipInputStream is now positioned at this entry's data, so reading it yields
                // only that entry's bytes.
                vInputEntry = vZipIn;
                break;
              }
            }
          }
          if (vInputEntry != null) {
            if (pRes instanceof File) {
              try (OutputStream vOut = new FileOutputStream((File) pRes)) {
                StreamUtils.write(vInputEntry, vOut);
              }
            } else if (pRes instanceof OutputStream) {
              // A caller's stream is written to but not closed.
              StreamUtils.write(vInputEntry, (OutputStream) pRes);
            }
          }
        } finally {
          if (vZipFile != null)
            vZipFile.close();
          else if (vZipIn != null)
            vZipIn.close();
        }
      }
    }
  }

  protected void xFillMapEntries(Object pSrc, Object pRes) throws Exception {
    Writer vW = null;
    // An OutputStream or File result is wrapped in a UTF-8 writer, matching the encoding declared
    // in the header.
    if (pRes instanceof OutputStream) {
      vW = new Utf8BufferedWriter((OutputStream) pRes);
    } else if (pRes instanceof Writer) {
      vW = (Writer) pRes;
    } else if (pRes instanceof File) {
      vW = new Utf8BufferedWriter(new FileOutputStream((File) pRes));
    }

    try {
      IXmlWriter vXmlWriter = new XmlWriterAppendable(vW);
      vXmlWriter.writeHeaderXml("UTF-8");
      vXmlWriter.writeOpenTag(TAG_ZIP);
      Object vSrc = xGetSrcFileOrStream(pSrc);
      if (vSrc instanceof File vFile) {
        try (ZipFile vZipFile = new ZipFile(vFile)) {
          Enumeration<? extends ZipEntry> vEnum = vZipFile.entries();
          while (vEnum.hasMoreElements()) {
            ZipEntry vEntry = vEnum.nextElement();
            vXmlWriter.writeStartTag(TAG_ENTRY);
            vXmlWriter.writeAttribute(TAG_ENTRY_ATT_NAME, vEntry.getName());
            // Les folder n'ont pas size
            if (!vEntry.getName().endsWith("/")) {
              vXmlWriter.writeAttribute(TAG_ENTRY_ATT_SIZE, Long.toString(vEntry.getSize()));
            }
            vXmlWriter.writeEndEmptyTag();
          }
        }
      } else {
        try (ZipInputStream vZipIn = new ZipInputStream((InputStream) vSrc)) {
          for (ZipEntry vEntry = vZipIn.getNextEntry(); vEntry != null; vEntry = vZipIn.getNextEntry()) {
            vXmlWriter.writeStartTag(TAG_ENTRY);
            vXmlWriter.writeAttribute(TAG_ENTRY_ATT_NAME, vEntry.getName());
            // Les folder n'ont pas size
            if (!vEntry.getName().endsWith("/")) {
              // When reading a stream, an entry whose size is stored after its data reports -1
              // here, since the size is not known yet.
              vXmlWriter.writeAttribute(TAG_ENTRY_ATT_SIZE, Long.toString(vEntry.getSize()));
            }
            vXmlWriter.writeEndEmptyTag();
          }
        }
      }
      vXmlWriter.writeCloseTag(TAG_ZIP);
      vXmlWriter.close();
    } finally {
      // Only the writer opened on a File is closed; writers over caller streams are flushed and
      // left open.
      if (pRes instanceof File)
        vW.close();
      else
        vW.flush();
    }
  }
  
  /**
   * Unlike TfmUnzip2Folder, a folder node is not replaced by its child here; it is passed to
   * getFilePath as it is.
   */
  protected Object xGetSrcFileOrStream(Object pSrc) throws Exception {
    Object vSrc;
    if (pSrc instanceof ISrcContent) {
      String vFilePath = SrcFeatureAlternateUrl.getFilePath((ISrcContent) pSrc);
      if (vFilePath != null)
        vSrc = new File(vFilePath);
      else
        vSrc = ((ISrcContent) pSrc).newInputStream(false);
    } else if (pSrc instanceof File) {
      vSrc = pSrc;
    } else {
      vSrc = pSrc;
    }
    return vSrc;
  }
  
  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    // Precedence is the explicit mime, then zipMethod deflated for an archive, then the type
    // guessed from the extracted entry's path, and otherwise the XML listing.
    String vMime = pParams.getParamValue(PARAM_MIME);
    if (vMime != null)
      return vMime;
    String vMethod = pParams.getParamValue(PARAM_ZIPMETHOD);
    if (METHOD_DEFLATED.equals(vMethod))
      return "application/zip";
    String vPath = pParams.getParamValue(PARAM_PATH);
    if (vPath != null) {
      // The type is guessed from the entry path's extension through the default MimeMgr.
      return MimeMgr.getDefaultMimeMgr().searchMimeFromUrl(vPath);
    }

    return "text/xml";
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {

    // Same precedence as getMimeType: explicit extension, then ".zip" for deflated, then the entry
    // path's last extension, otherwise ".xml" for the listing.
    String vExt = pParams.getParamValue(PARAM_EXT);
    if (vExt != null)
      return vExt;
    String vMethod = pParams.getParamValue(PARAM_ZIPMETHOD);
    if (METHOD_DEFLATED.equals(vMethod))
      return ".zip";
    String vPath = pParams.getParamValue(PARAM_PATH);
    if (vPath != null) {
      return MimeMgr.extractLastExtFromUrl(vPath);
    }

    return ".xml";
  }


}
