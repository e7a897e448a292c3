/*
 * Holds the properties of a media file and of each of its streams, and writes the same content
 * either as a DOM element or through a JSON serializer. Each class lists its properties in an
 * ordered map from xProps, and subclasses append theirs after the parent's. Both writers skip
 * values that are still null or -1. getType supplies the XML element name and the JSON "type"
 * value of each stream, so DataInfo inherits "data".
 */
package eu.velvevo.transform.ffmpeg;

import eu.velvevo.commons.syntax.json.IJsonSerializer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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
  /**
   * Kept in stream order; getFirstVideoInfo and getFirstAudioInfo scan it from the start, and
   * getStreamInfos hands out this same list.
   */
  protected List<StreamInfo> fStreamInfos = new ArrayList<>();

  public static class StreamInfo {
    /**
     * null when the stream has no metadata, in which case neither writer emits any metadata for
     * it.
     */
    protected Map<String, String> fMetadatas;

    protected String getType() {
      return "data";
    }

    /** Les propriétés propres au type de flux, dans l'ordre d'écriture. */
    protected Map<String, Object> xProps() {
      // A fresh LinkedHashMap on each call lets subclasses put their entries after the parent's,
      // and insertion order becomes the write order.
      return new LinkedHashMap<>();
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
    protected Map<String, Object> xProps() {
      // Entries are codec, width, height, bitRate, frameRate in that order; any still at -1 or
      // null are dropped at write time.
      Map<String, Object> vProps = super.xProps();
      vProps.put("codec", fCodec);
      vProps.put("width", fWidth);
      vProps.put("height", fHeight);
      vProps.put("bitRate", fBitRate);
      vProps.put("frameRate", fFrameRate);
      return vProps;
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
    protected Map<String, Object> xProps() {
      Map<String, Object> vProps = super.xProps();
      vProps.put("codec", fCodec);
      vProps.put("bitRate", fBitRate);
      vProps.put("samplingRate", fSamplingRate);
      vProps.put("channels", fChannels);
      return vProps;
    }
  }

  public static class DataInfo extends StreamInfo {
  }

  /**
   * Returns null when no stream is a video, as for an audio-only file.
   */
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

  /** Les propriétés du média, dans l'ordre d'écriture. */
  protected Map<String, Object> xProps() {
    Map<String, Object> vProps = new LinkedHashMap<>();
    vProps.put("format", fFormat);
    vProps.put("file", fFile);
    vProps.put("duration", fDuration);
    vProps.put("bitRate", fBitRate);
    return vProps;
  }

  /**
   * &lt;media format file duration bitRate&gt; avec un &lt;metadata name value/&gt; par
   * métadonnée, puis un élément par flux (video, audio ou data) avec ses propres métadonnées.
   */
  public Element toDomElement(Document pDoc) {
    Element vMedia = pDoc.createElement("media");
    // Attributes come first, then the media's metadata children, then one child per stream in list
    // order.
    setAtts(vMedia, xProps());
    appendMetadatas(vMedia, fMetadatas);
    for (StreamInfo vInfo : fStreamInfos) {
      Element vStream = pDoc.createElement(vInfo.getType());
      setAtts(vStream, vInfo.xProps());
      appendMetadatas(vStream, vInfo.fMetadatas);
      vMedia.appendChild(vStream);
    }
    return vMedia;
  }

  /** Le même contenu que {@link #toDomElement(Document)}, en JSON. */
  public void toJson(IJsonSerializer pSer) throws IOException {
    pSer.startObject();
    writeProps(pSer, xProps());
    writeMetadatas(pSer, fMetadatas);
    // The "streams" key is always written, as an empty array when there are no streams.
    pSer.key("streams");
    pSer.startArray();
    for (StreamInfo vInfo : fStreamInfos) {
      pSer.startObject();
      pSer.key("type");
      pSer.valString(vInfo.getType());
      writeProps(pSer, vInfo.xProps());
      writeMetadatas(pSer, vInfo.fMetadatas);
      pSer.endObject();
    }
    pSer.endArray();
    pSer.endObject();
  }

  /** Une valeur encore inconnue (null ou -1) n'est pas écrite. */
  protected static boolean isKnown(Object pValue) {
    // Any Number whose float value is exactly -1 counts as unknown, whether Integer or Float. For
    // example width -1 is skipped and duration 2.0 is kept. A String "-1" is kept, because only
    // Numbers are compared.
    return pValue != null && !(pValue instanceof Number vNumber && vNumber.floatValue() == -1);
  }

  protected static void setAtts(Element pElem, Map<String, Object> pProps) {
    for (Map.Entry<String, Object> vProp : pProps.entrySet())
      if (isKnown(vProp.getValue()))
        pElem.setAttribute(vProp.getKey(), vProp.getValue().toString());
  }

  protected static void appendMetadatas(Element pElem, Map<String, String> pMetadatas) {
    if (pMetadatas == null)
      return;
    for (Map.Entry<String, String> vMeta : pMetadatas.entrySet()) {
      // The element is created by pElem's own document, so children always belong to the same
      // document as their parent.
      Element vMetaElem = pElem.getOwnerDocument().createElement("metadata");
      vMetaElem.setAttribute("name", vMeta.getKey());
      vMetaElem.setAttribute("value", vMeta.getValue());
      pElem.appendChild(vMetaElem);
    }
  }

  protected static void writeProps(IJsonSerializer pSer, Map<String, ?> pProps) throws IOException {
    for (Map.Entry<String, ?> vProp : pProps.entrySet()) {
      Object vValue = vProp.getValue();
      if (!isKnown(vValue))
        continue;
      pSer.key(vProp.getKey());
      // Integers are written as long numbers and Floats as float numbers. Everything else, such as
      // codec, channels and metadata values, is written as a string.
      if (vValue instanceof Integer vInt)
        pSer.valNumber(vInt.longValue());
      else if (vValue instanceof Float vFloat)
        pSer.valNumber(vFloat.floatValue());
      else
        pSer.valString(vValue.toString());
    }
  }

  protected static void writeMetadatas(IJsonSerializer pSer, Map<String, String> pMetadatas) throws IOException {
    if (pMetadatas == null)
      return;
    // A null map omits the "metadatas" key entirely, while an empty map writes an empty object.
    pSer.key("metadatas");
    pSer.startObject();
    writeProps(pSer, pMetadatas);
    pSer.endObject();
  }
}
