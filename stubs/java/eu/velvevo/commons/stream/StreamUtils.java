/* Stand-in for the host framework's stream helpers (eu.velvevo.commons.stream). */
package eu.velvevo.commons.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
  /** Copies the stream to its end; closes neither. */
  public static void write(InputStream pIn, OutputStream pOut) throws IOException {
    pIn.transferTo(pOut);
  }
}
