package eu.velvevo.transform.img;

import com.scenari.src.fs.mini.FsMiniFactory;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.src.transform.TfmBase;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.transform.util.ProcessPipeStream;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.Future;

/**
 * Traitement image via ImageMagick.
 * <p>
 * {@link TfmImageMagick} requiert le binaire ImageMagick/Gm.
 */
public class TfmImageMagick extends TfmBase {

	/** Paramètre obligatoire indiquant la commande à exécuter ..<br/>p.ex.
	 * <ul>
   	 * 		<li>convert $src -fill 'blue' -opaque 'blue' -fill 'yellow' -fuzz 2% -opaque black -compose over -composite $dst</li>
   	 * 		<li>convert -flatten $src $tmp0 | composite -gravity center $tmp0 watermark.miff $dst</li>
	 * </ul>
	 * <p>Plusieurs commandes peuvent être enchaînées, séparées par '|'. Elles disposent de fichiers temporaires gérés en interne $tmp ainsi que
	 * d'une source passée en $src et d'une destination $dst. */
	public static final String PARAM_COMMAND = "command";
	/** Le fichier source */
	public static final String COMMAND_SRC = "$src";
	/** Le fichier destination */
	public static final String COMMAND_DST = "$dst";
	/** Un fichier temporaire support. Les fichiers temporaires sont conservés d'une commande à l'autre, puis supprimés à la fin du transform. 
	 * On peut en utiliser autant qu'on veut. Leur format de sauvegarde temporaire est .miff. Ils sont identifiés au sein de la commande par leur token complet ($tmp0, $tmp1, etc.)
	 * p.ex. convert -flatten $src $tmp0 | composite -gravity center $tmp0 watermark.miff $dst */
	public static final String COMMAND_TMP = "$tmp";

	/** Paramètre jouant sur une spécialisation éventuelle du format de sortie. Par défaut, format en sortie est déterminé par le format déclaré dans l'extension du fichier final. */
	public static final String PARAM_OUTPUT_TYPE = "outType";
	/** Format de sortie désigné - dont PNG. */
	public static final String OUTTYPE_PNG = "PNG";
	/** Format de sortie désigné - dont GIF. */
	public static final String OUTTYPE_GIF = "GIF";
	/** Format de sortie désigné - dont JPEG. */
	public static final String OUTTYPE_JPEG = "JPEG";
	/** Format de sortie désigné - dont WEBP. */
	public static final String OUTTYPE_WEBP = "WEBP";
	/** Format de sortie désigné - le format est déterminé par l'extension du fichier destination. */
	public static final String OUTTYPE_AUTO = "AUTO";

	@Override
	public void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception {
		Map<String, File> vMap = new HashMap<>();
		String[] vArgs = null;
		try {
			String vOutType = getOutType(pParams);
			String vArgDestFile;
			if (vOutType.equals(OUTTYPE_AUTO)) {
				vArgDestFile = ((File) pRes).getCanonicalPath();
			} else {
				// A prefix such as "PNG:" makes ImageMagick write that format whatever the
				// extension of the destination file.
				vArgDestFile = vOutType + ":" + ((File) pRes).getCanonicalPath();
			}
			String vCommand = pParams.getParamValue(PARAM_COMMAND);
			// Quotes and spaces come back as tokens so xParseCommand can track quoting. '|' is not
			// a delimiter: it only splits commands when it stands alone between spaces, as in "a |
			// b"; "a|b" stays one argument.
			StringTokenizer vTok = new StringTokenizer(vCommand, "\"' ", true);
			while (vTok.hasMoreTokens()) {
				// The tokenizer is shared, so each call consumes one command up to the next '|'.
				// vMap persists across calls, so $tmp files and the copied source carry over from
				// one command to the next.
				ArrayList<String> vArgsList = new ArrayList<>(Arrays.asList(xParseCommand(vCommand, pSrc, vArgDestFile, vTok, vMap)));
				// This goes right after the program name. Any stderr output counts as failure
				// below, so ImageMagick warnings must be silenced.
				vArgsList.add(1, "-quiet");
				vArgs = new String[vArgsList.size()];
				vArgsList.toArray(vArgs);
				Process vProcess = Runtime.getRuntime().exec(vArgs, ImageMagick.sCommandEnv, null);
				// PB de buffer plein du stream err
				Future<StringBuilder> vPipeErr = ProcessPipeStream.pipeStream(vProcess.getErrorStream(), new StringBuilder());
				Future<StringBuilder> vPipeIn = ProcessPipeStream.pipeStream(vProcess.getInputStream(), new StringBuilder());
				vProcess.waitFor();
				StringBuilder vErr = vPipeErr.get();
				StringBuilder vIn = vPipeIn.get();
				// A zero exit code is not enough: any text on stderr fails the transform, and the
				// remaining chained commands are not run.
				if (vProcess.exitValue() != 0 || vErr.length() > 0) {
					throw LogMgr.newException("ImageMagick process failed : " + vProcess.exitValue() + "\n" + vErr + "\n\n" + vIn);
				}
			}
		} catch (Exception e) {
			// vArgs holds the last command built, the one that failed, and it is printed one
			// argument per line.
			if (vArgs != null) {
				StringBuilder vDebug = new StringBuilder(256).append("ImageMagick transform failed ").append(pParams) //
						.append("\nCommand : \n");
				for(int i = 0; i < vArgs.length; i++) {
					vDebug.append(vArgs[i]).append('\n');
				}
				throw (Exception) LogMgr.addMessage(e, vDebug.toString());
			} else {
				throw (Exception) LogMgr.addMessage(e, "ImageMagick transform failed " + pParams);
			}
		} finally {
			// Suppression des fichiers temporaires
			Iterator<File> vIt = vMap.values().iterator();
			while(vIt.hasNext()) {
				try {
					vIt.next().delete();
				} catch (Exception e) {
					// Le temps que l'OS libère le fichier, il se peut qu'il ne puisse le supprimer instantanement s'il n'a pas été fermé dans imageMagick .. 
				} 
			}
		}
	}

