/* Stand-in for the host framework's XML serializer (eu.velvevo.xml.serializer.xerces.impl): Xerces' own. */
package eu.velvevo.xml.serializer.xerces.impl;

import eu.velvevo.xml.serializer.xerces.OutputFormat;

import java.io.Writer;

@SuppressWarnings("deprecation")
public class XMLSerializer extends org.apache.xml.serialize.XMLSerializer {
  public XMLSerializer(Writer pWriter, OutputFormat pFormat) {
    super(pWriter, pFormat);
  }

  /** With true, declares the namespaces that elements and attributes use and nothing declares. */
  public void autoDeclareNamespaces(boolean pAuto) {
    setNamespaces(pAuto);
  }
}
