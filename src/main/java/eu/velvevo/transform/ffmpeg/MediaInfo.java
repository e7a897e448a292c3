package eu.velvevo.transform.ffmpeg;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Les propriétés d'un média lues dans la sortie de FFmpeg ({@link FFmpeg#parseInfo}). Les nombres
 * valent -1 tant qu'ils sont inconnus ; une valeur inconnue n'est pas écrite.
 */
public class MediaInfo {
  protected String fFormat;
  protected String fFile;
  protected Map<String, String> fMetadatas;
  /** En secondes. */
  protected float fDuration = -1;
  /** En kb/s. */
  protected float fBitRate = -1;
  protected List<StreamInfo> fStreamInfos = new ArrayList<>();

  public static class StreamInfo {
    protected Map<String, String> fMetadatas;

    protected String getType() {
      return "data";
    }

    /** Les attributs propres au type de flux. */
    protected void xWriteProps(Element pElem) {
    }

    protected void xWriteProps(IJsonSerializer pSer) throws IOException {
    }
  }

  public static class VideoInfo extends StreamInfo {
    protected String fCodec;
    protected int fWidth = -1;
    protected int fHeight = -1;
    protected float fBitRate = -1;
    protected float fFrameRate = -1;

    public int getWidth() {
      return fWidth;
    }

    public int getHeight() {
      return fHeight;
    }

    public float getBitRate() {
      return fBitRate;
    }

    @Override
    protected String getType() {
      return "video";
    }

    @Override
    protected void xWriteProps(Element pElem) {
      setAtt(pElem, "codec", fCodec);
      setAtt(pElem, "width", fWidth);
      setAtt(pElem, "height", fHeight);
      setAtt(pElem, "bitRate", fBitRate);
      setAtt(pElem, "frameRate", fFrameRate);
    }

    @Override
    protected void xWriteProps(IJsonSerializer pSer) throws IOException {
      writeProp(pSer, "codec", fCodec);
      writeProp(pSer, "width", fWidth);
      writeProp(pSer, "height", fHeight);
      writeProp(pSer, "bitRate", fBitRate);
      writeProp(pSer, "frameRate", fFrameRate);
    }
  }

  public static class AudioInfo extends StreamInfo {
    protected String fCodec;
    protected float fBitRate = -1;
    protected int fSamplingRate = -1;
    /** "mono", "stereo", "5.1"... */
    protected String fChannels;

    public float getBitRate() {
      return fBitRate;
    }

    @Override
    protected String getType() {
      return "audio";
    }

    @Override
    protected void xWriteProps(Element pElem) {
      setAtt(pElem, "codec", fCodec);
      setAtt(pElem, "bitRate", fBitRate);
      setAtt(pElem, "samplingRate", fSamplingRate);
      setAtt(pElem, "channels", fChannels);
    }

    @Override
    protected void xWriteProps(IJsonSerializer pSer) throws IOException {
      writeProp(pSer, "codec", fCodec);
      writeProp(pSer, "bitRate", fBitRate);
      writeProp(pSer, "samplingRate", fSamplingRate);
      writeProp(pSer, "channels", fChannels);
    }
  }

  public static class DataInfo extends StreamInfo {
  }

  public VideoInfo getFirstVideoInfo() {
    for (StreamInfo vInfo : fStreamInfos)
      if (vInfo instanceof VideoInfo vVideo)
        return vVideo;
    return null;
  }

  public AudioInfo getFirstAudioInfo() {
    for (StreamInfo vInfo : fStreamInfos)
      if (vInfo instanceof AudioInfo vAudio)
        return vAudio;
    return null;
  }

  public List<StreamInfo> getStreamInfos() {
    return fStreamInfos;
  }

  public float getBitRate() {
    return fBitRate;
  }

  /**
   * &lt;media format file duration bitRate&gt; avec un &lt;metadata name value/&gt; par
   * métadonnée, puis un élément par flux (video, audio ou data) avec ses propres métadonnées.
   */
  public Element toDomElement(Document pDoc) {
    Element vMedia = pDoc.createElement("media");
    setAtt(vMedia, "format", fFormat);
    setAtt(vMedia, "file", fFile);
    setAtt(vMedia, "duration", fDuration);
    setAtt(vMedia, "bitRate", fBitRate);
    appendMetadatas(vMedia, fMetadatas);
    for (StreamInfo vInfo : fStreamInfos) {
      Element vStream = pDoc.createElement(vInfo.getType());
      vInfo.xWriteProps(vStream);
      appendMetadatas(vStream, vInfo.fMetadatas);
      vMedia.appendChild(vStream);
    }
    return vMedia;
  }

  /** Le même contenu que {@link #toDomElement(Document)}, en JSON. */
  public void toJson(IJsonSerializer pSer) throws IOException {
    pSer.startObject();
    writeProp(pSer, "format", fFormat);
    writeProp(pSer, "file", fFile);
    writeProp(pSer, "duration", fDuration);
    writeProp(pSer, "bitRate", fBitRate);
    writeMetadatas(pSer, fMetadatas);
    pSer.key("streams");
    pSer.startArray();
    for (StreamInfo vInfo : fStreamInfos) {
      pSer.startObject();
      writeProp(pSer, "type", vInfo.getType());
      vInfo.xWriteProps(pSer);
      writeMetadatas(pSer, vInfo.fMetadatas);
      pSer.endObject();
    }
    pSer.endArray();
    pSer.endObject();
  }

  protected static void setAtt(Element pElem, String pName, Object pValue) {
    if (pValue != null && !(pValue instanceof Number vNumber && vNumber.floatValue() == -1))
      pElem.setAttribute(pName, pValue.toString());
  }

  protected static void appendMetadatas(Element pElem, Map<String, String> pMetadatas) {
    if (pMetadatas == null)
      return;
    for (Map.Entry<String, String> vMeta : pMetadatas.entrySet()) {
      Element vMetaElem = pElem.getOwnerDocument().createElement("metadata");
      vMetaElem.setAttribute("name", vMeta.getKey());
      vMetaElem.setAttribute("value", vMeta.getValue());
      pElem.appendChild(vMetaElem);
    }
  }

  protected static void writeProp(IJsonSerializer pSer, String pKey, String pValue) throws IOException {
    if (pValue != null) {
      pSer.key(pKey);
      pSer.valString(pValue);
    }
  }

  protected static void writeProp(IJsonSerializer pSer, String pKey, int pValue) throws IOException {
    if (pValue != -1) {
      pSer.key(pKey);
      pSer.valNumber(pValue);
    }
  }

  protected static void writeProp(IJsonSerializer pSer, String pKey, float pValue) throws IOException {
    if (pValue != -1) {
      pSer.key(pKey);
      pSer.valNumber(pValue);
    }
  }

  protected static void writeMetadatas(IJsonSerializer pSer, Map<String, String> pMetadatas) throws IOException {
    if (pMetadatas == null)
      return;
    pSer.key("metadatas");
    pSer.startObject();
    for (Map.Entry<String, String> vMeta : pMetadatas.entrySet())
      writeProp(pSer, vMeta.getKey(), vMeta.getValue());
    pSer.endObject();
  }
}
