package eu.velvevo.transform.ffmpeg;

import java.util.Map;

/**
 * Type mime et extension du résultat d'après le format de sortie de FFmpeg (option -f), en audio
 * seul quand -vn est donné.
 */
public class MediaFormats {

  /** Par format : type et extension vidéo, puis type et extension audio. */
  protected static final Map<String, String[]> sFormats = Map.of( //
      "mp4", new String[] {"video/mp4", "mp4", "audio/mp4", "m4a"}, //
      "webm", new String[] {"video/webm", "webm", "audio/webm", "webm"}, //
      "ogg", new String[] {"video/ogg", "ogv", "audio/ogg", "ogg"}, //
      "matroska", new String[] {"video/x-matroska", "mkv", "audio/x-matroska", "mka"}, //
      "mp3", new String[] {"audio/mpeg", "mp3", "audio/mpeg", "mp3"}, //
      "wav", new String[] {"audio/wav", "wav", "audio/wav", "wav"}, //
      "flac", new String[] {"audio/flac", "flac", "audio/flac", "flac"}, //
      "avi", new String[] {"video/x-msvideo", "avi", "video/x-msvideo", "avi"}, //
      "mov", new String[] {"video/quicktime", "mov", "video/quicktime", "mov"});

  /** null pour un format inconnu ou absent. */
  public static String getMimeType(String pFormat, boolean pNoVideo) {
    // The null check comes before the lookup because a Map.of map throws NullPointerException on
    // get(null).
    String[] vFormat = pFormat != null ? sFormats.get(pFormat) : null;
    // Index 2 is the audio type, used with -vn, and 0 the video type: "mp4" gives "audio/mp4" or
    // "video/mp4".
    return vFormat != null ? vFormat[pNoVideo ? 2 : 0] : null;
  }

  /** L'extension sans le point ; null pour un format inconnu ou absent. */
  public static String getExtension(String pFormat, boolean pNoVideo) {
    String[] vFormat = pFormat != null ? sFormats.get(pFormat) : null;
    // Index 3 is used with -vn and 1 otherwise: "mp4" gives "m4a" or "mp4".
    return vFormat != null ? vFormat[pNoVideo ? 3 : 1] : null;
  }
}
