/*
 * Turns any accepted source into a local file and passes it to the subclass's xTransform. An
 * ISrcNode is used through its alternate file path, or copied into a temporary file when it has
 * none. A File is used as it is, and anything else is cast to InputStream and copied. The
 * temporary copy is deleted afterwards, and failures are wrapped with warning messages.
 */
package eu.velvevo.transform.ffmpeg;

import com.scenari.src.ISrcContent;
import com.scenari.src.ISrcNode;
import com.scenari.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.scenari.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class TfmFFmpegBase extends TfmBase {
  /**
   * Si la source est un inputstream, un fichier tmp contient le résultat temporaire de la source de la transformation<br>
   * Si la source est ISrcNode, on cherche un path avec une alternate url<br>
   */
  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws TransformContentException, Exception {
    File vSrcFile = null;
    ISrcNode vSrcNode = null;
    InputStream vTmpStream = null;
    if (pSrc instanceof ISrcNode) {
      vSrcNode = (ISrcNode) pSrc;
      ISrcContent vSrcContent;
      // A folder's content is reached through its own content name under the node.
      if (vSrcNode.getContentStatus() == ISrcContent.STATUS_FOLDER) {
        vSrcContent = SrcFeaturePaths.findContentByPath(vSrcNode, vSrcNode.getContentName(), false);
      } else {
        vSrcContent = vSrcNode;
      }
      String vContentPath = SrcFeatureAlternateUrl.getFilePath(vSrcContent);
      if (vContentPath == null) {
        vTmpStream = vSrcContent.newInputStream(false); // on veut la source physique
      } else {
        vSrcFile = new File(vContentPath);
      }
    } else if (pSrc instanceof File) {
      vSrcFile = (File) pSrc;
    } else {
      // Any other type fails this cast before the try, so its error is not wrapped below.
      vTmpStream = (InputStream) pSrc;
    }
    try {
      // A non-null vTmpStream marks that a copy is needed, and it also drives the cleanup in
      // finally.
      if (vTmpStream != null) {
        vSrcFile = File.createTempFile("ffmpegSrc", "");
        try (OutputStream vOut = new FileOutputStream(vSrcFile)) {
          StreamUtils.write(vTmpStream, vOut);
        }
      }
      xTransform(vSrcFile, vSrcNode, pRes, pParams);
    } catch (IOException e) {
      // This also catches a failed copy to the temporary file, not only an ffmpeg failure.
      throw (IOException) LogMgr.addMessage(e, "FFmpeg not found.", ILogMsg.LogType.Warning);
    } catch (TransformContentException e) {
      // Rethrown as is so the generic catch below does not wrap it a second time.
      throw e;
    } catch (Exception e) {
      throw (Exception) LogMgr.addMessage(new TransformContentException().initCause(e), "FFmpeg failed.", ILogMsg.LogType.Warning);
    } finally {
      // Only the temporary copy is deleted; a caller's File or the node's own file path is kept. A
      // caller's InputStream is closed here too.
      if (vTmpStream != null) {
        vTmpStream.close();
        if (vSrcFile != null)
          vSrcFile.delete();
      }
    }
  }

  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    return ISrcNode.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }

  /**
   * pSrcNode is null unless the source was an ISrcNode.
   */
  public abstract void xTransform(File pSrcFile, ISrcNode pSrcNode, Object pRes, TfmParams pParams) throws TransformContentException, Exception;

}
