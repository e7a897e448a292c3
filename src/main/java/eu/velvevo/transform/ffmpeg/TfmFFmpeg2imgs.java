/*
 * Captures one image per offset by running ffmpeg once for each offset. xTransform splits the
 * options line on whitespace and puts the canonical paths in place of $src and $dst. It keeps an
 * empty slot where $offset stands and remembers the first token that holds $idx. It then fills
 * those slots again for each token of the offsets parameter and calls FFmpeg.callFfmpeg with the
 * same list. The source file and the result File come in through TfmFFmpegBase.transform.
 */
package eu.velvevo.transform.ffmpeg;

import com.scenari.src.ISrcNode;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class TfmFFmpeg2imgs extends TfmFFmpegBase {
  /**
   * Une liste d'offset des images a capturer, sous-forme d'une
   * liste de bouts séparés par un ou plusieurs blanc.
   */
  public static final String PARAM_offsets = "offsets";
  /**
   * une ligne d'options ffmepg avec $src la source, $offset l'offset courant et $dst la destination (et $idx l'index de l'offset)
   */
  public static final String PARAM_options = "options";
  public static final String OPTIONVAR_SRC = "$src";
  public static final String OPTIONVAR_DST = "$dst";
  public static final String OPTIONVAR_OFFSET = "$offset";
  public static final String OPTIONVAR_IDX = "$idx";

  @Override
  public void xTransform(File pSrcFile, ISrcNode pSrcNode, Object pRes, TfmParams pParams) throws TransformContentException, Exception {
    File vDstFile = (File) pRes;
    StringTokenizer vTk = new StringTokenizer(pParams.getParamValue(PARAM_options));
    ArrayList<String> vOptions = new ArrayList<>();
    // -1 means not found: vOffsetOption is the list position of $offset, vIndexOption the position
    // of the token holding $idx, and vIndexOptionOffset the character position of $idx inside that
    // token.
    int vOffsetOption = -1;
    int vIndexOption = -1;
    int vIndexOptionOffset = -1;
    String vIndexOptionValue = null;
    while (vTk.hasMoreElements()) {
      String vOp = vTk.nextToken();
      if (vOp.length() > 0) {
        if (vOp.equals(OPTIONVAR_SRC)) {
          vOptions.add(pSrcFile.getCanonicalPath());
          continue;
        }
        // Only a token that is exactly "$offset" matches; its empty placeholder is overwritten
        // before any call.
        if (vOp.equals(OPTIONVAR_OFFSET)) {
          vOffsetOption = vOptions.size();
          vOptions.add("");
          continue;
        }
        // Only the first $dst in a token is replaced.
        int vOut = vOp.indexOf(OPTIONVAR_DST);
        if (vOut >= 0) {
          vOp = vOp.substring(0, vOut) + vDstFile.getCanonicalPath() + vOp.substring(vOut + OPTIONVAR_DST.length());
        }
        // Only the first token containing $idx is tracked, and later ones keep it literally. The
        // token is stored after its $dst replacement so it can be rebuilt on each pass.
        if (vIndexOptionOffset == -1) {
          vIndexOptionOffset = vOp.indexOf(OPTIONVAR_IDX);
          if (vIndexOptionOffset >= 0) {
            vIndexOption = vOptions.size();
            vIndexOptionValue = vOp;
          }
        }
        vOptions.add(vOp);
      }
    }
    // Without this slot nothing would change between calls, so the options are rejected.
    if (vOffsetOption < 0) {
      throw new ScException("$offset variable is missing in : " + pParams.getParamValue(PARAM_options));
    }
    vTk = new StringTokenizer(pParams.getParamValue(PARAM_offsets));
    int vIdx = 0;
    while (vTk.hasMoreElements()) {
      // The index is counted from 1, so "img$idx.jpeg" becomes "img1.jpeg" for the first offset,
      // and that path is then made canonical.
      vIdx++;
      String vOffset = vTk.nextToken();
      vOptions.set(vOffsetOption, vOffset);
      if (vIndexOption >= 0) {
        String vPath = vIndexOptionValue.substring(0, vIndexOptionOffset) + vIdx + vIndexOptionValue.substring(vIndexOptionOffset + OPTIONVAR_IDX.length());
        vOptions.set(vIndexOption, new File(vPath).getCanonicalPath());
      }
      // The list is reused, and only the offset and index slots change between calls. If offsets
      // has no tokens, ffmpeg is never called.
      FFmpeg.callFfmpeg(vOptions, true);
    }
  }

  /**
   * Extrait des captures en jpeg...
   */
  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    return "image/jpeg";
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    return ".jpeg";
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    return File.class.isAssignableFrom(pClassRes);
  }

}
