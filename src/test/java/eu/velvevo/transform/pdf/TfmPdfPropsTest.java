/*
 * Checks the XML that TfmPdfProps writes about a PDF: page count, file length, flags, and one page
 * element per page with its rotation, height and width. The same output must come from a file, a
 * stream or a writer, non-PDF input must fail with a content exception, and main must print the
 * XML. The rotatedPdf helper is shared with TfmPdfScaleTest.
 */
package eu.velvevo.transform.pdf;

import static org.junit.jupiter.api.Assertions.*;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TfmPdfPropsTest {
  @TempDir
  Path fDir;

  /** An A4 PDF of two pages, the second one turned by a quarter. */
  static File rotatedPdf(Path pDir) throws Exception {
    File vPdf = pDir.resolve("rot.pdf").toFile();
    Document vDoc = new Document(PageSize.A4);
    PdfWriter.getInstance(vDoc, new FileOutputStream(vPdf));
    vDoc.open();
    vDoc.add(new Paragraph("portrait"));
    vDoc.setPageSize(PageSize.A4.rotate());
    vDoc.newPage();
    vDoc.add(new Paragraph("landscape"));
    vDoc.close();
    return vPdf;
  }

  /**
   * Expected tail of the XML: sizes are in PDF points, and the turned page keeps the unrotated
   * 595x842 box with a 90 degree rotation.
   */
  static final String PAGES = "<page pageRotation=\"0\" height=\"842.0\" width=\"595.0\"/><page pageRotation=\"90\" height=\"842.0\" width=\"595.0\"/></pdf>";

  @Test
  void writesPropsToFileStreamAndWriter() throws Exception {
    File vPdf = rotatedPdf(fDir);
    TfmParams vParams = TfmParams.newTfmParamsOfType("pdf2props");
    StringWriter vWriter = new StringWriter();
    new TfmPdfProps().transform(vPdf, vWriter, vParams);
    // fileLength must equal the file's byte count.
    assertTrue(vWriter.toString().startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?><pdf numberOfPages=\"2\" fileLength=\"" + vPdf.length() + "\""));
    assertTrue(vWriter.toString().endsWith("isEncrypted=\"false\" isRebuilt=\"false\">" + PAGES), vWriter.toString());
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    // The stream input has no file, yet the output must match the writer's string, fileLength
    // included.
    new TfmPdfProps().transform(new ByteArrayInputStream(Files.readAllBytes(vPdf.toPath())), vOut, vParams);
    assertEquals(vWriter.toString(), vOut.toString("UTF-8"));
    File vRes = fDir.resolve("props.xml").toFile();
    new TfmPdfProps().transform(vPdf, vRes, vParams);
    assertEquals(vWriter.toString(), Files.readString(vRes.toPath()));
  }

  @Test
  void failsOnNonPdf() throws Exception {
    File vTxt = Files.writeString(fDir.resolve("a.txt"), "not a pdf").toFile();
    // The parser's message is kept as the cause of TransformContentException.
    Exception vE = assertThrows(TransformContentException.class, () -> new TfmPdfProps().transform(vTxt, new StringWriter(), TfmParams.newTfmParamsOfType("pdf2props")));
    assertEquals("PDF header signature not found.", vE.getCause().getMessage());
  }

  @Test
  void mainPrintsProps() throws Exception {
    // main reads a fixed input path, so the test puts a PDF there, captures standard output and
    // restores it in finally.
    File vIn = new File("D:\\tmp\\test.pdf");
    PrintStream vStdout = System.out;
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    try {
      Files.copy(rotatedPdf(fDir).toPath(), vIn.toPath());
      System.setOut(new PrintStream(vOut, true));
      TfmPdfProps.main(new String[0]);
    } finally {
      System.setOut(vStdout);
      vIn.delete();
    }
    assertTrue(vOut.toString().contains(PAGES), vOut.toString());
  }
}