	@Override
	public boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
		return ImgSrcBase.isSrcAllowed(pClassSrc, pParams);
	}

	@Override
	public boolean isResAllowed(Class pClassRes, TfmParams pParams) {
		// transform casts pRes to File, so only File results are accepted.
		return File.class.isAssignableFrom(pClassRes);
	}

	@Override
	public String getMimeType(TfmParams pParams) throws Exception {
		String vFormat = getOutType(pParams);
		if (vFormat.equals(OUTTYPE_JPEG)) {
			return "image/jpeg";
		} else if (vFormat.equals(OUTTYPE_PNG)) {
			return "image/png";
		} else if (vFormat.equals(OUTTYPE_WEBP)) {
			return "image/webp";
		} else if (vFormat.equals(OUTTYPE_GIF)) {
			return "image/gif";
		} else {
			// AUTO or any unlisted type gives a generic type, because the real format then depends
			// on the destination extension.
			return "image";
		}
	}

	@Override
	public String getFileExtension(TfmParams pParams) throws Exception {
		String vType = getOutType(pParams);
		if (vType.equals(OUTTYPE_JPEG)) {
			return ".jpg";
		} else if (vType.equals(OUTTYPE_PNG)) {
			return ".png";
		} else if (vType.equals(OUTTYPE_WEBP)) {
			return ".webp";
		} else if (vType.equals(OUTTYPE_GIF)) {
			return ".gif";
		} else {
			return "";
		}
	}

	protected String getOutType(TfmParams pParams) {
		String vFormat = pParams.getParamValue(PARAM_OUTPUT_TYPE);
		// A missing or empty parameter means AUTO.
		if (vFormat == null || vFormat.length() == 0) {
			vFormat = OUTTYPE_AUTO;
		}
		return vFormat;
	}

	/** 
	 * Parsing simple de la commande, jusqu'au prochain '|' ou à la fin.
	 * @throws Exception 
	 * @throws ScException 
	 */
	protected String[] xParseCommand(String pCommand, Object pSrc, String pPathDest, StringTokenizer pTok, Map<String, File> pTmpFiles) throws Exception {
		final int ST_NORMAL = 0;
		final int ST_INQUOTE = 1;
		final int ST_INDBLQUOTE = 2;
		int vStatus = ST_NORMAL;
		ArrayList<String> vListArgs = new ArrayList<>();
		StringBuilder vBuf = new StringBuilder();
		boolean vLastTokenHasBeenQuoted = false;
		String vNextTok;
		vLoop:
		while (pTok.hasMoreTokens()) {
			vNextTok = pTok.nextToken();
			switch (vStatus) {
			// Inside quotes, spaces and '|' are kept verbatim in the current argument.
			case ST_INQUOTE:
				if ("'".equals(vNextTok)) {
					vLastTokenHasBeenQuoted = true;
					vStatus = ST_NORMAL;
					continue;
				} else {
					vBuf.append(vNextTok);
					continue;
				}
			case ST_INDBLQUOTE:
				if ("\"".equals(vNextTok)) {
					vLastTokenHasBeenQuoted = true;
					vStatus = ST_NORMAL;
					continue;
				} else {
					vBuf.append(vNextTok);
					continue;
				}
			default:
				// Adjacent quoted and unquoted pieces join into one argument, as in a shell:
				// -fill'#000' gives "-fill#000".
				if (vNextTok.length() == 1) {
					char vChar = vNextTok.charAt(0);
					if (vChar == '\'') {
						vStatus = ST_INQUOTE;
					} else if (vChar == '"') {
						vStatus = ST_INDBLQUOTE;
					} else if (vChar == ' ') {
						// The flag keeps an empty quoted string such as '' as an empty argument
						// instead of dropping it.
						if (vLastTokenHasBeenQuoted || vBuf.length() != 0) {
							vListArgs.add(vBuf.toString());
							vBuf.setLength(0);
						}
					} else if(vChar == '|') {
						// fin de la commande courante, la suivante sera lue au prochain appel
						break vLoop;
					} else {
						vBuf.append(vChar);
					}
				} else {
					vBuf.append(vNextTok);
				}
				vLastTokenHasBeenQuoted = false;
			}
		}
		if (vLastTokenHasBeenQuoted || vBuf.length() != 0) {
			vListArgs.add(vBuf.toString());
		}
		if (vStatus == ST_INQUOTE || vStatus == ST_INDBLQUOTE) {
			throw new ScException("Unbalanced quotes in " + pCommand);
		} else {
			// An empty segment, such as a trailing " | ", leaves the list empty, and get(0)
			// throws. The program name is passed through ImageMagick.getCommand.
			vListArgs.set(0, ImageMagick.getCommand(vListArgs.get(0)));
			xReplaceVars(vListArgs, pSrc, pPathDest, pTmpFiles);
			return vListArgs.toArray(new String[vListArgs.size()]);
		}
	}
	
	protected void xReplaceVars(ArrayList<String> pListArgs, Object pSrc, String pPathDest, Map<String, File> pTmpFiles) throws Exception, IOException {
		// Index 0 is the program name and is never substituted. At most one variable is replaced
		// per argument, checked in the order $src, $dst, $tmp.
		for (int i = 1; i < pListArgs.size(); i++) {
			String vArg = pListArgs.get(i);
			if (vArg.contains(COMMAND_SRC)) {
				pListArgs.set(i, vArg.replace(COMMAND_SRC, xGetPathSrc(pSrc, pTmpFiles)));
			} else if (vArg.contains(COMMAND_DST)) {
				pListArgs.set(i, vArg.replace(COMMAND_DST, pPathDest));
			} else if (vArg.startsWith(COMMAND_TMP)) {
				File vTmp = pTmpFiles.get(vArg);
				if (vTmp != null) {
					pListArgs.set(i, vTmp.getAbsolutePath());
				} else {
					// The file is created on first use and reused by later commands. The .miff
					// suffix keeps ImageMagick's own format for intermediate results.
					vTmp = File.createTempFile("imagick", ".miff");
					pTmpFiles.put(vArg, vTmp);
					pListArgs.set(i, vTmp.getAbsolutePath());
				}
			}
		}
	}

	/**
	 * Retourne le path vers la source. Si la source n'a pas de fichier, on en crée un temporaire à partir de son flux d'entrée.
	 * 
	 * @param pSrc
	 * @param pTmpFilesMap : la map des fichiers temporaires. Si le fichier source doit être re-créé, il sera ajouté à la map à la clef COMMAND_SRC
	 * @return le path vers la source.
	 * @throws Exception
	 */
	protected String xGetPathSrc(Object pSrc, Map<String, File> pTmpFilesMap) throws Exception {
		// The source is copied at most once per transform; later $src arguments reuse the copy.
		File vSrcFile = pTmpFilesMap.get(COMMAND_SRC);
		if (vSrcFile != null) {
			return vSrcFile.getAbsolutePath();
		}

		IImgSrc vSrc = ImgSrcBase.createImgSrc(pSrc);
		try {
			vSrcFile = vSrc.getFile();
			if (vSrcFile == null) {
				vSrcFile = File.createTempFile("imagickSrc", "");
				// The file is registered before writing, so a failed copy is still deleted by
				// transform.
				pTmpFilesMap.put(COMMAND_SRC, vSrcFile);
				final InputStream vSrcStream = vSrc.getInputStream();
				try {
					OutputStream vOut = new FileOutputStream(vSrcFile);
					try {
						StreamUtils.write(vSrcStream, vOut);
					} finally {
						vOut.close();
					}
				} finally {
					vSrcStream.close();
				}
			}
			return vSrcFile.getAbsolutePath();
		} finally {
			// The source is closed before any command runs; only its path is used afterwards.
			vSrc.close();
		}
	}

    /**
     * Manual test entry point with hard-coded local paths.
     */
    public static void main(String[] args)
    {
        try
        {
            // Console log
            LogMgr.subscribeAsString(System.out, false);
            TfmImageMagick vTrsf = new TfmImageMagick();
            // Init path for my files
            System.out.println ("CurrentPath : " +new File(".").getCanonicalPath());
            ImageMagick.setImBinFolderPath("../Lib_Java/imagemagick/WINNT_x86/im");
            // Set params in querystring
            String vPar = "transform=imageMagick&outType=PNG";
            TfmParams vParams = TfmParams.newTfmParamsByQueryString(vPar, "UTF-8");
            vParams.putParam(PARAM_COMMAND, "convert $src -fill '#0008' -draw 'rectangle 5,5,114,145' -fill white -annotate +10+20 'Faerie Dragon' $dst");
            vTrsf.transform(FsMiniFactory.newNodeFromPath("C:\\splash.png", true), new File("C:\\testResult.png"), vParams);
        }
        catch(Exception e)
        {
            LogMgr.publishException(e);
        }
    }

}
