/* Stand-in for the host framework's rewindable stream (eu.velvevo.commons.stream.bytes). */
package eu.velvevo.commons.stream.bytes;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Keeps every byte read through it, so that {@link #rewind()} starts again from the first one;
 * reading past what is kept goes on in the wrapped stream until it is disconnected.
 */
public class FullBufferedInputStream extends InputStream {
  protected InputStream fSub;
  protected byte[] fBuf = new byte[8192];
  protected int fCount;
  protected int fPos;
  protected final byte[] fOne = new byte[1];

  public FullBufferedInputStream(InputStream pSub) {
    fSub = pSub;
  }

  @Override
  public int read() throws IOException {
    return read(fOne, 0, 1) < 0 ? -1 : fOne[0] & 0xff;
  }

  @Override
  public int read(byte[] pBuf, int pOff, int pLen) throws IOException {
    if (pLen == 0)
      return 0;
    if (fPos < fCount) {
      int vLen = Math.min(pLen, fCount - fPos);
      System.arraycopy(fBuf, fPos, pBuf, pOff, vLen);
      fPos += vLen;
      return vLen;
    }
    if (fSub == null)
      return -1;
    int vLen = fSub.read(pBuf, pOff, pLen);
    if (vLen > 0) {
      if (fCount + vLen > fBuf.length)
        fBuf = Arrays.copyOf(fBuf, Math.max(fBuf.length * 2, fCount + vLen));
      System.arraycopy(pBuf, pOff, fBuf, fCount, vLen);
      fCount += vLen;
      fPos = fCount;
    }
    return vLen;
  }

  public void rewind() {
    fPos = 0;
  }

  /** The kept bytes stay for a rewind: {@link #destroy()} drops them. */
  @Override
  public void close() {
  }

  public void destroy() {
    fBuf = new byte[0];
    fCount = 0;
    fPos = 0;
  }
}
