/*
 * Extracts a Zip archive into a destination folder, optionally keeping only the entries under one
 * root directory named by the "path" parameter. getSrcFileOrStream reduces the source to a File,
 * which is read through ZipFile, or to an InputStream, which is read in order through
 * ZipInputStream. Each entry then goes to writeEntry, which uses extractSubPath to map its name to
 * a path under the destination or to drop it. A "path" value starting with "first:" is a regular
 * expression, and the root becomes the first directory entry whose name matches it.
 */
package eu.velvevo.transform.zip;

import com.scenari.src.ISrcContent;
import com.scenari.src.ISrcNode;
import com.scenari.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Decompresse une archive Zip dans un dossier.
 */
public class TfmUnzip2Folder extends TfmBase {

  /**
   * Holds either a literal root directory inside the archive, written without its trailing slash,
   * or "first:" followed by a regex.
   */
  public static final String PARAM_PATH    = "path";

  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    // Each accepted type is later reduced by getSrcFileOrStream to a File or an InputStream.
    return ISrcContent.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    if (File.class.isAssignableFrom(pClassRes))
      return true;
    return false;
  }

  /**
   * The whole entry name must match, trailing slash included, so pattern "[^/]+/" matches "site/"
   * and returns "site"; returns null when no directory entry matches.
   */
  private String findRootDirPath(ZipFile pZipFile, Pattern pRootPathPattern) {
    Enumeration<? extends ZipEntry> vEnum = pZipFile.entries();
    while (vEnum.hasMoreElements()) {
      ZipEntry vEntry = vEnum.nextElement();
      if (vEntry.isDirectory() &&pRootPathPattern.matcher(vEntry.getName()).matches()) {
        // Sans le '/' final, comme attendu par extractSubPath
        return vEntry.getName().substring(0, vEntry.getName().length() - 1);
      }
    }
    return null;
  }

  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception {
    String vRootPath = pParams.getParamValue(PARAM_PATH);
    Pattern vRootPathPattern = null;
    // The six characters of "first:" are stripped; the literal root is cleared so that it is
    // resolved from the archive instead.
    if (vRootPath != null && vRootPath.startsWith("first:")) {
      vRootPathPattern = Pattern.compile(vRootPath.substring(6));
      vRootPath = null;
    }
    File vDst = (File) pRes;
    // An existing plain file at the destination is deleted so mkdirs can create the folder in its
    // place.
    if (vDst.isFile())
      vDst.delete();
    vDst.mkdirs();
    ZipFile vZipFile = null;
    try {
      Object vSrc = getSrcFileOrStream(pSrc);
      if (vSrc instanceof File vFile) {
        vZipFile = new ZipFile(vFile);
        // With a File source the root is resolved before iterating, so entries stored before the
        // root directory are still filtered against it; if nothing matches, vRootPath stays null
        // and the loop below only searches, writing nothing.
        if (vRootPathPattern != null)
          vRootPath = findRootDirPath(vZipFile, vRootPathPattern);
        Enumeration<? extends ZipEntry> vEnum = vZipFile.entries();
        while (vEnum.hasMoreElements()) {
          ZipEntry vEntry = vEnum.nextElement();
          
          // Reached only while a pattern is set and no root is known yet; the matching directory
          // entry becomes the root but is not written itself.
          if (vRootPathPattern != null && vRootPath == null) {
            if (vEntry.isDirectory() &&vRootPathPattern.matcher(vEntry.getName()).matches()) {
              vRootPath = vEntry.getName().substring(0, vEntry.getName().length() - 1);
            }
          } else {
          writeEntry(vEntry, vZipFile.getInputStream(vEntry), vRootPath, vDst);
          }
        }
      } else {
        try (ZipInputStream vIn = new ZipInputStream((InputStream) vSrc)) {
          // Closing this per-entry view only closes the current entry, so the underlying
          // ZipInputStream stays open for getNextEntry.
          InputStream vInForEntry = new FilterInputStream(vIn) {
            @Override
            public void close() throws IOException {
              ((ZipInputStream)in).closeEntry();
            }
          };
          for (ZipEntry vEntry = vIn.getNextEntry(); vEntry != null; vEntry = vIn.getNextEntry()) {
            // A stream can only be read forward, so entries that come before the matching
            // directory are skipped rather than filtered.
            if (vRootPathPattern != null && vRootPath == null) {
              if (vEntry.isDirectory() &&vRootPathPattern.matcher(vEntry.getName()).matches()) {
                vRootPath = vEntry.getName().substring(0, vEntry.getName().length() - 1);
              }
            } else {
              writeEntry(vEntry, vInForEntry, vRootPath, vDst);
            }
          }
        }
      }
    } finally {
        if (vZipFile != null)
          vZipFile.close();
    }
  }


  /**
   * Entries that extractSubPath rejects are ignored; directories are created, and files are
   * overwritten with the entry's bytes.
   */
  private void writeEntry(ZipEntry pEntry, InputStream pIn, String pPath, File pDst) throws Exception {
      String vSubPath = extractSubPath(pEntry.getName(), pPath);
      if (vSubPath != null) {
        File vF = new File(pDst, vSubPath);
        if (pEntry.isDirectory()) {
          vF.mkdirs();
        } else {
          try {
            // If creation fails with an IOException, the parent folders are assumed missing,
            // created, and creation is retried once; a second failure propagates.
            vF.createNewFile();
          } catch (IOException e) {
            vF.getParentFile().mkdirs();
            vF.createNewFile();
          }
          try(OutputStream vOut = new FileOutputStream(vF)){
            StreamUtils.write(pIn, vOut);
          }
        }
      }
  }
  
  /** Extraction du subpath si le nameInZip est compris dans le rootPath.
   *  Retourne null si le nameInZip n'est pas sous le rootPath ou contient "..".
   *  Sinon retourne le bout de nameInZip qui suit le rootPath et son '/'.
   *  @param pNameInZip le chemin d'un fichier ou dossier dans l'archive Zip.
   *  @param pRootPath le path source.
   */
  protected String extractSubPath(String pNameInZip, String pRootPath) {
    String vPath = null;
    if (pRootPath == null || pRootPath.isEmpty()) {
      vPath = pNameInZip;
    } else {
      // With root "docs": "docs" is rejected by length, "docsx/a" by the '/' check, and
      // "docs/a/b.txt" yields "a/b.txt".
      if (pNameInZip.length() <= pRootPath.length())
        return null;
      if (!pNameInZip.startsWith(pRootPath))
        return null;
      if (pNameInZip.charAt(pRootPath.length()) != '/')
        return null;
      vPath = pNameInZip.substring(pRootPath.length() + 1);
    }
    // The check is on the substring, so a name like "a..b.txt" is dropped too.
    if (vPath.contains(".."))
      return null;
    return vPath;
  }

  /** On essaie de reconnaitre la source des entries du zip.
   */
  protected Object getSrcFileOrStream(Object pSrc) throws Exception {
    Object vSrc;
    if (pSrc instanceof File) {
      vSrc = pSrc;
    } else if (pSrc instanceof ISrcContent vSrcContent) {
      // A node whose status is folder is replaced by its child that bears the same name, and that
      // child is read instead.
      if ((vSrcContent instanceof ISrcNode) && (vSrcContent.getContentStatus() == ISrcContent.STATUS_FOLDER))
        vSrcContent = ((ISrcNode) vSrcContent).findNodeChild(vSrcContent.getContentName());
      // An on-disk path allows random access through ZipFile; otherwise the content is read as a
      // stream.
      String vFilePath = SrcFeatureAlternateUrl.getFilePath(vSrcContent);
      if (vFilePath != null)
        vSrc = new File(vFilePath);
      else
        vSrc = vSrcContent.newInputStream(false);
    } else {
      vSrc = pSrc;
    }
    return vSrc;
  }

  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    // The result is a folder, so no mime type or extension applies.
    return "";
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    return "";
  }

}
