/*
 * Runs TfmImageMagick against the real ImageMagick convert and identify commands. It covers single
 * and piped commands with $src, $dst and $tmp placeholders, output types with their MIME type and
 * extension, error reports and the main entry point. The static image and identify helpers are
 * shared with other test classes to make and check images. Each transform writes to a result file
 * in a JUnit temporary folder.
 */
package eu.velvevo.transform.img;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.src.transform.TfmParams;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TfmImageMagickTest {
  @TempDir
  Path fDir;

  /** An image made by ImageMagick. */
  public static File image(Path pDir, String pName, String... pArgs) throws Exception {
    File vFile = pDir.resolve(pName).toFile();
    String[] vCmd = new String[pArgs.length + 2];
    vCmd[0] = "convert";
    System.arraycopy(pArgs, 0, vCmd, 1, pArgs.length);
    vCmd[vCmd.length - 1] = vFile.getPath();
    assertEquals(0, new ProcessBuilder(vCmd).inheritIO().start().waitFor());
    return vFile;
  }

  /**
   * The format string makes the output look like "PNG 100x50", the form that every assertion
   * compares against.
   */
  public static String identify(File pFile) throws Exception {
    Process vP = new ProcessBuilder("identify", "-format", "%m %wx%h", pFile.getPath()).start();
    return new String(vP.getInputStream().readAllBytes());
  }

  TfmParams params(String pOutType, String pCommand) {
    TfmParams vParams = TfmParams.newTfmParamsOfType("imageMagick");
    if (pOutType != null)
      vParams.putParam("outType", pOutType);
    vParams.putParam("command", pCommand);
    return vParams;
  }

  /**
   * Counts entries in the system temporary folder whose names start with imagick, to show that
   * $tmp files are removed after a chained command.
   */
  long tmpMiffs() {
    return Arrays.stream(new File(System.getProperty("java.io.tmpdir")).list()).filter(n -> n.startsWith("imagick")).count();
  }

  @Test
  void runsOneAndChainedCommands() throws Exception {
    File vSrc = image(fDir, "src.png", "-size", "200x100", "xc:red");
    File vRes = fDir.resolve("res").toFile();
    // -resize 50% halves 200x100, and outType PNG names the result format.
    new TfmImageMagick().transform(vSrc, vRes, params("PNG", "convert $src -resize 50% $dst"));
    assertEquals("PNG 100x50", identify(vRes));
    long vMiffs = tmpMiffs();
    // The source is a stream here; $tmp0 carries the first command's output into the second, where
    // a quarter turn swaps the sides to 100x200.
    new TfmImageMagick().transform(new FileInputStream(vSrc), vRes, params("JPEG", "convert $src -flatten $tmp0 | convert $tmp0 -rotate 90 $dst"));
    assertEquals("JPEG 100x200", identify(vRes));
    assertEquals(vMiffs, tmpMiffs());
    // Quoted arguments that contain spaces, single or double quoted, must stay single tokens; with
    // no outType the result is PNG.
    new TfmImageMagick().transform(vSrc, vRes, params(null, "convert $src -fill 'rgb(0, 0, 255)' -draw \"rectangle 0,0 10,10\" $dst"));
    assertEquals("PNG 200x100", identify(vRes));
  }

  @Test
  void outTypesGiveFormatMimeAndExtension() throws Exception {
    File vSrc = image(fDir, "src.png", "-size", "20x10", "xc:blue");
    // Each case gives the outType, the format identify should report, the MIME type and the
    // extension; AUTO lets convert follow the .gif name and yields only the generic image type
    // with no extension.
    String[][] vCases = {{"PNG", "PNG", "image/png", ".png"}, {"JPEG", "JPEG", "image/jpeg", ".jpg"}, {"GIF", "GIF", "image/gif", ".gif"},
        {"WEBP", "WEBP", "image/webp", ".webp"}, {"AUTO", "GIF", "image", ""}};
    for (String[] vCase : vCases) {
      File vRes = fDir.resolve("res.gif").toFile();
      TfmParams vParams = params(vCase[0], "convert $src $dst");
      new TfmImageMagick().transform(vSrc, vRes, vParams);
      assertEquals(vCase[1] + " 20x10", identify(vRes));
      assertEquals(vCase[2], new TfmImageMagick().getMimeType(vParams));
      assertEquals(vCase[3], new TfmImageMagick().getFileExtension(vParams));
    }
  }

  @Test
  void reportsUnbalancedQuotesAndFailingCommands() throws Exception {
    File vSrc = image(fDir, "src.png", "-size", "20x10", "xc:blue");
    File vRes = fDir.resolve("res.png").toFile();
    // An unclosed quote is refused and the message quotes the command.
    Exception vE = assertThrows(Exception.class, () -> new TfmImageMagick().transform(vSrc, vRes, params("PNG", "convert $src -fill 'red $dst")));
    assertTrue(vE.getMessage().contains("Unbalanced quotes in convert $src -fill 'red $dst"));
    // convert's exit code 1 is reported, and the suppressed exception lists the command one token
    // per line, with -quiet added after convert and $src replaced by the absolute path.
    vE = assertThrows(Exception.class, () -> new TfmImageMagick().transform(vSrc, vRes, params("PNG", "convert $src -nosuchoption $dst")));
    assertTrue(vE.getMessage().startsWith("ImageMagick process failed : 1"));
    assertTrue(vE.getSuppressed()[0].getMessage().contains("Command : \nconvert\n-quiet\n" + vSrc.getAbsolutePath() + "\n-nosuchoption\n"));
  }

  @Test
  void mainRunsAsWritten() throws Exception {
    // main works on fixed paths, so the test places its input there and deletes both files in
    // finally.
    File vSplash = new File("C:\\splash.png");
    File vRes = new File("C:\\testResult.png");
    try {
      image(fDir, "splash.png", "-size", "200x150", "xc:white");
      Files.copy(fDir.resolve("splash.png"), vSplash.toPath());
      TfmImageMagick.main(new String[0]);
      assertEquals("PNG 200x150", identify(vRes));
    } finally {
      vSplash.delete();
      vRes.delete();
    }
  }
}
