/* Stand-in for the host framework's transform parameters (eu.velvevo.src.transform). */
package eu.velvevo.src.transform;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The parameters of a transform, in the order of their query string; a key may come several times. */
public class TfmParams {

  public static class TfmParam {
    protected String fKey;
    protected String fValue;

    public TfmParam(String pKey, String pValue) {
      fKey = pKey;
      fValue = pValue;
    }

    public String getParamKey() {
      return fKey;
    }

    public String getParamValue() {
      return fValue;
    }
  }

  protected List<TfmParam> fParams = new ArrayList<>();

  /** Parses "k=v&amp;k=v", keys and values URL-decoded in pEncoding; a key without '=' gets "". */
  public static TfmParams newTfmParamsByQueryString(String pQuery, String pEncoding) throws UnsupportedEncodingException {
    TfmParams vParams = new TfmParams();
    for (String vPart : pQuery.split("&")) {
      if (vPart.isEmpty())
        continue;
      int vEq = vPart.indexOf('=');
      String vKey = vEq < 0 ? vPart : vPart.substring(0, vEq);
      String vValue = vEq < 0 ? "" : vPart.substring(vEq + 1);
      vParams.fParams.add(new TfmParam(URLDecoder.decode(vKey, pEncoding), URLDecoder.decode(vValue, pEncoding)));
    }
    return vParams;
  }

  public static TfmParams newTfmParamsOfType(String pType) {
    TfmParams vParams = new TfmParams();
    vParams.putParam("transform", pType);
    return vParams;
  }

  /** The first value of the key, or null. */
  public String getParamValue(String pKey) {
    for (TfmParam vParam : fParams)
      if (vParam.fKey.equals(pKey))
        return vParam.fValue;
    return null;
  }

  /** All the values of the key in order, or null when there is none. */
  public String[] getParamValues(String pKey) {
    List<String> vValues = new ArrayList<>();
    for (TfmParam vParam : fParams)
      if (vParam.fKey.equals(pKey))
        vValues.add(vParam.fValue);
    return vValues.isEmpty() ? null : vValues.toArray(new String[0]);
  }

  public List<TfmParam> getParams() {
    return fParams;
  }

  /** Sets the value of the key in place of its values, or adds it at the end. */
  public void putParam(String pKey, String pValue) {
    fParams.removeIf(vParam -> vParam.fKey.equals(pKey));
    fParams.add(new TfmParam(pKey, pValue));
  }

  @Override
  public String toString() {
    StringBuilder vBuf = new StringBuilder();
    for (TfmParam vParam : fParams) {
      if (vBuf.length() > 0)
        vBuf.append('&');
      vBuf.append(URLEncoder.encode(vParam.fKey, StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(vParam.fValue, StandardCharsets.UTF_8));
    }
    return vBuf.toString();
  }
}
