/*
 * Extracts one page of a PDF and outputs it as a single-page PDF, as a raster image, or as
 * dimension properties. transform stores the rotated page size at 72 dpi in the image source and
 * computes a target size from the sizeRules parameter. It then either passes that size to ImgUtil
 * for the DIMS output or copies the page into a new PDF written to the result file. For GIF, JPEG
 * and PNG, ImageMagick convert then rasterises that freshly written PDF and overwrites the same
 * file. getMimeType and getFileExtension apply the same PNG default as transform, and any other
 * type value maps to PDF.
 */
package eu.velvevo.transform.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfCopy;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.transform.img.IImgSrc;
import eu.velvevo.transform.img.ImageMagick;
import eu.velvevo.transform.img.ImgSrcBase;
import eu.velvevo.transform.img.ImgUtil;
import eu.velvevo.transform.img.ImgUtil.ResultSize;
import eu.velvevo.transform.util.ProcessPipeStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Extraction d'image ou de miniature d'un PDF
 */
public class TfmPdfScale extends TfmBase {
  
  /**
   * Optional parameter: number of the page to extract, starting from 1. Defaults to 1.
   */
  public static final String PARAM_PAGE_NUMBER = "pageNumber";

  /**
   * The output type : PNG, GIF, JPEG, PDF, DIMS
   */
  public static final String PARAM_OUTPUT_TYPE = "outType";

  /**
   * The possible output types
   */
  public static final String OUTTYPE_PNG = "PNG";
  public static final String OUTTYPE_GIF = "GIF";
  public static final String OUTTYPE_JPEG = "JPEG";
  public static final String OUTTYPE_PDF = "PDF";
  public static final String OUTTYPE_DIMS = "DIMS";
  
  /**
   * sizeRules is passed to ImgUtil.getSizeFromRules to compute the target size; outRules is passed
   * to ImgUtil.getPropsFromRules for the DIMS output.
   */
  public static final String PARAM_SIZERULES = "sizeRules";
  public static final String PARAM_OUTPUT_RULES = "outRules";
  
