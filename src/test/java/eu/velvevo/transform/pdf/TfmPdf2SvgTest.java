/*
 * Converts a two-page PDF to SVG with TfmPdf2Svg, once with no parameters and once with
 * pageNumber=2, and checks that the single-page output is SVG and smaller than the whole-document
 * output.
 */
package eu.velvevo.transform.pdf;

import static org.junit.jupiter.api.Assertions.*;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import eu.velvevo.src.transform.TfmParams;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TfmPdf2SvgTest {
  @TempDir
  Path fDir;

  /** A PDF of the given pages, each holding its text. */
  static File pdf(Path pDir, String... pPages) throws Exception {
    // The file name is fixed, so a second call in the same folder overwrites the first PDF.
    File vPdf = pDir.resolve("doc.pdf").toFile();
    Document vDoc = new Document();
    PdfWriter.getInstance(vDoc, new FileOutputStream(vPdf));
    vDoc.open();
    for (String vPage : pPages) {
      vDoc.newPage();
      vDoc.add(new Paragraph(vPage));
    }
    vDoc.close();
    return vPdf;
  }

  @Test
  void convertsWholeAndOnePage() throws Exception {
    File vPdf = pdf(fDir, "one", "two");
    File vAll = fDir.resolve("all.svg").toFile();
    // An empty query string gives default parameters, which here convert the whole document.
    new TfmPdf2Svg().transform(vPdf, vAll, TfmParams.newTfmParamsByQueryString("", "UTF-8"));
    File vOne = fDir.resolve("one.svg").toFile();
    new TfmPdf2Svg().transform(vPdf, vOne, TfmParams.newTfmParamsByQueryString("pageNumber=2", "UTF-8"));
    String vSvg = Files.readString(vOne.toPath());
    assertTrue(vSvg.contains("<svg"));
    // File size is the only sign that page 2 alone was rendered.
    assertTrue(vAll.length() > vOne.length());
  }
}
