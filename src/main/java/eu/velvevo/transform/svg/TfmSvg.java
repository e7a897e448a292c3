/*
 * Reads an SVG document into a DOM, works out its intrinsic size, and then either writes a text
 * report built from that size or writes the SVG back out after optional cleanup steps. transform
 * drives the whole flow. parseDimensions stores the width, height and 72 dpi on the image source,
 * and the ImgUtil size rules read that state. optimize then changes both the DOM and the
 * OutputFormat before serialization. The outType parameter picks the branch in transform and also
 * decides the MIME type and file extension that are reported.
 */
package eu.velvevo.transform.svg;

import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.commons.syntax.cdm.CdmObjectBuilder;
import eu.velvevo.commons.syntax.cdm.CdmParser;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.transform.img.IImgSrc;
import eu.velvevo.transform.img.ImgSrcBase;
import eu.velvevo.transform.img.ImgUtil;
import eu.velvevo.xml.parser.PoolXmlReader;
import eu.velvevo.xml.serializer.xerces.OutputFormat;
import eu.velvevo.xml.serializer.xerces.impl.XMLSerializer;
import eu.velvevo.xml.xalan.stree.DocumentImpl;
import eu.velvevo.xml.xalan.stree.StreeDOMBuilder;

import java.io.File;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.NodeIterator;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class TfmSvg extends TfmBase {

  public static final String PARAM_OUTPUT_TYPE = "outType";
  public static final String OUTTYPE_SVG = "SVG";
  public static final String OUTTYPE_DIMS = "DIMS";

  public static final String PARAM_OUTPUT_RULES = "outRules";

  public static final String PARAM_SIZE_RULES = "sizeRules";

  public static final String SVG_NS = "http://www.w3.org/2000/svg";

  public static final String OPTIMS_DEFAULT = "#default";
  public static final String OPTIMS_NONE = "#none";
  public static final String OPTIMS_CLEANUP = "#cleanup";

  /**
   * Cleanup steps that drop markup but keep the drawing's size attributes; "#cleanup" selects
   * exactly this set.
   */
  public static final Set CLEANUP_OPTIMS = new HashSet( //
      Arrays.asList( //
          "removeDoctype", //
          "removeXMLProcInst", //
          "removeComments", //
          "removeMetadata", //
          "removeEditorsNSData", //
          "removeUnusedNS"
      ) //
  );

  /**
   * The cleanup steps plus removeDimensions, chosen when outRules is absent or "#default". The
   * static block fills it once at class load.
   */
  public static final Set DEFAULT_OPTIMS = new HashSet();
  static {
    DEFAULT_OPTIMS.addAll(CLEANUP_OPTIMS);
    DEFAULT_OPTIMS.add("removeDimensions");
  }

  // Namespaces of data added by graphic editors
  private static final List<String> EDITORS_NS = Arrays.asList( //
      "http://sodipodi.sourceforge.net/DTD/sodipodi-0.dtd",
      "http://inkscape.sourceforge.net/DTD/sodipodi-0.dtd", //
      "http://www.inkscape.org/namespaces/inkscape", //
      "http://www.bohemiancoding.com/sketch/ns", //
      "http://ns.adobe.com/AdobeIllustrator/10.0/", //
      "http://ns.adobe.com/Graphs/1.0/", //
      "http://ns.adobe.com/AdobeSVGViewerExtensions/3.0/", //
      "http://ns.adobe.com/Variables/1.0/", //
      "http://ns.adobe.com/SaveForWeb/1.0/", //
      "http://ns.adobe.com/Extensibility/1.0/", //
      "http://ns.adobe.com/Flows/1.0/", //
      "http://ns.adobe.com/ImageReplacement/1.0/", //
      "http://ns.adobe.com/GenericCustomNamespace/1.0/", //
      "http://ns.adobe.com/XPath/1.0/", //
      "http://schemas.microsoft.com/visio/2003/SVGExtensions/", //
      "http://taptrix.com/vectorillustrator/svg_extensions", //
      "http://www.figma.com/figma/ns", //
      "http://purl.org/dc/elements/1.1/", //
      "http://creativecommons.org/ns#", //
      "http://www.w3.org/1999/02/22-rdf-syntax-ns#", //
      "http://www.serif.com/", //
      "http://www.vector.evaxdesign.sk" //
  );

  /**
   * Accepts an unsigned decimal with an optional two-letter lowercase unit or "%", for example
   * "12.5mm" or ".5in". Signs, exponents and spaces do not match.
   */
  public static final Pattern LENGTH_RE = Pattern.compile("^((?:[0-9]*[.])?[0-9]+)([a-z]{2}|%)?$");

  public static final float CM_PER_IN = 2.54f;

  /**
   * Splits on a single space or a single comma. A separator made of several characters yields an
   * empty token, which fails float parsing.
   */
  public static final Pattern VIEWBOX_SPLIT_RE = Pattern.compile(" |,");

  /**
   * Used by parseDimensions for whichever side neither the attributes nor the viewBox could
   * supply.
   */
  public static final int DEFAULT_WIDTH = 300;
  public static final int DEFAULT_HEIGHT = 150;

  @Override
  public void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception {
    IImgSrc vImgSrc = ImgSrcBase.createImgSrc(pSrc);
    Writer vWriter = pRes instanceof Writer ? (Writer) pRes : new Utf8BufferedWriter((OutputStream) pRes);
    try {
      String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);
      // The DOM builder also serves as the lexical handler, so comments and CDATA reach the DOM.
      // Without this, removeComments would find nothing to remove.
      XMLReader vReader = PoolXmlReader.singleton().popXmlReaderAutoPooling(true);
      Document vDoc = new DocumentImpl();
      StreeDOMBuilder vDOMBuilder = new StreeDOMBuilder(vDoc);
      // Force namespaces on attributes
      vDOMBuilder.forceNsOnAttributes(true);
      vReader.setContentHandler(vDOMBuilder);
      // Allows to parse CDATA sections and comments
      vReader.setProperty("http://xml.org/sax/properties/lexical-handler", vDOMBuilder);
      vReader.parse(new InputSource(vImgSrc.getInputStream()));
      Element vSvgElem = vDoc.getDocumentElement();
      // Must run before getSizeFromRules, because the size rules read the width and height stored
      // on the image source.
      parseDimensions(vSvgElem, vImgSrc);
      ImgUtil.ResultSize vResultSize = ImgUtil.getSizeFromRules(vImgSrc, pParams.getParamValue(PARAM_SIZE_RULES));
      // A missing outType means SVG. For any value other than SVG or DIMS, nothing is written
      // before the writer is closed.
      if (vOutType == null || vOutType.equals(OUTTYPE_SVG)) {
        OutputFormat vFormat = new OutputFormat();
        String vOptimsParam = pParams.getParamValue(PARAM_OUTPUT_RULES);
        // optimize both edits vDoc and sets flags on vFormat, so it has to finish before the
        // serializer is built from that format.
        optimize(vDoc, vOptimsParam, vFormat, vImgSrc, vResultSize);
        XMLSerializer vSer = new XMLSerializer(vWriter, vFormat);
        // Lets the serializer add declarations for prefixes whose xmlns attributes optimize
        // removed from inner elements.
        vSer.autoDeclareNamespaces(true);
        vSer.serialize(vDoc);
      } else if (vOutType.equals(OUTTYPE_DIMS)) {
        ImgUtil.getPropsFromRules(vImgSrc, vResultSize, pParams.getParamValue(PARAM_OUTPUT_RULES), vWriter);
      }
      // TODO: manage other else cases (error)
    } finally {
      vWriter.close();
      vImgSrc.close();
    }
  }

  @Override
  public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    return ImgSrcBase.isSrcAllowed(pClassSrc, pParams);
  }

  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
    return Writer.class.isAssignableFrom(pClassRes) || OutputStream.class.isAssignableFrom(pClassRes);
  }

  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    return vOutType != null && vOutType.equals(OUTTYPE_DIMS) ? "text/plain" : "image/svg+xml";
  }

  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    return vOutType != null && vOutType.equals(OUTTYPE_DIMS) ? ".txt" : ".svg";
  }

  /**
   * Treats -1 from parseLengthAttr as "absent". If either side is missing, the viewBox fills it by
   * aspect ratio. For example, height="50" with viewBox "0 0 200 100" gives ratio 2 and a width of
   * 100. With both sides missing, the viewBox supplies 200 x 100.
   */
  protected void parseDimensions(Element pSvgElem, IImgSrc pImgSrc) {
    // Size from width/height, completed by the viewBox, else default size
    pImgSrc.setWidthDpi(72);
    pImgSrc.setHeightDpi(72);

    float vWidth = parseLengthAttr(pSvgElem.getAttribute("width"));
    float vHeight = parseLengthAttr(pSvgElem.getAttribute("height"));
    if (vWidth == -1 || vHeight == -1) {
      String vViewBoxAttr = pSvgElem.getAttribute("viewBox");
      if (vViewBoxAttr != null) {
        try {
          // A token that is not a number throws NumberFormatException. The catch below swallows
          // it, so the whole viewBox is ignored and the defaults apply.
          Float[] vViewBox = Arrays.stream(VIEWBOX_SPLIT_RE.split(vViewBoxAttr)).map(Float::parseFloat).toArray(Float[]::new);
          if (vViewBox.length == 4) {
            // viewBox is "min-x min-y width height"
            float vViewBoxWidth = vViewBox[2];
            float vViewBoxHeight = vViewBox[3];
            float vAspectRatio = vViewBoxWidth / vViewBoxHeight;
            if (vWidth == -1 && vHeight != -1) {
              vWidth = vHeight * vAspectRatio;
            } else if (vHeight == -1 && vWidth != -1) {
              vHeight = vWidth / vAspectRatio;
            } else {
              // Use viewBox size if all dims are missing
              vWidth = vViewBoxWidth;
              vHeight = vViewBoxHeight;
            }
          }
        } catch (NumberFormatException e) {
        }
      }
    }
    // Each default applies on its own, so a drawing with only width="40" and no usable viewBox
    // ends up 40 x 150.
    if (vWidth == -1) {
      vWidth = DEFAULT_WIDTH;
    }
    if (vHeight == -1) {
      vHeight = DEFAULT_HEIGHT;
    }
    pImgSrc.setWidth(vWidth);
    pImgSrc.setHeight(vHeight);
  }

  /**
   * Returns the length in CSS pixels at 96 per inch, or -1 when the attribute is null, does not
   * match LENGTH_RE, or has an unhandled unit. Worked values: "1in" gives 96, "2.54cm" gives 96,
   * "72pt" gives 96, "6pc" gives 96, and "10mm" gives 960 / 2.54 / 10, about 37.8.
   */
  float parseLengthAttr(String pAttr) {
    float vLength = -1;
    if (pAttr != null) {
      Matcher vMatcher = LENGTH_RE.matcher(pAttr);
      if (vMatcher.matches()) {
        String vUnit = vMatcher.group(2);
        try {
          float vValue = Float.parseFloat(vMatcher.group(1));
          // Missing unit and "px" keep the raw value. Any other unit not listed below (such as
          // "em" or "%") leaves the result at -1, which callers read as "absent".
          if (vUnit != null && !vUnit.equals("px")) {
            float vInLength = vValue * 96;
            if (vUnit.equals("in")) {
              vLength = vInLength;
            } else if (vUnit.equals("cm")) {
              vLength = vInLength / CM_PER_IN;
            } else if (vUnit.equals("mm")) {
              vLength = vInLength / CM_PER_IN / 10;
            } else if (vUnit.equals("Q")) {
              vLength = vInLength / CM_PER_IN / 40;
            } else if (vUnit.equals("pt")) {
              vLength = vInLength / 72;
            } else if (vUnit.equals("pc")) {
              vLength = vInLength / 6;
            }
            // Ignore % for now TODO: use width or height from root svg element to ajust
          } else {
            vLength = vValue;
          }
        } catch (NumberFormatException e) {
        }
      }
    }
    return vLength;
  }

  /**
   * Resolves the requested steps into a set and applies each one that is present. Step names the
   * method does not test for are accepted and have no effect.
   */
  void optimize(Document pDoc, String pOptimsParams, OutputFormat pFormat, IImgSrc pImgSrc, ImgUtil.ResultSize pResultSize) throws Exception {
    Set<String> vOptims;
    if (pOptimsParams == null || pOptimsParams.equals(OPTIMS_DEFAULT)) {
      vOptims = DEFAULT_OPTIMS;
    } else if (pOptimsParams.equals(OPTIMS_NONE)) {
      // Nothing to do
      return;
    } else if (pOptimsParams.equals(OPTIMS_CLEANUP)) {
      vOptims = CLEANUP_OPTIMS;
    } else {
      // Any other value is parsed as a CDM list. "#default" and "#cleanup" entries expand to their
      // sets, and every other string is taken literally. The pooled parser is returned even when
      // parsing throws.
      CdmParser vParser = CdmParser.getPooledParser();
      CdmObjectBuilder vObjBuilder = new CdmObjectBuilder();
      try {
        vParser.parse(pOptimsParams, vObjBuilder);
      } finally {
        CdmParser.freePooledParser(vParser);
      }
      List<String> vOptimsList = (List<String>) vObjBuilder.getBuildedObject();
      vOptims = new HashSet<>();
      for (String vOptim: vOptimsList) {
        if (vOptim.equals(OPTIMS_DEFAULT)) {
          vOptims.addAll(DEFAULT_OPTIMS);
        } else if (vOptim.equals(OPTIMS_CLEANUP)) {
          vOptims.addAll(CLEANUP_OPTIMS);
        } else {
          vOptims.add(vOptim);
        }
      }
    }

    // An explicit empty list ends up here and leaves both the DOM and the format unchanged, just
    // like "#none".
    if (vOptims.size() == 0) {
      // Nothing to do
      return;
    }

    Element vSvgElem = pDoc.getDocumentElement();

    if (vOptims.contains("removeDoctype")) {
      pFormat.setOmitDocumentType(true);
    }
    if (vOptims.contains("removeXMLProcInst")) {
      pFormat.setOmitXMLDeclaration(true);
    }
    // A viewBox is added from the source size before the width and height are touched, so the
    // drawing keeps its coordinate system and can still scale. If both steps are requested,
    // removeDimensions wins and rewriteDimensions is ignored.
    if (vOptims.contains("removeDimensions") || vOptims.contains("rewriteDimensions")) {
      String vViewBoxAttr = vSvgElem.getAttribute("viewBox");
      if (vViewBoxAttr == null || vViewBoxAttr.isEmpty()) {
        vSvgElem.setAttribute("viewBox", "0 0 " + pImgSrc.getWidth(false) + " " + pImgSrc.getHeight(false));
      }
      if (vOptims.contains("removeDimensions")) {
        vSvgElem.removeAttribute("width");
        vSvgElem.removeAttribute("height");
      } else if (vOptims.contains("rewriteDimensions")) {
        // Writes the size computed from the sizeRules parameter in transform, not the intrinsic
        // size read from the document.
        vSvgElem.setAttribute("width", String.valueOf(pResultSize.getWidth()));
        vSvgElem.setAttribute("height", String.valueOf(pResultSize.getHeight()));
      }
    }
    if (vOptims.contains("removeComments") || vOptims.contains("removeMetadata") || vOptims.contains("removeEditorsNSData")
        || vOptims.contains("removeUnusedNS")) {
      // Walk the comments and elements of the DOM
      NodeIterator vNodeIt = ((DocumentTraversal) pDoc).createNodeIterator(pDoc, NodeFilter.SHOW_COMMENT | NodeFilter.SHOW_ELEMENT,
          null, false);
      Node vNode = vNodeIt.nextNode();
      // Store comments and elements to remove, they are removed after the walk
      Set<Node> vNodesToRemove = new HashSet<>();
      // Maps each prefix used by a kept element or attribute to the first namespace URI seen for
      // it. After the walk, these become xmlns declarations on the root element.
      Map<String, String> vRootNs = new HashMap<>();
      while (vNode != null) {
        if (vNode.getNodeType() == Node.COMMENT_NODE) {
          if (vOptims.contains("removeComments")) {
            vNodesToRemove.add(vNode);
          }
        } else {
          Element vElem = (Element) vNode;
          // Only metadata elements in the SVG namespace match. An unprefixed metadata element with
          // no namespace is kept.
          if (vOptims.contains("removeMetadata") && SVG_NS.equals(vElem.getNamespaceURI()) && vElem.getLocalName().equals("metadata")) {
            vNodesToRemove.add(vElem);
          } else if (vOptims.contains("removeEditorsNSData") && EDITORS_NS.contains(vElem.getNamespaceURI())) {
            vNodesToRemove.add(vElem);
          } else {
            if (vOptims.contains("removeUnusedNS")) {
              String vPrefix = vElem.getPrefix();
              // The first binding of a prefix wins. If the same prefix is later bound to another
              // URI, that later binding is not recorded.
              if (vPrefix != null && !vRootNs.containsKey(vPrefix)) {
                vRootNs.put(vPrefix, vElem.getNamespaceURI());
              }
            }
            NamedNodeMap vAttrs = vElem.getAttributes();
            // Store attributes to remove, they are removed after the NodeMap walk
            List<Node> vAttrsToRemove = new ArrayList<>();
            for (int i = 0; i < vAttrs.getLength(); i++) {
              Node vAttr = vAttrs.item(i);
              String vAttrNs = vAttr.getNamespaceURI();
              String vAttrPrefix = vAttr.getPrefix();
              if (vAttrNs != null) {
                if (vOptims.contains("removeEditorsNSData") && EDITORS_NS.contains(vAttrNs)) {
                  vAttrsToRemove.add(vAttr);
                } else if (vOptims.contains("removeUnusedNS") && vAttrPrefix != null) {
                  // Only prefixed declarations such as xmlns:foo get here. A plain default xmlns
                  // attribute has no prefix, so it stays where it is.
                  if (vAttrNs.equals(XMLConstants.XMLNS_ATTRIBUTE_NS_URI)) {
                    // Namespace declaration -> remove from DOM and set on root element instead
                    vAttrsToRemove.add(vAttr);
                  } else if (!vRootNs.containsKey(vAttrPrefix)) {
                    // First usage of this ns
                    vRootNs.put(vAttrPrefix, vAttrNs);
                  }
                }
              }
            }
            for (Node vAttr: vAttrsToRemove) {
              vElem.removeAttribute(vAttr.getNodeName());
            }
          }
        }
        vNode = vNodeIt.nextNode();
      }
      // Removal works in any set order. A comment inside a metadata element that is removed first
      // is simply taken out of the detached subtree.
      for (Node vN: vNodesToRemove) {
        vN.getParentNode().removeChild(vN);
      }
      for (String vPrefix: vRootNs.keySet()) {
        vSvgElem.setAttribute("xmlns:" + vPrefix, vRootNs.get(vPrefix));
      }
    }
  }

  /**
   * Runs two transforms of the file named by the first argument: first a DIMS report, then an SVG
   * with the default steps. Both write into one StringWriter, whose close has no effect, so the
   * second transform still appends after the newline.
   */
  public static void main(String[] args) {
    try {
      TfmSvg vTr = new TfmSvg();
      StringWriter vRes = new StringWriter();
      vTr.transform(new File(args[0]), vRes,
          TfmParams.newTfmParamsByQueryString("transform=svg&outType=DIMS&outRules=Str(pattern'!wpx,!hpx')", "UTF-8"));
      vRes.append('\n');
      vTr.transform(new File(args[0]), vRes,
          TfmParams.newTfmParamsByQueryString("transform=svg&outType=SVG&outRules=*'#default'.'removeDimensions'-", "UTF-8"));
      System.out.println(vRes);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
