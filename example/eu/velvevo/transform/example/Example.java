/*
 * Runs one job chosen by the first command-line argument. "transform" builds a transform class by
 * name and converts the source into the result file. "code" prints each styled token of a file.
 * "soffice" prints the office's soffice folder. main only dispatches, and each job reads its
 * remaining arguments by position.
 */
package eu.velvevo.transform.example;

import eu.velvevo.src.transform.ITransform;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.transform.codeparser.jre.NativeCodeParser;
import eu.velvevo.transform.od.OoFinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The start: does the host's part for one job given on the command line.
 * <ul>
 * <li>transform &lt;TfmClass&gt; &lt;query&gt; &lt;src&gt; &lt;res&gt;</li>
 * <li>code &lt;mimeType&gt; &lt;file&gt; [maxLines [customModeFile]]: one token a line, style TAB text</li>
 * <li>soffice: the folder of the office's soffice</li>
 * </ul>
 */
public class Example {

  public static void main(String[] pArgs) throws Exception {
    // An empty argument list becomes "", so it reaches the usage message instead of indexing
    // pArgs[0].
    switch (pArgs.length > 0 ? pArgs[0] : "") {
      case "transform" -> transform(pArgs[1], pArgs[2], pArgs[3], pArgs[4]);
      // maxLines defaults to 0, which the parser reads as no limit; the custom mode file is taken
      // only when a fifth argument is present.
      case "code" -> code(pArgs[1], new File(pArgs[2]), pArgs.length > 3 ? Long.parseLong(pArgs[3]) : 0, pArgs.length > 4 ? new File(pArgs[4]) : null);
      case "soffice" -> System.out.println(OoFinder.getPath());
      default -> {
        System.err.println("usage: transform <TfmClass> <query> <src> <res> | code <mimeType> <file> [maxLines [customModeFile]] | soffice");
        // The process ends with status 2 after printing the usage.
        System.exit(2);
      }
    }
  }

  static void transform(String pClass, String pQuery, String pSrc, String pRes) throws Exception {
    // The class needs a no-argument constructor that can be called through reflection.
    ITransform vTfm = (ITransform) Class.forName(pClass).getDeclaredConstructor().newInstance();
    TfmParams vParams = TfmParams.newTfmParamsByQueryString(pQuery, "UTF-8");
    // The mime type and then the extension are printed, one line each, before the conversion runs.
    System.out.println(vTfm.getMimeType(vParams));
    System.out.println(vTfm.getFileExtension(vParams));
    // A transform that accepts a File result writes it itself. Otherwise the result is opened here
    // as a stream, which try-with-resources closes once transform returns.
    if (vTfm.isResAllowed(File.class, vParams)) {
      vTfm.transform(new File(pSrc), new File(pRes), vParams);
    } else {
      try (OutputStream vOut = new FileOutputStream(pRes)) {
        vTfm.transform(new File(pSrc), vOut, vParams);
      }
    }
  }

  static void code(String pMimeType, File pFile, long pMaxLines, File pCustomMode) throws Exception {
    // Files.readString reads the whole file as UTF-8. A line-break token is printed as the two
    // characters backslash and n, so each output line holds exactly one token.
    new NativeCodeParser().parseCode(Files.readString(pFile.toPath()),
        (pText, pStyle) -> System.out.println(pStyle + "\t" + (pText.equals("\n") ? "\\n" : pText)), pMimeType, null,
        pCustomMode != null ? pCustomMode.toURI() : null, pMaxLines);
  }
}
