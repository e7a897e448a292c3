package eu.velvevo.transform.zip;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.src.transform.TfmParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TfmZipTest {
  @TempDir
  Path fDir;

  static Map<String, String> entries(byte[] pZip) throws Exception {
    Map<String, String> vEntries = new TreeMap<>();
    try (ZipInputStream vIn = new ZipInputStream(new ByteArrayInputStream(pZip))) {
      for (ZipEntry vE = vIn.getNextEntry(); vE != null; vE = vIn.getNextEntry())
        vEntries.put(vE.getName(), new String(vIn.readAllBytes()));
    }
    return vEntries;
  }

  File folder() throws Exception {
    Path vFolder = Files.createDirectories(fDir.resolve("folder/sub"));
    Files.writeString(vFolder.getParent().resolve("a.txt"), "A");
    Files.writeString(vFolder.resolve("b.txt"), "B");
    return vFolder.getParent().toFile();
  }

  byte[] zip(Object pSrc, String pQuery) throws Exception {
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    new TfmZip().transform(pSrc, vOut, TfmParams.newTfmParamsByQueryString(pQuery, "UTF-8"));
    return vOut.toByteArray();
  }

  @Test
  void zipsFolderFileAndStream() throws Exception {
    File vFolder = folder();
    assertEquals(Map.of("a.txt", "A", "sub/", "", "sub/b.txt", "B"), entries(zip(vFolder, "zipMethod=deflated")));
    assertEquals(Map.of("r/a.txt", "A", "r/sub/", "", "r/sub/b.txt", "B"), entries(zip(vFolder, "zipMethod=deflated&rootName=r")));
    assertEquals(Map.of("a.txt", "A"), entries(zip(new File(vFolder, "a.txt"), "zipMethod=deflated")));
    assertEquals(Map.of("content", "S"), entries(zip(new ByteArrayInputStream("S".getBytes()), "zipMethod=deflated")));
    File vRes = fDir.resolve("res.zip").toFile();
    new TfmZip().transform(vFolder, vRes, TfmParams.newTfmParamsByQueryString("zipMethod=deflated", "UTF-8"));
    assertEquals(3, entries(Files.readAllBytes(vRes.toPath())).size());
  }

  @Test
  void extractsOneEntryFromFileAndStream() throws Exception {
    File vZip = fDir.resolve("in.zip").toFile();
    Files.write(vZip.toPath(), zip(folder(), "zipMethod=deflated"));
    assertEquals("B", new String(zip(vZip, "path=sub/b.txt")));
    assertEquals("B", new String(zip(new FileInputStream(vZip), "path=sub/b.txt")));
    File vRes = fDir.resolve("none.txt").toFile();
    new TfmZip().transform(vZip, vRes, TfmParams.newTfmParamsByQueryString("path=missing", "UTF-8"));
    assertFalse(vRes.exists());
    assertEquals(0, zip(new FileInputStream(vZip), "path=missing").length);
    TfmParams vParams = TfmParams.newTfmParamsByQueryString("path=sub/b.txt", "UTF-8");
    assertEquals("text/plain", new TfmZip().getMimeType(vParams));
    assertEquals(".txt", new TfmZip().getFileExtension(vParams));
  }

  @Test
  void listsEntries() throws Exception {
    File vZip = fDir.resolve("in.zip").toFile();
    Files.write(vZip.toPath(), zip(folder(), "zipMethod=deflated"));
    StringWriter vOut = new StringWriter();
    TfmParams vParams = TfmParams.newTfmParamsByQueryString("", "UTF-8");
    assertTrue(new TfmZip().isResAllowed(StringWriter.class, vParams));
    new TfmZip().transform(vZip, vOut, vParams);
    assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><zip><entry name=\"a.txt\" size=\"1\"/><entry name=\"sub/\"/>"
        + "<entry name=\"sub/b.txt\" size=\"1\"/></zip>", vOut.toString());
    assertEquals(new String(zip(vZip, "")).replace("size=\"1\"", "size=\"-1\""), new String(zip(new FileInputStream(vZip), "")));
  }
}
