/* Stand-in for the host framework's XML writer on an Appendable (eu.velvevo.commons.syntax.xml). */
package eu.velvevo.commons.syntax.xml;

import java.io.Flushable;
import java.io.IOException;

public class XmlWriterAppendable implements IXmlWriter {
  protected Appendable fOut;

  public XmlWriterAppendable(Appendable pOut) {
    fOut = pOut;
  }

  @Override
  public void writeHeaderXml(String pEncoding) throws IOException {
    fOut.append("<?xml version=\"1.0\" encoding=\"").append(pEncoding).append("\"?>");
  }

  @Override
  public void writeOpenTag(String pName) throws IOException {
    fOut.append('<').append(pName).append('>');
  }

  @Override
  public void writeStartTag(String pName) throws IOException {
    fOut.append('<').append(pName);
  }

  @Override
  public void writeAttribute(String pName, String pValue) throws IOException {
    fOut.append(' ').append(pName).append("=\"");
    for (int i = 0; i < pValue.length(); i++) {
      char vC = pValue.charAt(i);
      switch (vC) {
        case '&' -> fOut.append("&amp;");
        case '<' -> fOut.append("&lt;");
        case '>' -> fOut.append("&gt;");
        case '"' -> fOut.append("&quot;");
        default -> fOut.append(vC);
      }
    }
    fOut.append('"');
  }

  @Override
  public void writeEndOpenTag() throws IOException {
    fOut.append('>');
  }

  @Override
  public void writeEndEmptyTag() throws IOException {
    fOut.append("/>");
  }

  @Override
  public void writeCloseTag(String pName) throws IOException {
    fOut.append("</").append(pName).append('>');
  }

  /** Flushes a Flushable, closes nothing. */
  @Override
  public void close() throws IOException {
    if (fOut instanceof Flushable vFlushable)
      vFlushable.flush();
  }
}
