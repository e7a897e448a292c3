/*
 * Reads a PDF with the com.lowagie PdfReader and writes an XML summary: a root pdf element with
 * document-wide attributes (page count, file length, version, encryption and rebuilt flags) and
 * one empty page element per page with its rotation, height and width. The source is wrapped by
 * ImgSrcBase.createImgSrc, whose input stream feeds the reader, and the result may be a File,
 * OutputStream or Writer, turned into a Writer by getWriter. Two recognised reader failures become
 * warning-level content exceptions; all other failures are rethrown with an added log message.
 */
package eu.velvevo.transform.pdf;

import com.lowagie.text.pdf.PdfReader;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.commons.syntax.xml.XmlWriterAppendable;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;
import eu.velvevo.transform.img.IImgSrc;
import eu.velvevo.transform.img.ImgSrcBase;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;

public class TfmPdfProps extends TfmBase {

  /**
   * {@inheritDoc}
   *
   * @see eu.velvevo.src.transform.ITransform#transform(java.lang.Object, java.lang.Object, eu.velvevo.src.transform.TfmParams)
   */
  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception{
    // The image source is closed in the finally block, which runs after try-with-resources has
    // already closed the reader and the writer.
    IImgSrc vImgSrc = ImgSrcBase.createImgSrc(pSrc);
    try (PdfReader vPdfReader = new PdfReader(vImgSrc.getInputStream()); Writer vResult = getWriter(pRes)) {
      @SuppressWarnings("deprecation")
      XmlWriterAppendable vXmlWriter = new XmlWriterAppendable(vResult);
      vXmlWriter.writeHeaderXml("utf-8");
      vXmlWriter.writeStartTag("pdf");
      vXmlWriter.writeAttribute("numberOfPages", String.valueOf(vPdfReader.getNumberOfPages()));
      vXmlWriter.writeAttribute("fileLength", String.valueOf(vPdfReader.getFileLength()));
      vXmlWriter.writeAttribute("pdfVersion", String.valueOf(vPdfReader.getPdfVersion()));
      vXmlWriter.writeAttribute("isEncrypted", String.valueOf(vPdfReader.isEncrypted()));
      vXmlWriter.writeAttribute("isRebuilt", String.valueOf(vPdfReader.isRebuilt()));
      vXmlWriter.writeEndOpenTag();
      // PdfReader numbers pages from 1, so the loop runs from 1 to getNumberOfPages inclusive; a
      // 3-page file yields three page elements.
      for(int i = 1; i <= vPdfReader.getNumberOfPages(); i++){
        vXmlWriter.writeStartTag("page");
        vXmlWriter.writeAttribute("pageRotation", String.valueOf(vPdfReader.getPageRotation(i)));
        // getPageSize does not swap width and height for rotated pages, unlike the
        // getPageSizeWithRotation used in TfmPdfScale, so the rotation is reported separately in
        // pageRotation.
        vXmlWriter.writeAttribute("height", String.valueOf(vPdfReader.getPageSize(i).getHeight()));
        vXmlWriter.writeAttribute("width", String.valueOf(vPdfReader.getPageSize(i).getWidth()));
        vXmlWriter.writeEndEmptyTag();
      }
      vXmlWriter.writeCloseTag("pdf");
    } catch (IOException e) {
      // Matches the reader's exact message for input without a PDF header; the cause is wrapped in
      // a TransformContentException, so callers receive a content exception logged as a warning
      // instead of the raw IOException.
      if (e.getMessage() != null && e.getMessage().equals("PDF header signature not found.")) {
        throw (Exception)LogMgr.addMessage(new TransformContentException().initCause(e), "PDF header signature not found.", ILogMsg.LogType.Warning);
      } else {
        // A message that mentions bouncycastle is reported as an encrypted PDF whose properties
        // cannot be read, again as a warning-level content exception.
        if (e.getMessage() != null && e.getMessage().contains("bouncycastle")) {
          throw (Exception)LogMgr.addMessage(new TransformContentException().initCause(e), "Encrypted PDF : unable to read properties.", ILogMsg.LogType.Warning);
        } else {
          throw (IOException)LogMgr.addMessage(e, "Echec à l'extraction des propriétés d'un PDF.");
        }
      }
    } catch (Exception e) {
      // Any non-I/O exception keeps its own type and only gains the log message.
      throw (Exception)LogMgr.addMessage(e, "Echec à l'extraction des propriétés d'un PDF.");
    } finally {
      vImgSrc.close();
    }
  }

  /**
   * Returns a UTF-8 writer on the result (OutputStream or File), or the result itself as a Writer.
   */
  protected Writer getWriter(Object pRes) throws FileNotFoundException {
    // An OutputStream or File is wrapped in a UTF-8 writer to match the utf-8 XML header. Any
    // other object is cast to Writer, which throws ClassCastException for types that isResAllowed
    // rejects. A Writer passed in is closed by transform's try-with-resources.
    if (pRes instanceof OutputStream) {
      return new Utf8BufferedWriter((OutputStream) pRes);
    } else if (pRes instanceof File) {
      return new Utf8BufferedWriter(new FileOutputStream((File) pRes));
    } else {
      return (Writer) pRes;
    }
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
    return File.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes) || Writer.class.isAssignableFrom(pClassRes);
  }

  /**
   * {@inheritDoc}
   *
   * @see eu.velvevo.src.transform.ITransform#getMimeType(eu.velvevo.src.transform.TfmParams)
   */
  @Override
  public String getMimeType(TfmParams pParams) throws Exception{
    return "text/xml";
  }

  /**
   * {@inheritDoc}
   *
   * @see eu.velvevo.src.transform.ITransform#getFileExtension(eu.velvevo.src.transform.TfmParams)
   */
  @Override
  public String getFileExtension(TfmParams pParams) throws Exception{
    return ".xml";
  }
  
  /**
   * Manual run that prints the XML for a fixed local file to standard output; the StringWriter
   * result goes through the Writer branch of getWriter.
   */
  public static void main(String[] args) {
    try {
      TfmPdfProps vTr = new TfmPdfProps();
 
      StringWriter vRes = new StringWriter();
      vTr.transform(new File("D:\\tmp\\test.pdf"), vRes, TfmParams.newTfmParamsOfType("pdf2props"));
      System.out.println(vRes.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
