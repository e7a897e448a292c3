/* Stand-in for the host framework's Windows registry reader (eu.velvevo.commons.util.lang): runs "reg query". */
package eu.velvevo.commons.util.lang;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class WinRegistry {

  public static boolean isAvailable() {
    return System.getProperty("os.name").toLowerCase().startsWith("windows");
  }

  /**
   * The REG_SZ value of the key ("" for its default value), or null where the key or value is
   * missing; fails with an exception where there is no registry.
   */
  public static String readString(String pHive, String pKey, String pValueName) throws Exception {
    List<String> vCmd = new ArrayList<>(List.of("reg", "query", pHive + "\\" + pKey));
    vCmd.addAll(pValueName.isEmpty() ? List.of("/ve") : List.of("/v", pValueName));
    Process vProcess = new ProcessBuilder(vCmd).redirectErrorStream(true).start();
    String vValue = null;
    try (BufferedReader vReader = new BufferedReader(new InputStreamReader(vProcess.getInputStream()))) {
      for (String vLine = vReader.readLine(); vLine != null; vLine = vReader.readLine()) {
        int vType = vLine.indexOf("REG_SZ");
        if (vType >= 0)
          vValue = vLine.substring(vType + "REG_SZ".length()).trim();
      }
    }
    return vProcess.waitFor() == 0 ? vValue : null;
  }
}
