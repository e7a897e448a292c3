/*
 * Exercises ImgUtil's rule language. getSizeFromRules turns a source's pixel size, DPI and two
 * char-size values into a ResultSize, through Px rules for pixels or Dim rules for a physical size
 * with a DPI. getPropsFromRules formats source and result values through a Str pattern into a
 * buffer or a file. Sources come from the src helper, which sets both DPI axes alike and writes
 * the char-size fields directly. The expected numbers show how scale, bounds, rotation and DPI
 * limits combine, and which inputs raise exceptions.
 */
package eu.velvevo.transform.img;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.transform.img.ImgUtil.ResultSize;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImgUtilTest {
  @TempDir
  Path fDir;

  /**
   * Use -1 for a value that should count as unknown; the skipped-rule case below relies on this.
   */
  static ImgSrcBase src(float pWidth, float pHeight, int pDpi, float pScs, float pLcs) {
    ImgSrcBase vSrc = new ImgSrcBase();
    vSrc.setWidth(pWidth);
    vSrc.setHeight(pHeight);
    vSrc.setWidthDpi(pDpi);
    vSrc.setHeightDpi(pDpi);
    vSrc.fStandardCharSize = pScs;
    vSrc.fLimitCharSize = pLcs;
    return vSrc;
  }

  /**
   * Sizes come from divisions, so they are compared within 0.01.
   */
  static void assertSize(float pWidth, float pHeight, boolean pRotate, ResultSize pSize) {
    assertEquals(pWidth, pSize.getWidth(), 0.01);
    assertEquals(pHeight, pSize.getHeight(), 0.01);
    assertEquals(pRotate, pSize.isWithRotate());
  }

  @Test
  void pxScalingRules() throws Exception {
    IImgSrc vSrc = src(200, 100, 150, 5, 4);
    assertSize(200, 100, false, ImgUtil.getSizeFromRules(vSrc, null));
    assertSize(100, 50, false, ImgUtil.getSizeFromRules(vSrc, "Px(Sc(ratio'0.5'))"));
    // ScDpi scales by target DPI over source DPI: 300/150 = 2, giving 400x200.
    assertSize(400, 200, false, ImgUtil.getSizeFromRules(vSrc, "Px(ScDpi(targetDpi'300'))"));
    // 160/150 is about 1.067, a change under the ifDiff threshold of 0.1, so the size stays
    // 200x100.
    assertSize(200, 100, false, ImgUtil.getSizeFromRules(vSrc, "Px(ScDpi(targetDpi'160' ifDiff'0.1'))"));
    // ScSCS scales so that the standard char size 5 matches font size 10: a factor of 2.
    assertSize(400, 200, false, ImgUtil.getSizeFromRules(vSrc, "Px(ScSCS(fontPt'10'))"));
    // With standard char size 8 and limit 4, distToSCS 0.5 takes the value halfway between them,
    // 6, so fontPt 10 gives a scale of 10/6.
    ResultSize vSize = ImgUtil.getSizeFromRules(src(200, 100, 150, 8, 4), "Px(ScLCS(fontPt'10' distToSCS'0.5'))");
    assertEquals(10f / 6, vSize.getScale(), 0.001);
    // A rule whose source value is unknown is skipped for the next one.
    assertSize(100, 50, false, ImgUtil.getSizeFromRules(src(200, 100, -1, -1, -1), "Px(ScSCS(fontPt'10') Sc(ratio'0.5'))"));
  }

  @Test
  void pxBoundsAndRotate() throws Exception {
    IImgSrc vSrc = src(200, 100, 72, -1, -1);
    // maxW 100 halves the 200x100 source and keeps its ratio.
    assertSize(100, 50, false, ImgUtil.getSizeFromRules(vSrc, "Px(Bounds(maxW'100'))"));
    // Bounds apply after Sc: the halved 100x50 is then enlarged to meet minH 200, giving 400x200.
    assertSize(400, 200, false, ImgUtil.getSizeFromRules(vSrc, "Px(Sc(ratio'0.5') Bounds(minH'200'))"));
    // Within a 100x200 box the plain fit is 100x50, while the turned image fills the box at scale
    // 1; with ifDiff 0.2 the rotation is chosen, and ResultSize reports the sides after rotation.
    ResultSize vSize = ImgUtil.getSizeFromRules(vSrc, "Px(Bounds(maxW'100' maxH'200' Rotate(ifDiff'0.2')))");
    assertSize(100, 200, true, vSize);
    assertEquals(1, vSize.getScale(), 0.001);
    // ifExplicitlyAllowed needs the source to allow rotation; this source gives no such
    // permission, so the plain 100x50 fit remains.
    assertSize(100, 50, false, ImgUtil.getSizeFromRules(vSrc, "Px(Bounds(maxW'100' maxH'200' Rotate(ifExplicitlyAllowed'true')))"));
    // A source built with rotation forbidden stops even a bare Rotate(), so the result is again
    // 100x50; the initializer sets the protected size and DPI fields directly.
    assertSize(100, 50, false, ImgUtil.getSizeFromRules(new ImgSrcFromStream(null, null, -1, -1, -1, true) {
      {
        fWidth = 200;
        fHeight = 100;
        fWidthDpi = 72;
      }
    }, "Px(Bounds(maxW'100' maxH'200' Rotate()))"));
  }

  @Test
  void dimRules() throws Exception {
    IImgSrc vSrc = src(1200, 600, 72, -1, -1);
    // Dim keeps the pixels and changes the DPI: taken at 300 DPI the source is 4x2 inches, halved
    // to 2x1, so the same 1200x600 pixels stand at 600 DPI.
    ResultSize vSize = ImgUtil.getSizeFromRules(vSrc, "Dim(Sc(ratio'0.5' srcDpi'300'))");
    assertSize(1200, 600, false, vSize);
    assertEquals(600, vSize.getDpi(), 0.01);
    // Capping at 300 DPI resamples the 2x1 inch result to 600x300 pixels.
    vSize = ImgUtil.getSizeFromRules(vSrc, "Dim(maxDpi'300' Sc(ratio'0.5' srcDpi'300'))");
    assertSize(600, 300, false, vSize);
    assertEquals(300, vSize.getDpi(), 0.01);
    // A 1200 DPI floor over 2x1 inches gives 2400x1200 pixels.
    vSize = ImgUtil.getSizeFromRules(vSrc, "Dim(minDpi'1200' Sc(ratio'0.5' srcDpi'300'))");
    assertSize(2400, 1200, false, vSize);
    // Bounds in inches: maxW 1 shrinks 2 inches to 1, which raises the DPI to 1200 while the
    // pixels are kept.
    vSize = ImgUtil.getSizeFromRules(vSrc, "Dim(Sc(ratio'0.5' srcDpi'300') Bounds(unit'in' maxW'1'))");
    assertSize(1200, 600, false, vSize);
    assertEquals(1200, vSize.getDpi(), 0.01);
    // At 100 DPI the source is 12x6 inches; turned to 6x12 it fits the 6 by 12 inch box, so the
    // sides swap and the DPI stays 100.
    vSize = ImgUtil.getSizeFromRules(vSrc, "Dim(Sc(srcDpi'100') Bounds(unit'in' maxW'6' maxH'12' Rotate()))");
    assertSize(600, 1200, true, vSize);
    assertEquals(100, vSize.getDpi(), 0.01);
  }

  @Test
  void strPatterns() throws Exception {
    IImgSrc vSrc = src(600, 300, 300, 9, 6);
    StringBuilder vOut = new StringBuilder();
    // !wpx and !hpx print floats; !hcm turns 300 px at 300 DPI into 1 inch, which is 2.54 cm;
    // !rot(r,n) picks r because the result is rotated; !! prints a literal !.
    ImgUtil.getPropsFromRules(vSrc, new ResultSize(600, 300, 1, true, 300),
        "Str(pattern'!wpx,!hpx !hcm !dpi !scs !lcs !rot(r,n) !!')", vOut);
    assertEquals("600.0,300.0 2.54 300 9.0 6.0 r !", vOut.toString());
    vOut.setLength(0);
    // !win gives 1.0, so 72 pixels count as one inch when no DPI is known, while !dpi and !scs
    // print nothing.
    ImgUtil.getPropsFromRules(src(72, 72, -1, -1, -1), new ResultSize(72, 144, 1, false), "Str(pattern'!win!dpi!scs !rot(r,n)')", vOut);
    assertEquals("1.0 n", vOut.toString());
    // An unknown variable fails with a message naming it; a null rule and an unclosed parenthesis
    // fail too.
    Exception vE = assertThrows(Exception.class, () -> ImgUtil.getPropsFromRules(vSrc, new ResultSize(1, 1, 1, false), "Str(pattern'!xyz')", new StringBuilder()));
    assertTrue(vE.getMessage().startsWith("Variable inconue !xyz"));
    assertThrows(Exception.class, () -> ImgUtil.getPropsFromRules(vSrc, new ResultSize(1, 1, 1, false), null, new StringBuilder()));
    assertThrows(Exception.class, () -> ImgUtil.getSizeFromRules(vSrc, "Px(Sc(ratio'0.5')"));
  }

  @Test
  void strPatternToFileInEncoding() throws Exception {
    File vRes = fDir.resolve("dims.txt").toFile();
    // encod sets the charset of the written file, where é takes a single byte in ISO-8859-1.
    ImgUtil.getPropsFromRules(src(1, 1, 72, -1, -1), new ResultSize(600, 300, 1, false), "Str(encod'ISO-8859-1' pattern'\u00e9!wpx')", vRes);
    assertArrayEquals("\u00e9600.0".getBytes("ISO-8859-1"), Files.readAllBytes(vRes.toPath()));
  }
}
