package eu.velvevo.transform.codeparser;

import java.net.URI;

/**
 * Découpe un code source en tokens stylés, transmis un à un au handler.
 */
public interface ICodeParser {

  /**
   * @param pSrcMimeType le type mime (ou le nom du mode) du code source.
   * @param pJsonOptions un objet JSON dont les membres sont ajoutés aux options du mode, ou null.
   * @param pCustomCmMode l'URI d'un script définissant un mode propre, ou null.
   * @param pMaxLines le nombre maximum de lignes traitées, sans limite si 0 ou moins.
   */
  void parseCode(String pSrc, ICodeHandler pTokenHandler, String pSrcMimeType, String pJsonOptions, URI pCustomCmMode, long pMaxLines) throws Exception;
}
