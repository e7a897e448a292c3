/*
 * Passes SVG through TfmSvg with outRules and sizeRules query parameters and checks the result.
 * The default cleanup drops the XML declaration, doctype, comments, editor metadata and unused
 * namespace declarations, and turns a physical width and height into a pixel viewBox. #none keeps
 * the input and #cleanup keeps the sizes, while a rule adding rewriteDimensions writes scaled
 * width and height. DIMS output reports the pixel size from units, viewBox or a default through a
 * Str pattern.
 */
package eu.velvevo.transform.svg;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.src.transform.TfmParams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class TfmSvgTest {
  /**
   * A sample carrying everything the cleanup should strip, plus a CDATA style and an xlink
   * reference that must survive.
   */
  static final String SVG = "<?xml version=\"1.0\"?>\n"
      + "<!DOCTYPE svg PUBLIC \"-//W3C//DTD SVG 1.1//EN\" \"http://www.w3.org/Graphics/SVG/1.1/DTD/svg11.dtd\">\n"
      + "<!-- editor -->\n<svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
      + " xmlns:inkscape=\"http://www.inkscape.org/namespaces/inkscape\" xmlns:sodipodi=\"http://sodipodi.sourceforge.net/DTD/sodipodi-0.dtd\""
      + " xmlns:unused=\"urn:unused\" width=\"10cm\" height=\"5cm\" inkscape:version=\"1.0\">"
      + "<metadata><title>t</title></metadata><sodipodi:namedview id=\"nv\"/>"
      + "<style><![CDATA[rect{fill:red}]]></style><g inkscape:label=\"L\"><rect width=\"10\" height=\"10\"/><use xlink:href=\"#r\"/></g></svg>";

  static String svg(String pSvg, String pQuery) throws Exception {
    StringWriter vOut = new StringWriter();
    new TfmSvg().transform(new ByteArrayInputStream(pSvg.getBytes(StandardCharsets.UTF_8)), vOut, TfmParams.newTfmParamsByQueryString(pQuery, "UTF-8"));
    return vOut.toString();
  }

  /**
   * Namespace awareness lets the checks find elements and attributes by namespace URI.
   */
  static Element parse(String pSvg) throws Exception {
    DocumentBuilderFactory vFactory = DocumentBuilderFactory.newInstance();
    vFactory.setNamespaceAware(true);
    return vFactory.newDocumentBuilder().parse(new ByteArrayInputStream(pSvg.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
  }

  @Test
  void defaultCleansUp() throws Exception {
    String vOut = svg(SVG, "outType=SVG");
    // outType SVG alone and the #default rule must give identical output.
    assertEquals(vOut, svg(SVG, "outRules=%23default"));
    for (String vGone : new String[] {"<?xml", "DOCTYPE", "editor", "metadata", "inkscape", "sodipodi", "unused", "width=\"10cm\""})
      assertFalse(vOut.contains(vGone), vGone + " in " + vOut);
    Element vRoot = parse(vOut);
    // 10cm at 96 pixels per inch is 10/2.54*96 = 377.95276, and 5cm gives 188.97638.
    assertEquals("0 0 377.95276 188.97638", vRoot.getAttribute("viewBox"));
    assertEquals("rect{fill:red}", vRoot.getElementsByTagNameNS(TfmSvg.SVG_NS, "style").item(0).getTextContent());
    Element vUse = (Element) vRoot.getElementsByTagNameNS(TfmSvg.SVG_NS, "use").item(0);
    // The xlink reference must keep its namespace after the unused declarations are removed.
    assertEquals("#r", vUse.getAttributeNS("http://www.w3.org/1999/xlink", "href"));
  }

  @Test
  void noneCleanupAndRewrite() throws Exception {
    String vNone = svg(SVG, "outRules=%23none");
    assertTrue(vNone.contains("<!DOCTYPE svg PUBLIC") && vNone.contains("<!-- editor -->") && vNone.contains("<sodipodi:namedview"), vNone);
    Element vCleanup = parse(svg(SVG, "outRules=%23cleanup"));
    assertEquals("10cm", vCleanup.getAttribute("width"));
    assertFalse(vCleanup.hasAttribute("viewBox"));
    // The rule chains #cleanup and rewriteDimensions; at ratio 0.5, width and height become half
    // of 377.95276x188.97638, while the viewBox keeps the full size.
    Element vRewritten = parse(svg(SVG, "outRules=*'%23cleanup'.'rewriteDimensions'-&sizeRules=Px(Sc(ratio'0.5'))"));
    assertEquals("188.97638", vRewritten.getAttribute("width"));
    assertEquals("94.48819", vRewritten.getAttribute("height"));
    assertEquals("0 0 377.95276 188.97638", vRewritten.getAttribute("viewBox"));
  }

  @Test
  void dimsFromUnitsViewBoxOrDefault() throws Exception {
    String vRules = "outType=DIMS&outRules=Str(pattern'!wpx,!hpx')&sizeRules=";
    // 72pt, 6pc, 2.54cm, 25.4mm and 1in each equal one inch, which is 96 pixels; with only a
    // height, the width follows the viewBox ratio, 50*200/100 = 100; a viewBox alone gives its
    // size, with commas allowed; no size at all gives 300x150.
    String[][] vCases = {{"width='72pt' height='2.54cm'", "96.0,96.0"}, {"width='6pc' height='25.4mm'", "96.0,96.0"}, {"width='1in' height='0.5in'", "96.0,48.0"},
        {"height='50' viewBox='0 0 200 100'", "100.0,50.0"}, {"viewBox='0,0,30,20'", "30.0,20.0"}, {"", "300.0,150.0"}};
    for (String[] vCase : vCases)
      assertEquals(vCase[1], svg("<svg xmlns='http://www.w3.org/2000/svg' " + vCase[0] + "/>", vRules), vCase[0]);
    // The 300x150 default scaled by 0.5.
    assertEquals("150.0,75.0", svg("<svg xmlns='http://www.w3.org/2000/svg'/>", vRules + "Px(Sc(ratio'0.5'))"));
  }

  @Test
  void mainPrintsBoth(@TempDir Path pDir) throws Exception {
    File vSvg = Files.writeString(pDir.resolve("a.svg"), SVG).toFile();
    PrintStream vStdout = System.out;
    ByteArrayOutputStream vOut = new ByteArrayOutputStream();
    try {
      System.setOut(new PrintStream(vOut, true));
      // main prints the pixel size, then the cleaned SVG.
      TfmSvg.main(new String[] {vSvg.getPath()});
    } finally {
      System.setOut(vStdout);
    }
    // The printed SVG begins with the viewBox attribute because width and height were removed.
    assertTrue(vOut.toString().startsWith("377.95276,188.97638\n<svg viewBox=\"0 0 377.95276 188.97638\""), vOut.toString());
  }
}
