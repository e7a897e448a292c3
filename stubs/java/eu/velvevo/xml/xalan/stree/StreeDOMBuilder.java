/* Stand-in for the host framework's SAX-to-DOM builder (eu.velvevo.xml.xalan.stree). */
package eu.velvevo.xml.xalan.stree;

import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;

import org.apache.xerces.dom.CoreDocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.ext.DefaultHandler2;

/**
 * Builds what a SAX reader reads into a Document: elements, attributes, namespace declarations (as
 * xmlns attributes), text, CDATA, comments, processing instructions and the doctype.
 */
public class StreeDOMBuilder extends DefaultHandler2 {
  protected Document fDoc;
  protected Node fCurrent;
  protected boolean fForceNsOnAttributes = false;
  protected boolean fInCData = false;
  protected List<String[]> fPrefixMappings = new ArrayList<>();

  public StreeDOMBuilder(Document pDoc) {
    fDoc = pDoc;
    fCurrent = pDoc;
  }

  /** With true, every attribute is created namespace-aware. */
  public void forceNsOnAttributes(boolean pForce) {
    fForceNsOnAttributes = pForce;
  }

  @Override
  public void startPrefixMapping(String pPrefix, String pUri) {
    fPrefixMappings.add(new String[] {pPrefix, pUri});
  }

  @Override
  public void startElement(String pUri, String pLocalName, String pQName, Attributes pAtts) {
    Element vElem = fDoc.createElementNS(pUri.isEmpty() ? null : pUri, pQName);
    for (String[] vMapping : fPrefixMappings)
      vElem.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, vMapping[0].isEmpty() ? "xmlns" : "xmlns:" + vMapping[0], vMapping[1]);
    fPrefixMappings.clear();
    for (int i = 0; i < pAtts.getLength(); i++) {
      if (fForceNsOnAttributes)
        vElem.setAttributeNS(pAtts.getURI(i).isEmpty() ? null : pAtts.getURI(i), pAtts.getQName(i), pAtts.getValue(i));
      else
        vElem.setAttribute(pAtts.getQName(i), pAtts.getValue(i));
    }
    fCurrent.appendChild(vElem);
    fCurrent = vElem;
  }

  @Override
  public void endElement(String pUri, String pLocalName, String pQName) {
    fCurrent = fCurrent.getParentNode();
  }

  @Override
  public void characters(char[] pCh, int pStart, int pLength) {
    String vText = new String(pCh, pStart, pLength);
    if (fCurrent == fDoc)
      return;
    Node vLast = fCurrent.getLastChild();
    if (fInCData)
      fCurrent.appendChild(fDoc.createCDATASection(vText));
    else if (vLast != null && vLast.getNodeType() == Node.TEXT_NODE)
      vLast.setNodeValue(vLast.getNodeValue() + vText);
    else
      fCurrent.appendChild(fDoc.createTextNode(vText));
  }

  @Override
  public void ignorableWhitespace(char[] pCh, int pStart, int pLength) {
    characters(pCh, pStart, pLength);
  }

  @Override
  public void processingInstruction(String pTarget, String pData) {
    fCurrent.appendChild(fDoc.createProcessingInstruction(pTarget, pData));
  }

  @Override
  public void comment(char[] pCh, int pStart, int pLength) {
    fCurrent.appendChild(fDoc.createComment(new String(pCh, pStart, pLength)));
  }

  @Override
  public void startCDATA() {
    fInCData = true;
  }

  @Override
  public void endCDATA() {
    fInCData = false;
  }

  @Override
  public void startDTD(String pName, String pPublicId, String pSystemId) {
    fDoc.appendChild(((CoreDocumentImpl) fDoc).createDocumentType(pName, pPublicId, pSystemId));
  }
}