  /**
   * {@inheritDoc}
   *
   * @see eu.velvevo.src.transform.ITransform#transform(java.lang.Object, java.lang.Object, eu.velvevo.src.transform.TfmParams)
   */
  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception{
    IImgSrc vSrc = ImgSrcBase.createImgSrc(pSrc);
    Document vDocument = null;
    OutputStream vResult = null;
    // Only a File result is opened as a stream, matching isResAllowed, which accepts only files.
    if(pRes instanceof File) {
      vResult = new FileOutputStream((File)pRes);
    } else {
      LogMgr.newException("output object unknow.");
    }
    try{
      String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);
      // A missing or empty output type falls back to PNG, as in getMimeType and getFileExtension.
      if(vOutType == null || vOutType.length() == 0) vOutType = OUTTYPE_PNG;
      // Page numbers start at 1. A non-numeric value makes parseInt throw NumberFormatException,
      // which is rethrown below with the failure message.
      int vPageNumber = (pParams.getParamValue(PARAM_PAGE_NUMBER) != null) ? Integer.parseInt(pParams.getParamValue(PARAM_PAGE_NUMBER)) : 1;
      InputStream vPdfStream = vSrc.getInputStream();
      PdfReader vPdfReader = new PdfReader(vPdfStream);
      
      // The rotated page size in points is stored as the source size at 72 dpi, so one point
      // counts as one pixel. For example, an A4 portrait page with /Rotate 90 gives width 842 and
      // height 595.
      Rectangle vPageSize = vPdfReader.getPageSizeWithRotation(vPageNumber);
      vSrc.setWidthDpi(72);
      vSrc.setHeightDpi(72);
      vSrc.setHeight(vPageSize.getHeight());
      vSrc.setWidth(vPageSize.getWidth());
        
      String vRules = pParams.getParamValue(PARAM_SIZERULES);
      // The rules turn that size into the target size; isWithRotate on the result decides below
      // whether the copied page is turned.
      ResultSize vNewSize = ImgUtil.getSizeFromRules(vSrc, vRules);
  
      // DIMS hands the source and target sizes to xPropsTransform; no page is copied.
      if(vOutType.equals(OUTTYPE_DIMS)){
        xPropsTransform(vSrc, vNewSize, pRes, pParams);
      }else{
        // The new document takes the page's rotated size as its page size.
        vDocument = new Document(vPageSize);
        int vRot = vPdfReader.getPageRotation(vPageNumber);
        try (PdfCopy copy = new PdfCopy(vDocument, vResult)) {
          vDocument.open();
          vDocument.newPage();
          PdfDictionary pageDict = vPdfReader.getPageN(vPageNumber);
          // The page's /Rotate entry is rewritten in the reader's in-memory copy before the page
          // is imported. With isWithRotate it is lowered by 90, so 0 becomes -90 and 90 becomes 0;
          // otherwise the existing value is written back unchanged.
          pageDict.put(PdfName.ROTATE, new PdfNumber(vRot - ((vNewSize.isWithRotate()) ? 90 : 0)));
          PdfImportedPage page = copy.getImportedPage(vPdfReader, vPageNumber);
          copy.addPage(page);
          // The stream is flushed and closed inside the block so that the single-page PDF is
          // complete on disk before ImageMagick reads the same file. The close calls in finally
          // then act on objects that are already closed.
          vResult.flush();
          vDocument.close();
          vResult.close();
        }
        //ImgConvertTransform
        if(vOutType.equals(OUTTYPE_GIF) || vOutType.equals(OUTTYPE_JPEG) || vOutType.equals(OUTTYPE_PNG)) {
          // Source and result are the same file: convert reads the PDF copy and overwrites it with
          // the raster image.
          xImgConvertTransform((File)pRes, vNewSize, (File)pRes, vOutType, pParams);
  
        }
      }
    }catch(Exception e){
      // Any failure, including those raised from the ImageMagick step, gets this added message.
      throw (Exception)LogMgr.addMessage(e, "Echec à la transformation d'echelle d'une ressource PDF.");
    }finally{
      if(vDocument != null && vDocument.isOpen()){
        vDocument.close();
      }
      if(vSrc != null){
        vSrc.close();
      }
      if(vResult != null) vResult.close();
    }
  }
  
  /**
   * Only when the target size asks for rotation, writes page 1 of the given PDF into pResult with
   * /Rotate set to 90; otherwise nothing is written.
   */
  protected void xPdfConvertTransform(File pSrcFile, ResultSize pNewSize, OutputStream pResult, String pOutputType, TfmParams pParams) throws Exception{
    if(pNewSize.isWithRotate()) {
      PdfReader vPdfReader = new PdfReader(pSrcFile.getCanonicalPath());
      PdfDictionary vPageDict = vPdfReader.getPageN(1);
      vPageDict.put(PdfName.ROTATE, new PdfNumber(90));
      PdfStamper vStamper = new PdfStamper(vPdfReader, pResult);
      vStamper.close();
    }
  }
  
  /**
   * Builds the convert command line. The target size is rounded for -resize, so 595.3 by 841.9
   * becomes 595x842. The input gets a PDF: prefix and the output gets the type as prefix, such as
   * PNG:, so the formats come from these prefixes rather than from the file names.
   */
  protected void xImgConvertTransform(File pSrcFile, ResultSize pNewSize, Object pRes, String pOutputType, TfmParams pParams) throws Exception{
    File vResFile = (File)pRes;
    List<String> vCmds = new ArrayList<>(10);
    vCmds.add(ImageMagick.getCommand("convert"));
    vCmds.add("-quiet");
    vCmds.add("-resize");
    vCmds.add(Math.round(pNewSize.getWidth()) +"x"+ Math.round(pNewSize.getHeight()));
    vCmds.add("PDF:"+pSrcFile.getCanonicalPath());
    vCmds.add(pOutputType +":"+ vResFile.getCanonicalPath());

    try{
      String[] vCommands = vCmds.toArray(new String[vCmds.size()]);
      // Runs with ImageMagick's command environment in the current working directory. Stderr is
      // collected in parallel with stdout so that a full pipe cannot stall the process.
      Process vProcess = Runtime.getRuntime().exec(vCommands, ImageMagick.sCommandEnv,  null);
      Future<StringBuilder> vPipeErr = ProcessPipeStream.pipeStream(vProcess.getErrorStream(), new StringBuilder());
      ProcessPipeStream.pipeStream(vProcess.getInputStream());
      vProcess.waitFor();
      StringBuilder vErr = vPipeErr.get();
      if(vProcess.exitValue() != 0){
        // A nonzero exit status becomes a warning that carries the status and the captured stderr.
        // It then passes through one of the catch blocks below, which adds a further message.
        throw LogMgr.newException("ImageMagick process failed : "+vProcess.exitValue()+"\n"+vErr, ILogMsg.LogType.Warning);
      }
    }catch(IOException e){
      // An IOException, such as exec failing to start the executable, is logged as ImageMagick not
      // found.
      throw (Exception)LogMgr.addMessage(e, "ImageMagick not found.", ILogMsg.LogType.Warning);
    }catch(Exception e){
      throw (Exception)LogMgr.addMessage(e, "ImageMagick convert failed.", ILogMsg.LogType.Warning);
    }
  }
  
  /**
   * Reads outRules and lets ImgUtil write the properties of the source and target size to the
   * result.
   */
  protected void xPropsTransform(IImgSrc pSrc, ResultSize pNewSize, Object pRes, TfmParams pParams) throws Exception{
    String vRules = pParams.getParamValue(PARAM_OUTPUT_RULES);
    ImgUtil.getPropsFromRules(pSrc, pNewSize, vRules, pRes);
  }

  /**
   * {@inheritDoc}
   *
   * @see eu.velvevo.src.transform.ITransform#isSrcAllowed(java.lang.Class, eu.velvevo.src.transform.TfmParams)
   */
  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams){
    return ImgSrcBase.isSrcAllowed(pClassSrc, pParams);
  }

  /**
   * {@inheritDoc}
   *
   * @see eu.velvevo.src.transform.ITransform#isResAllowed(java.lang.Class, eu.velvevo.src.transform.TfmParams)
   */
  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams){
    return File.class.isAssignableFrom(pClassRes);
  }

  /**
   * {@inheritDoc}
   *
   * @see eu.velvevo.src.transform.ITransform#getMimeType(eu.velvevo.src.transform.TfmParams)
   */
  @Override
  public String getMimeType(TfmParams pParams) throws Exception{
    // Uses the same PNG default as transform; values that are not recognised fall through to PDF,
    // just as transform leaves such output as a PDF copy.
    String vFormat = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    if(vFormat == null || vFormat.length() == 0) vFormat = OUTTYPE_PNG;
    if(vFormat.equals(OUTTYPE_JPEG)) return "image/jpeg";
    else if(vFormat.equals(OUTTYPE_PNG)) return "image/png";
    else if(vFormat.equals(OUTTYPE_GIF)) return "image/gif";
    else if(vFormat.equals(OUTTYPE_DIMS)) return "text/plain";
    return "application/pdf";
  }

  /**
   * {@inheritDoc}
   *
   * @see eu.velvevo.src.transform.ITransform#getFileExtension(eu.velvevo.src.transform.TfmParams)
   */
  @Override
  public String getFileExtension(TfmParams pParams) throws Exception{
    String vFormat = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    if(vFormat == null || vFormat.length() == 0) vFormat = OUTTYPE_PNG;
    if(vFormat.equals(OUTTYPE_JPEG)) return ".jpg";
    else if(vFormat.equals(OUTTYPE_PNG)) return ".png";
    else if(vFormat.equals(OUTTYPE_GIF)) return ".gif";
    else if(vFormat.equals(OUTTYPE_DIMS)) return ".txt";
    return ".pdf";
  }

  /**
   * Manual run that converts the PDF named by the first argument to a PNG in the file named by the
   * second. It uses a relative ImageMagick folder, the size rules from the query string, and
   * logging to standard output.
   */
  public static void main(String[] pArgs) {
    try{
      LogMgr.subscribeAsString(System.out, false);
      ImageMagick.setImBinFolderPath("../Lib_Java/imagemagick/WINNT_x86/im");
      TfmPdfScale vTrsf = new TfmPdfScale();
      File vRes = new File(pArgs[1]);
      String vArgs = "outType=PNG&sizeRules=Dim(minDpi'72' maxDpi'72' Sc(ratio'1'))";
      vTrsf.transform(
        new File(pArgs[0]),
        vRes,
        TfmParams.newTfmParamsByQueryString("transform=pdf2img&"+vArgs, "UTF-8"));
      System.out.println("fin!!!!");
    }catch(Exception e){
      e.printStackTrace();
    }
  }
}
