/* Stand-in for the host framework's XML writer (eu.velvevo.commons.syntax.xml). */
package eu.velvevo.commons.syntax.xml;

import java.io.IOException;

public interface IXmlWriter {
  void writeHeaderXml(String pEncoding) throws IOException;

  void writeOpenTag(String pName) throws IOException;

  void writeStartTag(String pName) throws IOException;

  void writeAttribute(String pName, String pValue) throws IOException;

  void writeEndOpenTag() throws IOException;

  void writeEndEmptyTag() throws IOException;

  void writeCloseTag(String pName) throws IOException;

  void close() throws IOException;
}
