/* Stand-in for the host framework's pool of SAX readers (eu.velvevo.xml.parser): hands on to Xerces, pools nothing. */
package eu.velvevo.xml.parser;

import javax.xml.parsers.SAXParserFactory;

import org.apache.xerces.jaxp.SAXParserFactoryImpl;
import org.xml.sax.XMLReader;

public class PoolXmlReader {
  protected static final PoolXmlReader sSingleton = new PoolXmlReader();

  public static PoolXmlReader singleton() {
    return sSingleton;
  }

  /** A namespace-aware reader that reads no external DTD. */
  public XMLReader popXmlReaderAutoPooling(boolean pAutoPooling) throws Exception {
    SAXParserFactory vFactory = new SAXParserFactoryImpl();
    vFactory.setNamespaceAware(true);
    vFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    return vFactory.newSAXParser().getXMLReader();
  }
}
