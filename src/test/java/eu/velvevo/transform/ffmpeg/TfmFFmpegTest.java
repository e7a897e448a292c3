/*
 * Exercises the FFmpeg transforms on media that ffmpeg generates once into a shared temporary
 * folder before all tests. The tests cover property output in XML and JSON, and dimensions
 * computed from size rules. They also cover transcoding from a file, a stream and a source node,
 * still capture at given offsets, and the limit on concurrent ffmpeg runs. Most expected values
 * are traced from the generation arguments in makeMedia.
 */
package eu.velvevo.transform.ffmpeg;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.scenari.src.fs.mini.FsMiniFactory;

import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class TfmFFmpegTest {
  @TempDir
  static Path sDir;
  static File sVideo, sSound, sWebm;

  /** Runs ffmpeg on its lavfi sources into a file of the temporary folder. */
  static File make(String pName, String... pArgs) throws Exception {
    File vFile = sDir.resolve(pName).toFile();
    // "-v error" limits ffmpeg's log to errors and "-y" overwrites the output; the output path is
    // always the last argument.
    ArrayList<String> vArgs = new ArrayList<>(List.of("-v", "error", "-y"));
    vArgs.addAll(List.of(pArgs));
    vArgs.add(vFile.getPath());
    FFmpeg.callFfmpeg(vArgs, true);
    return vFile;
  }

  @BeforeAll
  static void makeMedia() throws Exception {
    // Two seconds of a 320x240 test pattern at 25 fps plus a 44100 Hz sine, with a title. These
    // give the asserted duration 2.0, the size 320x240, the rate 25.0, the rate 44100 and the mono
    // channel.
    sVideo = make("v.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-f", "lavfi", "-i", "sine=sample_rate=44100", "-t", "2",
        "-metadata", "title=My video", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
    // Audio only, so the DIMS test can check the error for a source without video.
    sSound = make("a.mp3", "-f", "lavfi", "-i", "sine", "-t", "1");
    sWebm = make("w.webm", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "1", "-c:v", "libvpx");
  }

  static String props(Object pSrc, String pQuery) throws Exception {
    StringWriter vOut = new StringWriter();
    new TfmFFmpeg().transform(pSrc, vOut, TfmParams.newTfmParamsByQueryString(pQuery, "UTF-8"));
    return vOut.toString();
  }

  @Test
  void propsInXmlAndJson() throws Exception {
    Element vMedia = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(props(sVideo, "outType=PROPS")))).getDocumentElement();
    assertEquals("2.0 " + sVideo.getCanonicalPath() + " mp4", vMedia.getAttribute("duration") + " " + vMedia.getAttribute("file") + " " + vMedia.getAttribute("format"));
    assertTrue(Float.parseFloat(vMedia.getAttribute("bitRate")) > 0);
    // The title is expected as the second metadata element in document order across the whole
    // tree, where the media's own metadata come first.
    Element vTitle = (Element) vMedia.getElementsByTagName("metadata").item(1);
    assertEquals("title=My video", vTitle.getAttribute("name") + "=" + vTitle.getAttribute("value"));
    Element vVideo = (Element) vMedia.getElementsByTagName("video").item(0);
    assertEquals("h264 320x240 25.0", vVideo.getAttribute("codec") + " " + vVideo.getAttribute("width") + "x" + vVideo.getAttribute("height") + " " + vVideo.getAttribute("frameRate"));
    Element vAudio = (Element) vMedia.getElementsByTagName("audio").item(0);
    assertEquals("aac 44100 mono", vAudio.getAttribute("codec") + " " + vAudio.getAttribute("samplingRate") + " " + vAudio.getAttribute("channels"));
    JsonNode vJson = new ObjectMapper().readTree(props(sVideo, "outType=PROPS&outFormat=json"));
    assertEquals("mp4", vJson.get("format").asText());
    assertEquals(2.0, vJson.get("duration").asDouble());
    assertTrue(vJson.get("bitRate").asDouble() > 0);
    assertEquals("My video", vJson.get("metadatas").get("title").asText());
    JsonNode vStreams = vJson.get("streams");
    assertEquals("video", vStreams.get(0).get("type").asText());
    assertEquals(320, vStreams.get(0).get("width").asInt());
    assertEquals(25.0, vStreams.get(0).get("frameRate").asDouble());
    assertEquals("aac", vStreams.get(1).get("codec").asText());
    assertEquals(44100, vStreams.get(1).get("samplingRate").asInt());
    // A WebM source reports the format name "webm".
    assertTrue(props(sWebm, "outType=PROPS").contains("format=\"webm\""));
    assertEquals("application/json", new TfmFFmpeg().getMimeType(TfmParams.newTfmParamsByQueryString("outType=PROPS&outFormat=json", "UTF-8")));
  }

  @Test
  void dims() throws Exception {
    // maxW 160 on a 320x240 source keeps the ratio, giving 160 by 120, and the pattern prints both
    // as floats: "160.0,120.0".
    String vQuery = "outType=DIMS&sizeRules=Px(Bounds(maxW'160'))&outRules=Str(pattern'!wpx,!hpx')";
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    new TfmFFmpeg().transform(new FileInputStream(sVideo), vOut, TfmParams.newTfmParamsByQueryString(vQuery, "UTF-8"));
    assertEquals("160.0,120.0", vOut.toString());
    // The mp3 has no video stream, so DIMS fails with a TransformContentException whose cause says
    // "aucune video".
    Exception vE = assertThrows(TransformContentException.class, () -> props(sSound, vQuery));
    assertTrue(vE.getCause().getMessage().contains("aucune video"));
  }

  @Test
  void transcodesFromFileStreamAndNode() throws Exception {
    // A size ratio of 0.45 on 320x240 gives 144x108. A bitrate ratio of 0.5 halves the video
    // bitrate, and maxA 20 caps the audio at 20 kb/s.
    TfmParams vParams = TfmParams.newTfmParamsByQueryString("f=webm&sizeRules=Px(Sc(ratio'0.45'))&bitRateRules=Sc(ratio'0.5') Bounds(maxA'20')", "UTF-8");
    assertEquals("video/webm", new TfmFFmpeg().getMimeType(vParams));
    assertEquals(".webm", new TfmFFmpeg().getFileExtension(vParams));
    MediaInfo vInfo = FFmpeg.getInfo(sVideo);
    // A size of 143.4 by 107 passed directly comes out as "-s 144x108" in the options.
    ArrayList<String> vOptions = new TfmFFmpeg().getStreamOutputOptions(sVideo, new File("out"), new TfmFFmpeg().getBitRateFromRules(vInfo, vParams.getParamValue("bitRateRules")),
        new eu.velvevo.transform.img.ImgUtil.ResultSize(143.4f, 107f, 1, false), vParams);
    String vLine = String.join(" ", vOptions);
    assertTrue(vLine.contains(" -s 144x108 -ab 20.0k -vb " + vInfo.getFirstVideoInfo().getBitRate() / 2 + "k -f webm "), vLine);
    // The same conversion runs from a File, an open InputStream and a file-system node. Each
    // result is deleted before the next run.
    Object[] vSrcs = {sVideo, new FileInputStream(sVideo), FsMiniFactory.newNodeFromPath(sVideo.getPath(), true)};
    for (Object vSrc : vSrcs) {
      File vRes = sDir.resolve("out.webm").toFile();
      new TfmFFmpeg().transform(vSrc, vRes, vParams);
      MediaInfo vOut = FFmpeg.getInfo(vRes);
      assertEquals(144, vOut.getFirstVideoInfo().getWidth());
      assertEquals(108, vOut.getFirstVideoInfo().getHeight());
      assertNotNull(vOut.getFirstAudioInfo());
      vRes.delete();
    }
    TfmParams vAudio = TfmParams.newTfmParamsByQueryString("f=ogg&vn=", "UTF-8");
    assertEquals("audio/ogg", new TfmFFmpeg().getMimeType(vAudio));
    assertEquals(".ogg", new TfmFFmpeg().getFileExtension(vAudio));
    // Without an f parameter, the extension is empty.
    assertEquals("", new TfmFFmpeg().getFileExtension(TfmParams.newTfmParamsByQueryString("", "UTF-8")));
  }

  @Test
  void capturesStills() throws Exception {
    File vRes = sDir.resolve("cap").toFile();
    // Two offsets give $idx values 1 and 2, so the captures are cap1.jpeg and cap2.jpeg.
    new TfmFFmpeg2imgs().transform(sVideo, vRes, TfmParams.newTfmParamsByQueryString("offsets=0.5 1.5&options=-ss $offset -i $src -frames:v 1 -y $dst$idx.jpeg", "UTF-8"));
    for (int i = 1; i <= 2; i++)
      assertEquals("mjpeg", FFmpeg.getInfo(sDir.resolve("cap" + i + ".jpeg").toFile()).getFirstVideoInfo().fCodec);
    // Options without $offset are rejected, and the cause message quotes the options.
    Exception vE = assertThrows(TransformContentException.class,
        () -> new TfmFFmpeg2imgs().transform(sVideo, vRes, TfmParams.newTfmParamsByQueryString("offsets=1&options=-i $src $dst.jpeg", "UTF-8")));
    assertEquals("$offset variable is missing in : -i $src $dst.jpeg", vE.getCause().getMessage());
  }

  @Test
  void execBoundsConcurrentRunsAndReportsFailures() throws Exception {
    // With one permit, a second exec has to wait for the first to finish.
    FFmpeg.setMaxConcurrentExecutions(1);
    ArrayList<String> vSlow = new ArrayList<>(List.of("-v", "error", "-re", "-f", "lavfi", "-i", "sine", "-t", "2", "-f", "null", "-"));
    Thread vFirst = new Thread(() -> assertDoesNotThrow(() -> FFmpeg.exec(vSlow, true)));
    vFirst.start();
    // "-re" reads the input at its native rate, so the first run lasts about two seconds. The loop
    // spins until that run holds the only permit.
    while (FFmpeg.sExecutionsPermits.availablePermits() > 0)
      Thread.onSpinWait();
    Thread vSecond = new Thread(() -> assertDoesNotThrow(() -> FFmpeg.exec(new ArrayList<>(List.of("-version")), true)));
    vSecond.start();
    // The loop waits until the second thread is queued on the semaphore; the first run still being
    // alive then shows the second one waited.
    while (FFmpeg.sExecutionsPermits.getQueueLength() == 0)
      Thread.onSpinWait();
    assertTrue(vFirst.isAlive());
    vFirst.join();
    vSecond.join();
    // Both runs returned their permit.
    assertEquals(1, FFmpeg.sExecutionsPermits.availablePermits());
    Exception vE = assertThrows(Exception.class, () -> FFmpeg.exec(new ArrayList<>(List.of("-i", "/nonexistent.mp4", "out.mp4")), true));
    // A failed run's exception carries a suppressed exception whose message holds the command line
    // and ffmpeg's error output.
    String vMessage = vE.getSuppressed()[0].getMessage();
    assertTrue(vMessage.contains("FFmpeg processing failed:\nffmpeg -i /nonexistent.mp4 out.mp4 \n") && vMessage.contains("No such file or directory"), vMessage);
  }
}
