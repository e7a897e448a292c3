/*
 * Checks how OoFinder locates the office program folder. A system property comes first and is
 * cached in sOoPath; next comes UNO_PATH; otherwise a soffice found on PATH is followed through
 * links to the folder holding soffice.bin. Tests that touch the cache reset sOoPath so their order
 * does not matter. Environment cases run in a child JVM with its own environment, and
 * getCanonicalPathFromFileURL is checked for decoding, host and existence rules.
 */
package eu.velvevo.transform.od;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OoFinderTest {
  @TempDir
  Path fDir;

  /** A folder holding soffice and soffice.bin. */
  File office(String pName) throws Exception {
    // soffice is made executable and sits beside soffice.bin; the canonical path lets results be
    // compared with resolved paths.
    Path vFolder = Files.createDirectories(fDir.resolve(pName));
    Files.createFile(vFolder.resolve("soffice")).toFile().setExecutable(true);
    Files.createFile(vFolder.resolve("soffice.bin"));
    return vFolder.toFile().getCanonicalFile();
  }

  /** What the start's soffice command prints in a JVM of its own, with UNO_PATH and PATH as given. */
  static String start(String pUnoPath, String pPath) throws Exception {
    // Runs Example with the argument soffice in a fresh JVM on the same classpath; stderr is
    // dropped, the printed path is returned trimmed, and a non-zero exit fails the test.
    ProcessBuilder vPb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
        "eu.velvevo.transform.example.Example", "soffice");
    // The inherited UNO_PATH is removed first, so only the given one, if any, is seen.
    vPb.environment().remove("UNO_PATH");
    if (pUnoPath != null)
      vPb.environment().put("UNO_PATH", pUnoPath);
    vPb.environment().put("PATH", pPath);
    Process vP = vPb.redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String vOut = new String(vP.getInputStream().readAllBytes()).trim();
    assertEquals(0, vP.waitFor());
    return vOut;
  }

  @Test
  void propertyWinsAndIsKept() throws Exception {
    // Clearing the cache makes getPath search again instead of returning an earlier result.
    OoFinder.sOoPath = null;
    System.setProperty("com.sun.star.lib.loader.unopath", "/opt/office/program");
    try {
      assertEquals("/opt/office/program", OoFinder.getPath());
    } finally {
      System.clearProperty("com.sun.star.lib.loader.unopath");
    }
    // The property is gone, yet the same path comes back from the cache.
    assertEquals("/opt/office/program", OoFinder.getPath());
    OoFinder.sOoPath = null;
  }

  @Test
  void envVarThenPathEntryFromTheStart() throws Exception {
    File vOffice = office("program");
    File vWrapperOnly = Files.createDirectories(fDir.resolve("bin")).toFile();
    // bin holds only a link to soffice and no soffice.bin, so the finder must resolve the link to
    // reach the program folder.
    Files.createSymbolicLink(vWrapperOnly.toPath().resolve("soffice"), vOffice.toPath().resolve("soffice"));
    String vPath = vWrapperOnly + File.pathSeparator + System.getenv("PATH");
    // A set UNO_PATH is returned as given even though no such folder exists; without it, the PATH
    // entry leads to the program folder.
    assertEquals("/opt/x", start("/opt/x", vPath));
    assertEquals(vOffice.getPath(), start(null, vPath));
  }

  @Test
  void canonicalPathFromFileUrl() throws Exception {
    File vOffice = office("\u00e9 x");
    // é and the space are percent-encoded as UTF-8.
    String vEscaped = fDir.toFile().getCanonicalPath() + "/%C3%A9%20x";
    assertEquals(vOffice.getPath(), OoFinder.getCanonicalPathFromFileURL("file://" + vEscaped));
    // The scheme is matched without regard to case, localhost counts as no host, and a trailing
    // slash is dropped.
    assertEquals(vOffice.getPath(), OoFinder.getCanonicalPathFromFileURL("FILE://localhost" + vEscaped + "/"));
    // null comes back for another host, an encoded slash, the temporary folder (which holds no
    // soffice) and a scheme other than file.
    assertNull(OoFinder.getCanonicalPathFromFileURL("file://otherhost" + vEscaped));
    assertNull(OoFinder.getCanonicalPathFromFileURL("file://" + fDir.toFile().getCanonicalPath().replace("/", "%2F")));
    assertNull(OoFinder.getCanonicalPathFromFileURL("file://" + fDir.toFile().getCanonicalPath()));
    assertNull(OoFinder.getCanonicalPathFromFileURL("http://localhost" + vEscaped));
  }
}
