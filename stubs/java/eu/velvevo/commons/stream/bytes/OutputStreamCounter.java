/* Stand-in for the host framework's byte counter (eu.velvevo.commons.stream.bytes). */
package eu.velvevo.commons.stream.bytes;

import java.io.OutputStream;

public class OutputStreamCounter extends OutputStream {
  protected long fLength;

  @Override
  public void write(int pByte) {
    fLength++;
  }

  @Override
  public void write(byte[] pBuf, int pOff, int pLen) {
    fLength += pLen;
  }

  public long getLength() {
    return fLength;
  }
}
