/*
 * Runs TfmPostscriptum on an HTML file or a folder to produce a PDF, and checks its error reports.
 * For a folder, index parameters name the entry page; the missing one is passed over for
 * main.html. A folder holding index.html renders without one. Errors must name the missing source
 * or the failed execution, and the renderer's own message goes to the log.
 */
package eu.velvevo.transform.postscriptum;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.src.transform.TfmParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TfmPostscriptumTest {
  @TempDir
  Path fDir;

  /**
   * The second paragraph asks for a page break before it.
   */
  static final String HTML = "<html><body><p>One</p><p style='page-break-before:always'>Two</p></body></html>";

  void render(File pSrc, File pRes, String pQuery) throws Exception {
    new TfmPostscriptum().transform(pSrc, pRes, TfmParams.newTfmParamsByQueryString(pQuery, "UTF-8"));
  }

  @Test
  void rendersFileAndFolderIndex() throws Exception {
    File vHtml = Files.writeString(fDir.resolve("page.html"), HTML).toFile();
    File vPdf = fDir.resolve("page.pdf").toFile();
    render(vHtml, vPdf, "");
    // ISO-8859-1 maps each byte to one char, so the binary PDF reads as text and its %PDF header
    // can be checked.
    assertTrue(Files.readString(vPdf.toPath(), java.nio.charset.StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    File vFolder = Files.createDirectories(fDir.resolve("site")).toFile();
    Files.writeString(vFolder.toPath().resolve("index.html"), HTML);
    Files.writeString(vFolder.toPath().resolve("main.html"), "<p>main</p>");
    File vPdf2 = fDir.resolve("site.pdf").toFile();
    render(vFolder, vPdf2, "");
    assertTrue(vPdf2.length() > 0);
    File vPdf3 = fDir.resolve("main.pdf").toFile();
    render(vFolder, vPdf3, "index=missing.html&index=main.html");
    assertTrue(vPdf3.length() > 0);
  }

  @Test
  void failsOnMissingSourceAndOnRenderError() throws Exception {
    // The temporary folder holds no index.html when this runs, so no source is found.
    Exception vE = assertThrows(Exception.class, () -> render(fDir.toFile(), fDir.resolve("x.pdf").toFile(), ""));
    assertTrue(vE.getMessage().startsWith("Unable to find the Postscriptum source file"));
    File vHtml = Files.writeString(fDir.resolve("page.html"), HTML).toFile();
    ByteArrayOutputStream vLog = new ByteArrayOutputStream();
    PrintStream vStream = new PrintStream(vLog, true);
    LogMgr.subscribeAsString(vStream, false);
    try {
      // A missing style sheet makes rendering fail; the log holds the reason, while the exception
      // says only that execution failed.
      vE = assertThrows(Exception.class, () -> render(vHtml, fDir.resolve("x.pdf").toFile(), "css=/nonexistent.css&timeout=60"));
    } finally {
      LogMgr.unsubscribe(vStream);
    }
    assertTrue(vE.getMessage().startsWith("Postscriptum execution failed"), vE.getMessage());
    assertTrue(vLog.toString().contains("No such file or directory: '/nonexistent.css'"), vLog.toString());
  }
}
