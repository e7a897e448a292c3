/* Stand-in for the host framework's serialization format (eu.velvevo.xml.serializer.xerces): Xerces' own. */
package eu.velvevo.xml.serializer.xerces;

import org.w3c.dom.Document;

@SuppressWarnings("deprecation")
public class OutputFormat extends org.apache.xml.serialize.OutputFormat {
  public OutputFormat() {
  }

  public OutputFormat(Document pDoc) {
    super(pDoc);
  }
}
