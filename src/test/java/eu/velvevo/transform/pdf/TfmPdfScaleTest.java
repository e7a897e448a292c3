/*
 * Drives TfmPdfScale with query-string parameters on the two-page rotated PDF. outType PDF
 * extracts a page, image types render a page through size rules, and DIMS writes the computed size
 * through an output pattern. Results are checked by reading the PDF back or with identify, so
 * ImageMagick must be installed.
 */
package eu.velvevo.transform.pdf;

import static org.junit.jupiter.api.Assertions.*;

import com.lowagie.text.pdf.PdfReader;

import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.transform.img.TfmImageMagickTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TfmPdfScaleTest {
  @TempDir
  Path fDir;

  File scale(File pPdf, String pQuery) throws Exception {
    File vRes = fDir.resolve("res").toFile();
    new TfmPdfScale().transform(pPdf, vRes, TfmParams.newTfmParamsByQueryString(pQuery, "UTF-8"));
    return vRes;
  }

  @Test
  void extractsOnePageAsPdf() throws Exception {
    File vPdf = TfmPdfPropsTest.rotatedPdf(fDir);
    // Page 2 alone keeps its 90 degree rotation as page 1 of the result.
    try (PdfReader vReader = new PdfReader(scale(vPdf, "outType=PDF&pageNumber=2").getPath())) {
      assertEquals(1, vReader.getNumberOfPages());
      assertEquals(90, vReader.getPageRotation(1));
    }
    // The portrait first page, 595x842, fits the wide 900x300 box better when turned; the rotation
    // is stored as 270, which is -90 after subtracting 360.
    try (PdfReader vReader = new PdfReader(scale(vPdf, "outType=PDF&sizeRules=Px(Bounds(maxW'900' maxH'300' Rotate()))").getPath())) {
      assertEquals(-90, vReader.getPageRotation(1) - 360);
    }
  }

  @Test
  void rendersPageAsImage() throws Exception {
    File vPdf = TfmPdfPropsTest.rotatedPdf(fDir);
    // At 72 DPI one pixel stands for one point, so A4 renders at its point size, 595x842.
    assertEquals("PNG 595x842", TfmImageMagickTest.identify(scale(vPdf, "outType=PNG&sizeRules=Dim(minDpi'72' maxDpi'72' Sc(ratio'1'))")));
    // maxW 200 gives 200 wide by 842*200/595, about 283 high.
    assertEquals("JPEG 200x283", TfmImageMagickTest.identify(scale(vPdf, "outType=JPEG&sizeRules=Px(Bounds(maxW'200'))")));
    // Page 2 renders landscape at 842x595, scaled to 283 wide and 200 high.
    assertEquals("GIF 283x200", TfmImageMagickTest.identify(scale(vPdf, "outType=GIF&pageNumber=2&sizeRules=Px(Bounds(maxW'283'))")));
    // Turned, the page is 842 wide and 595 high; fitting 300 high gives 842*300/595, about 425
    // wide; with no outType the result is PNG.
    assertEquals("PNG 425x300", TfmImageMagickTest.identify(scale(vPdf, "sizeRules=Px(Bounds(maxW'900' maxH'300' Rotate()))")));
    assertEquals("image/png", new TfmPdfScale().getMimeType(TfmParams.newTfmParamsByQueryString("", "UTF-8")));
    // Past ImageMagick's size limits the conversion fails, and so does the transform.
    assertThrows(Exception.class, () -> scale(vPdf, "sizeRules=Px(Sc(ratio'100'))"));
  }

  @Test
  void writesDims() throws Exception {
    File vPdf = TfmPdfPropsTest.rotatedPdf(fDir);
    // Half of the turned page's 842x595 points gives 421 by 297.5, written by the Str pattern.
    File vRes = scale(vPdf, "outType=DIMS&pageNumber=2&sizeRules=Px(Sc(ratio'0.5'))&outRules=Str(pattern'!wpx x !hpx')");
    assertEquals("421.0 x 297.5", Files.readString(vRes.toPath()));
  }

  @Test
  void mainLeavesPng() throws Exception {
    File vRes = fDir.resolve("main.png").toFile();
    // main takes the input and output paths as arguments.
    TfmPdfScale.main(new String[] {TfmPdfPropsTest.rotatedPdf(fDir).getPath(), vRes.getPath()});
    assertEquals("PNG 595x842", TfmImageMagickTest.identify(vRes));
  }
}
