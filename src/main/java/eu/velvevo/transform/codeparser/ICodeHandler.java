package eu.velvevo.transform.codeparser;

/**
 * Reçoit les tokens d'un code source dans l'ordre.
 */
public interface ICodeHandler {

  /**
   * @param pText le texte du token ; un saut de ligne est le token "\n".
   * @param pStyle le style CodeMirror du token ("keyword", "string", "tag bracket"...), ou null.
   */
  void handleToken(String pText, String pStyle);
}
