package eu.velvevo.transform.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Lecture en parallèle des flux d'un process externe, pour qu'il ne se bloque pas sur un tampon
 * plein.
 */
public class ProcessPipeStream {

  /**
   * A cached pool gives one thread per pipe in use, so stdout and stderr drain at the same time.
   * Daemon threads never keep the JVM alive.
   */
  protected static final ExecutorService sExecutor = Executors.newCachedThreadPool(pRunnable -> {
    Thread vThread = new Thread(pRunnable, "ProcessPipeStream");
    vThread.setDaemon(true);
    return vThread;
  });

  /** Reads the stream to its end into pOut; the future completes with pOut once the end is reached. */
  public static <T extends Appendable> Future<T> pipeStream(InputStream pIn, T pOut) {
    return sExecutor.submit(() -> {
      // Decodes with the platform default charset. The reader closes pIn at the end or on error.
      try (Reader vReader = new InputStreamReader(pIn)) {
        char[] vBuf = new char[4096];
        for (int vLen = vReader.read(vBuf); vLen >= 0; vLen = vReader.read(vBuf))
          pOut.append(new String(vBuf, 0, vLen));
      }
      return pOut;
    });
  }

  /** Reads the stream to its end and drops it. */
  public static Future<Long> pipeStream(InputStream pIn) {
    return sExecutor.submit(() -> {
      try (InputStream vIn = pIn) {
        // The future's value is the number of bytes dropped.
        return vIn.transferTo(OutputStream.nullOutputStream());
      }
    });
  }
}
