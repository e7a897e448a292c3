/* Stand-in for the host framework's DOM document (eu.velvevo.xml.xalan.stree): Xerces' traversable document. */
package eu.velvevo.xml.xalan.stree;

public class DocumentImpl extends org.apache.xerces.dom.DocumentImpl {
}
