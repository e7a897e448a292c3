package eu.velvevo.transform.img;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Accès aux programmes d'ImageMagick : ceux d'un dossier donné, sinon ceux du PATH.
 */
public class ImageMagick {

  /** L'environnement des commandes, passé à Runtime.exec : null garde celui de ce process. */
  public static String[] sCommandEnv = null;

  /** Le dossier des programmes, null pour le PATH. */
  protected static String sImBinFolderPath = null;

  /**
   * Un dossier qui n'existe pas laisse les programmes au PATH. Sinon l'environnement garde les
   * variables de ce process et y ajoute MAGICK_HOME.
   */
  public static void setImBinFolderPath(String pPath) {
    File vFolder = new File(pPath);
    if (vFolder.isDirectory()) {
      sImBinFolderPath = vFolder.getAbsolutePath();
      List<String> vEnv = new ArrayList<>();
      // The whole environment is copied because an env array given to Runtime.exec replaces the
      // process environment instead of extending it.
      for (Map.Entry<String, String> vVar : System.getenv().entrySet())
        vEnv.add(vVar.getKey() + "=" + vVar.getValue());
      vEnv.add("MAGICK_HOME=" + sImBinFolderPath);
      sCommandEnv = vEnv.toArray(new String[vEnv.size()]);
    } else {
      sImBinFolderPath = null;
      // Both are reset together, so a bad path also drops a MAGICK_HOME set by an earlier call.
      sCommandEnv = null;
    }
  }

  /** Le programme dans le dossier s'il y est, sinon son nom seul, cherché dans le PATH. */
  public static String getCommand(String pProgram) {
    if (sImBinFolderPath != null) {
      File vProgram = new File(sImBinFolderPath, pProgram);
      // A program missing from the folder falls back to its bare name, looked up in the PATH.
      if (vProgram.isFile())
        return vProgram.getAbsolutePath();
    }
    return pProgram;
  }
}
