package eu.velvevo.transform.zip;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.src.transform.TfmParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TfmUnzip2FolderTest {
  @TempDir
  Path fDir;

  File archive() throws Exception {
    File vZip = fDir.resolve("a.zip").toFile();
    try (ZipOutputStream vOut = new ZipOutputStream(new FileOutputStream(vZip))) {
      for (String vName : new String[] {"top.txt", "v1/", "v1/x.txt", "v2/", "v2/y.txt", "v2/d/z.txt", "../evil.txt"}) {
        vOut.putNextEntry(new ZipEntry(vName));
        if (!vName.endsWith("/"))
          vOut.write(vName.getBytes());
        vOut.closeEntry();
      }
    }
    return vZip;
  }

  File unzip(Object pSrc, String pQuery) throws Exception {
    File vDst = Files.createTempDirectory(fDir, "out").toFile();
    new TfmUnzip2Folder().transform(pSrc, vDst, TfmParams.newTfmParamsByQueryString(pQuery, "UTF-8"));
    return vDst;
  }

  @Test
  void unzipsWholeArchiveSkippingParentPaths() throws Exception {
    File vDst = unzip(archive(), "");
    assertEquals("v2/d/z.txt", Files.readString(vDst.toPath().resolve("v2/d/z.txt")));
    assertTrue(new File(vDst, "top.txt").isFile());
    assertFalse(new File(vDst.getParentFile(), "evil.txt").exists());
    assertFalse(new File(vDst, "evil.txt").exists());
  }

  @Test
  void unzipsUnderPathFromFileAndStream() throws Exception {
    File vZip = archive();
    for (Object vSrc : new Object[] {vZip, new FileInputStream(vZip)}) {
      File vDst = unzip(vSrc, "path=v2");
      assertTrue(new File(vDst, "y.txt").isFile());
      assertTrue(new File(vDst, "d/z.txt").isFile());
      assertFalse(new File(vDst, "top.txt").exists());
      assertFalse(new File(vDst, "x.txt").exists());
    }
  }

  @Test
  void unzipsFirstMatchingFolder() throws Exception {
    File vZip = archive();
    for (Object vSrc : new Object[] {vZip, new FileInputStream(vZip)}) {
      File vDst = unzip(vSrc, "path=first:v[0-9]/");
      assertTrue(new File(vDst, "x.txt").isFile());
      assertFalse(new File(vDst, "y.txt").exists());
    }
    assertEquals(0, unzip(vZip, "path=first:none/").list().length);
  }
}
