/* Stand-in for the host framework's CDM object builder (eu.velvevo.commons.syntax.cdm). */
package eu.velvevo.commons.syntax.cdm;

import eu.velvevo.commons.util.lang.ScException;

import java.util.ArrayList;
import java.util.List;

/** Builds the value read by {@link CdmParser#parse}: a list as a java.util.List, a value as a String. */
public class CdmObjectBuilder {
  protected Object fBuilded;

  void build(CdmParser pParser) throws ScException {
    fBuilded = xBuild(pParser, pParser.gotoNextData());
  }

  protected Object xBuild(CdmParser pParser, int pStatus) throws ScException {
    if (pStatus == CdmParser.ST_VALUE)
      return pParser.getCurrValue().toString();
    if (pStatus == CdmParser.ST_LIST_START) {
      List<Object> vList = new ArrayList<>();
      for (int vSt = pParser.gotoNextData(); vSt != CdmParser.ST_LIST_END; vSt = pParser.gotoNextData())
        vList.add(xBuild(pParser, vSt));
      return vList;
    }
    throw new ScException("Only lists and values are built by this stand-in: " + pParser.getSource());
  }

  public Object getBuildedObject() {
    return fBuilded;
  }
}
