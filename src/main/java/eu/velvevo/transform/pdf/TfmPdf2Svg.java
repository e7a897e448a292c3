package eu.velvevo.transform.pdf;

import com.scenari.src.ISrcContent;
import com.scenari.src.ISrcNode;
import com.scenari.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.scenari.src.feature.paths.SrcFeaturePaths;
import com.scenari.src.feature.streams.SrcFeatureStreams;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;
import eu.velvevo.src.transform.TransformVolatileException;
import eu.velvevo.transform.postscriptum.Postscriptum;
import eu.velvevo.transform.util.ProcessPipeStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * Converts a PDF to SVG by running the postscriptum-pdf2svg launcher. The result must be a File,
 * because it is cast to File before the command is built.
 */
public class TfmPdf2Svg extends TfmBase {

  /**
   * Optional parameter to transform only one page. If null, the whole document will be transformed.
   */
  public static final String PARAM_PAGE_NUMBER = "pageNumber";
  /**
   * Computed once when the class loads. It selects the ".bat" launcher name on Windows.
   */
  protected static final boolean ISWIN = System.getProperty("os.name").toLowerCase().startsWith("windows");

  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws TransformContentException, TransformVolatileException, Exception {
    File vSrcFile = null;
    boolean vIsTempFile = false;
    if(pSrc instanceof ISrcNode){
      ISrcNode vSrcNode = ((ISrcNode)pSrc);
      ISrcContent vSrcContent;
      // For a folder, the content to convert is looked up by the node's content
      // name instead of using the node itself.
      if(vSrcNode.getContentStatus() == ISrcContent.STATUS_FOLDER){
        vSrcContent = SrcFeaturePaths.findContentByPath(vSrcNode, vSrcNode.getContentName(), false);
      }else{
        vSrcContent = vSrcNode;
      }
      // With a direct file path, the tool reads the content in place. Otherwise the content is
      // copied to a temporary file, which is deleted when the copy fails or by the finally block.
      String vContentPath = SrcFeatureAlternateUrl.getFilePath(vSrcContent);
      if(vContentPath != null){
        vSrcFile = new File(vContentPath);
      }else{
        vSrcFile = File.createTempFile("pdf2svg-", "");
        vIsTempFile = true;
        try{
          SrcFeatureStreams.writeTo(vSrcContent, new FileOutputStream(vSrcFile), true);
        }catch(Exception e){
          // The finally block below is not reached yet, so a failed copy is deleted here.
          vSrcFile.delete();
          throw e;
        }
      }
    }else if(pSrc instanceof File){
      vSrcFile = (File)pSrc;
    }
    try{
      File vResFile = (File)pRes;
      ArrayList<String> vArgs = new ArrayList<>();
      String vPsPath = Postscriptum.getExePath();
      // The launcher must sit in the same folder as the Postscriptum executable.
      vArgs.add(Paths.get(vPsPath).getParent().resolve("postscriptum-pdf2svg" + (ISWIN ? ".bat" : "")).toString());
      vArgs.add(vSrcFile.getCanonicalPath());
      vArgs.add("-o");
      vArgs.add(vResFile.getCanonicalPath());
      // Without this parameter, the whole document is converted.
      String vPageNumber = pParams.getParamValue(PARAM_PAGE_NUMBER);
      if(vPageNumber != null){
        vArgs.add("-p");
        vArgs.add(vPageNumber);
      }
      Process vProcess = null;
      StringBuilder vErr = null;
      try{
        vProcess = new ProcessBuilder(vArgs).start();
        // la lecture stdout et stderr doit se faire en parallele, sinon le process peut se bloquer
        Future<StringBuilder> vPipeErr = ProcessPipeStream.pipeStream(vProcess.getErrorStream(), new StringBuilder());
        // Stdout is drained and discarded. Only stderr is kept, for the error message.
        ProcessPipeStream.pipeStream(vProcess.getInputStream(), new StringBuilder());
        vProcess.waitFor();
        vErr = vPipeErr.get();
        // A non-zero exit code becomes an exception, so the catch below reports the command line
        // and stderr.
        if(vProcess.exitValue() != 0){
          throw new IOException();
        }
      }catch(Exception e){
        StringBuilder vMessage = new StringBuilder("pdf2svg transform failed:\n");
        for(String vArg : vArgs){
          // Arguments are quoted only in the message. The process receives them unquoted.
          if(vArg.contains(" ")){
            vArg = "\"" + vArg + "\"";
          }
          vMessage.append(vArg);
          vMessage.append(" ");
        }
        // vErr is still null when the failure happens before stderr is collected, for example when
        // the launcher cannot be started.
        if(vErr != null){
          vMessage.append("\n").append(vErr);
        }
        throw (Exception)LogMgr.addMessage(e, vMessage.toString());
      }
    }finally{
      if(vIsTempFile){
        vSrcFile.delete();
      }
    }
  }

  @Override
  public String getMimeType(TfmParams pParams) throws Exception{
    return "image/svg+xml";
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception{
    return ".svg";
  }

  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams){
    return ISrcNode.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc);
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams){
    return File.class.isAssignableFrom(pClassRes);
  }
}
