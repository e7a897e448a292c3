/*
 * Checks that image sources built by ImgSrcBase.createImgSrc, from a file or from a stream, report
 * the format, pixel size, DPI and byte weight that ImageMagick wrote. It also checks that they
 * hand back the exact bytes on later reads and apply EXIF orientation to the reported sides. Test
 * images come from TfmImageMagickTest.image, so the convert command must be on the PATH. The last
 * test checks how ImgSrcFromStream's rotate flag combines with the default the caller passes in.
 */
package eu.velvevo.transform.img;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.formats.jpeg.exif.ExifRewriter;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;
import org.apache.commons.imaging.formats.tiff.write.TiffOutputSet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImgSrcFromStreamTest {
  @TempDir
  Path fDir;

  @Test
  void readsPngAndJpegProperties() throws Exception {
    // A 200x100 red PNG at 150 pixels per inch; getWidth(true) and getHeight(true) should give
    // pixels, and getWeight should give the file length.
    File vPng = TfmImageMagickTest.image(fDir, "a.png", "-size", "200x100", "-units", "PixelsPerInch", "-density", "150", "xc:red");
    IImgSrc vSrc = ImgSrcBase.createImgSrc(vPng);
    assertEquals(ImageFormats.PNG, vSrc.getFormat());
    assertEquals(200f, vSrc.getWidth(true));
    assertEquals(100f, vSrc.getHeight(true));
    assertEquals(150, vSrc.getWidthDpi());
    assertEquals(vPng.length(), vSrc.getWeight());
    vSrc.close();
    // The JPEG is read into memory, so the stream source has no file behind it; its weight must
    // then equal the array length.
    byte[] vJpeg = Files.readAllBytes(TfmImageMagickTest.image(fDir, "a.jpg", "-size", "300x120", "-units", "PixelsPerInch", "-density", "96", "xc:green").toPath());
    vSrc = ImgSrcBase.createImgSrc(new ByteArrayInputStream(vJpeg));
    assertEquals(ImageFormats.JPEG, vSrc.getFormat());
    assertEquals(120f, vSrc.getHeight(true));
    assertEquals(96, vSrc.getHeightDpi());
    assertEquals(vJpeg.length, vSrc.getWeight());
    // The content stream must return the same bytes as the input, even though the properties were
    // read from that stream first.
    try (InputStream vIn = vSrc.getInputStream()) {
      assertArrayEquals(vJpeg, vIn.readAllBytes());
    }
    vSrc.close();
    // A property, then the content, then the weight: the content read past the property search is kept.
    vJpeg = Files.readAllBytes(TfmImageMagickTest.image(fDir, "b.jpg", "-size", "400x400", "xc:", "+noise", "Random").toPath());
    vSrc = ImgSrcBase.createImgSrc(new ByteArrayInputStream(vJpeg));
    assertEquals(400f, vSrc.getWidth(true));
    assertArrayEquals(vJpeg, vSrc.getInputStream().readAllBytes());
    assertEquals(vJpeg.length, vSrc.getWeight());
    // Reading the content a second time must give the same bytes, so getInputStream can be called
    // more than once.
    assertArrayEquals(vJpeg, vSrc.getInputStream().readAllBytes());
  }

  @Test
  void swapsSidesForExifOrientation() throws Exception {
    byte[] vJpeg = Files.readAllBytes(TfmImageMagickTest.image(fDir, "a.jpg", "-size", "300x100", "xc:red").toPath());
    TiffOutputSet vExif = new TiffOutputSet();
    // EXIF orientation 6 is a quarter turn, so the 300x100 image should report swapped sides when
    // asked with true and its stored sides with false.
    vExif.getOrCreateRootDirectory().add(TiffTagConstants.TIFF_TAG_ORIENTATION, (short) 6);
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    // The rewrite inserts the EXIF block without re-encoding, and the source must return these
    // rewritten bytes unchanged.
    new ExifRewriter().updateExifMetadataLossless(vJpeg, vOut, vExif);
    IImgSrc vSrc = ImgSrcBase.createImgSrc(new ByteArrayInputStream(vOut.toByteArray()));
    assertEquals(100f, vSrc.getWidth(true));
    assertEquals(300f, vSrc.getWidth(false));
    assertEquals(300f, vSrc.getHeight(true));
    assertArrayEquals(vOut.toByteArray(), vSrc.getInputStream().readAllBytes());
  }

  @Test
  void rotateForbiddenFollowsTheSource() {
    // The three-argument constructor leaves the flag unsaid, so isRotateForbidden returns the
    // caller's default; the six-argument constructor with false or true overrides that default
    // either way.
    ImgSrcFromStream vUnsaid = new ImgSrcFromStream(null, null, -1);
    ImgSrcFromStream vAllowed = new ImgSrcFromStream(null, null, -1, -1, -1, false);
    ImgSrcFromStream vForbidden = new ImgSrcFromStream(null, null, -1, -1, -1, true);
    assertFalse(vUnsaid.isRotateForbidden(false));
    assertTrue(vUnsaid.isRotateForbidden(true));
    assertFalse(vAllowed.isRotateForbidden(true));
    assertTrue(vForbidden.isRotateForbidden(false));
  }
}
