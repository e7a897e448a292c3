/*
 * Transform that renders a source to a PDF file by calling Postscriptum.call. The source is either
 * a repository node resolved to its file path or a File. The version, logLevel, timeout, plugin
 * and css parameters are copied onto the Arguments, and a directory source is replaced by its
 * index file.
 */
package eu.velvevo.transform.postscriptum;

import com.scenari.src.ISrcNode;
import com.scenari.src.feature.alternateurl.SrcFeatureAlternateUrl;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;
import eu.velvevo.src.transform.TransformVolatileException;

import java.io.File;
import java.util.Arrays;

public class TfmPostscriptum extends TfmBase {
  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws TransformContentException, TransformVolatileException, Exception {
    File vSrcFile = null;
    if (pSrc instanceof ISrcNode) {
      vSrcFile = new File(SrcFeatureAlternateUrl.getFilePath((ISrcNode) pSrc));
    } else if (pSrc instanceof File) {
      vSrcFile = (File) pSrc;
    }
    // Tries each "index" value in order and keeps the first one that exists as a file, falling
    // back to index.html. If none exists, the last candidate remains and the check below reports
    // its path.
    if (vSrcFile.isDirectory()) {
      String[] vIndexes = pParams.getParamValues("index");
      if (vIndexes == null) {
        vIndexes = new String[]{"index.html"};
      }
      final File vSrcDir = vSrcFile;
      for (String vIndex : vIndexes) {
        vSrcFile = new File(vSrcDir, vIndex);
        if (vSrcFile.isFile()) {
          break;
        }
      }
    }
    if (!vSrcFile.isFile()) {
      throw new ScException("Unable to find the Postscriptum source file: " + vSrcFile.getAbsolutePath());
    }
    // The result is cast to File, matching what isResAllowed accepts.
    Postscriptum.Arguments vArgs = new Postscriptum.Arguments(vSrcFile, (File) pRes);
    final String vVersion = pParams.getParamValue("version");
    if (vVersion != null) {
      vArgs.version = vVersion;
    }
    final String vLogLevel = pParams.getParamValue("logLevel");
    if (vLogLevel != null) {
      // valueOf throws IllegalArgumentException for anything other than error, warn, info or
      // debug.
      vArgs.logLevel = Postscriptum.ELogLevels.valueOf(vLogLevel);
    }
    final String vTimeout = pParams.getParamValue("timeout");
    if (vTimeout != null) {
      // Non-numeric text throws NumberFormatException.
      vArgs.timeout = Integer.valueOf(vTimeout);
    }
    final String[] vPlugins = pParams.getParamValues("plugin");
    if (vPlugins != null) {
      vArgs.plugins = Arrays.asList(vPlugins);
    }
    final String[] vCss = pParams.getParamValues("css");
    if (vCss != null) {
      vArgs.css = Arrays.asList(vCss);
    }
    // Calls call rather than exec, so this conversion does not take a permit from the concurrency
    // semaphore.
    Postscriptum.call(vArgs);
  }

  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    return "application/pdf";
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    return ".pdf";
  }

  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    return ISrcNode.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc);
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    return File.class.isAssignableFrom(pClassRes);
  }
}
