package eu.velvevo.transform.ffmpeg;

import com.scenari.src.ISrcContent;
import com.scenari.src.ISrcNode;
import com.scenari.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.scenari.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.commons.syntax.cdm.CdmParser;
import eu.velvevo.commons.syntax.json.IJsonSerializer;
import eu.velvevo.commons.syntax.json.JsonSerializer;
import eu.velvevo.src.transform.TfmParams;
import eu.velvevo.src.transform.TransformContentException;
import eu.velvevo.transform.img.IImgSrc;
import eu.velvevo.transform.img.ImgSrcBase;
import eu.velvevo.transform.img.ImgUtil;
import eu.velvevo.xml.serializer.xerces.OutputFormat;
import eu.velvevo.xml.serializer.xerces.impl.XMLSerializer;
import eu.velvevo.xml.xalan.stree.DocumentImpl;

import java.io.File;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Cette transformation utilise la librairie FFMpeg pour :<br>
 * - Extraires les informations propres à un média (son, vidéo, images)<br>
 * - Transcoder un média<br>
 * Requiert une installation de FFmpeg sur le serveur.<br> 
 * Les res acceptées sont des OutputStream, des Writer ou des File (suivant outType).<br>
 * Les src acceptées sont des ISrcNode, des fichiers ou des InputStream
 * 
 * Paramètres strict, y, ar, ab, ac, b, vb... : les paramètres de ffmpeg (avec le nom du paramètre sans le préfixe -). La valeur du paramètre permet d'indiquer l'option à ajouter si besoin 
 * paramètre bitRateRules : mis à jour de ab et vb d'apres les règles, qui contiennent, (param optionnel) , un <Sc ratio='0.2'/> et des <Bounds minA='...' maxA='...' minV='...' maxV='...'/>
 * paramètre sizeRules : règles de dimensionnement de la vidéo
 */

public class TfmFFmpeg extends TfmFFmpegBase {
  //----- Paramètres de la transformation
  /**
   * Clé du paramètre contrôlant le type de la ressource à générer :<br>
   * PROPS : Les propriétés du media (voir ffmpeg).<br>
   * Le format est défini par {@value #PARAM_OUTPUT_FORMAT}<br>
   * DIMS : Extrait les dimensions à partir de {@value #PARAM_OUTPUT_RULES}<br>
   * STREAM ou absent : renvoi le stream produit par FFMpeg. Valeur par défaut
   */
  public static final String PARAM_OUTPUT_TYPE = "outType";
  /**
   * Valeur pour le paramètre outType = STREAM : écrit le résultat de FFMpeg dans la ressource File (par défaut)
   */
  public static final String OUTTYPE_STREAM = "STREAM";
  /**
   * Clé du paramètre contrôlant le bitrate audio et video pour la commande ffmpeg (outType = STREAM)
   */
  public static final String PARAM_BITRATE_RULES = "bitRateRules"; 
  /**
   * Clé du paramètre contrôlant la taille de la vidéo (outType = STREAM)
   */
  public static final String PARAM_SIZE_RULES = "sizeRules";
  /**
   * Valeur pour le paramètre outType = PROPS : Le résultat est sous la forme json ou xml en fonction du paramètre {@value #PARAM_OUTPUT_FORMAT}
   */
  public static final String OUTTYPE_PROPS = "PROPS";
  /**
   * Clé du paramètre contrôlant le format du résultat en sortie de PROPS
   */
  public static final String PARAM_OUTPUT_FORMAT = "outFormat";
  /**
   * Valeur pour le paramètre outFormat = xml : Génèrera le résultat sous forme de xml
   */
  public static final String OUTFORMAT_XML = "xml";
  /**
   * Valeur pour le paramètre outFormat = json : Génèrera le résultat sous forme de json
   */
  public static final String OUTFORMAT_JSON = "json";
  /**
   * Valeur pour le paramètre outType = DIMS : Le résultat contient les dimensions du média en fonction de la règles définies par {@value #PARAM_OUTPUT_RULES}<br>
   * L'ImgSrc utilisée pour calculer les dimensions contient la largeur et la hauteur du premier flux vidéo du média analysé.
   */
  public static final String OUTTYPE_DIMS = "DIMS";
  /**
   * Clé du paramètre pour controler le résultat en sortie de DIMS (outType=DIMS) 
   */
  public static final String PARAM_OUTPUT_RULES = "outRules";
  
  /**
   * Cf {@link TfmFFmpeg}
   */
  @Override
  public void xTransform(File pSrcFile, ISrcNode pSrcNode, Object pRes, TfmParams pParams) throws TransformContentException, Exception {
    // A missing outType means STREAM, so every later branch treats null as the stream case.
    String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    // Media info is read before the outType branch because both STREAM (size and bitrate rules)
    // and DIMS depend on it; PROPS only serializes it.
    MediaInfo vMediaInfo = FFmpeg.getInfo(pSrcFile);
    MediaInfo.VideoInfo vVideoInfo = vMediaInfo.getFirstVideoInfo();
    String vSizeRules = pParams.getParamValue(PARAM_SIZE_RULES);
    ImgUtil.ResultSize vSize = null;
    IImgSrc vImgSrc = null;
    // Without a video stream no ImgSrc is built, so size rules are skipped and DIMS later fails
    // with an exception.
    if(vVideoInfo != null){
      vImgSrc = pSrcNode != null ? ImgSrcBase.createImgSrc(pSrcNode) : ImgSrcBase.createImgSrc(pSrcFile);
      // A fixed 72 dpi makes one pixel equal one point, so size rules given in either unit give
      // the same result.
      vImgSrc.setWidthDpi(72);
      vImgSrc.setHeightDpi(72);
      vImgSrc.setWidth(vVideoInfo.getWidth());// en px
      vImgSrc.setHeight(vVideoInfo.getHeight());
      // The size is computed even without sizeRules, because DIMS also passes it to
      // getPropsFromRules.
      vSize = ImgUtil.getSizeFromRules(vImgSrc, vSizeRules);
    }
    if(vOutType == null || vOutType.equals(OUTTYPE_STREAM)){
      ResultBitRate vBitRates = null;
      String vBitRateRules = pParams.getParamValue(PARAM_BITRATE_RULES); 
      if(vBitRateRules != null){
        vBitRates = getBitRateFromRules(vMediaInfo, vBitRateRules);
      }
      // The computed size is only handed to ffmpeg when sizeRules is set, so no -s option is added
      // otherwise.
      ArrayList<String> vOptions = getStreamOutputOptions(pSrcFile, (File)pRes, vBitRates, vSizeRules != null ? vSize : null, pParams);
      // In this branch pRes must be a File; isResAllowed only accepts File for STREAM.
      FFmpeg.exec(vOptions, true);
    } else {
      String vOutFormat = pParams.getParamValue(PARAM_OUTPUT_FORMAT);
      // If pRes is neither a Writer nor an OutputStream, vWriter stays null and the flush at the
      // end fails.
      Writer vWriter = null;
      if(pRes instanceof Writer){
        vWriter = (Writer)pRes;
      } else if(pRes instanceof OutputStream){
        // OutputStream results are always written as UTF-8.
        vWriter = new Utf8BufferedWriter((OutputStream)pRes);
      }
      if (vOutType.equals(OUTTYPE_PROPS)) {
        // XML is the default PROPS format when outFormat is absent.
        if(vOutFormat == null || vOutFormat.equals(OUTFORMAT_XML)){
          Document vMediaInfoDoc = new DocumentImpl();
          vMediaInfoDoc.appendChild(vMediaInfo.toDomElement(vMediaInfoDoc));
          OutputFormat vOutputFormat = new OutputFormat(vMediaInfoDoc);
          vOutputFormat.setIndenting(true);
          XMLSerializer vSerializer = new XMLSerializer(vWriter, vOutputFormat);
          vSerializer.serialize(vMediaInfoDoc);
        } else {
          // Any outFormat other than xml or json writes nothing but is still flushed.
          if(vOutFormat.equals(OUTFORMAT_JSON)){
            IJsonSerializer vSerializer = new JsonSerializer(vWriter);
            vMediaInfo.toJson(vSerializer);
          }
        }
      } else if(vOutType.equals(OUTTYPE_DIMS)){
        if(vImgSrc == null){
          throw LogMgr.newException("Echec à l'extraction des dimensions du média : aucune video"); 
        }
        ImgUtil.getPropsFromRules(vImgSrc, vSize, pParams.getParamValue(PARAM_OUTPUT_RULES), vWriter);
      }
      // The writer is flushed but not closed; pRes stays owned by the caller.
      vWriter.flush();
    }
  }
  
  /**
   * Prépare la commande ffmpeg en utilisant les éventuels {@value #PARAM_BITRATE_RULES} et {@value #PARAM_SIZE_RULES}
   * et tout autre paramètre (hors outType, bitRateRules, sizeRules et transform) est ajouté à la commande ffmpeg.
   */
  protected ArrayList<String> getStreamOutputOptions(File pSrcFile, File pResFile, ResultBitRate pBitRates, ImgUtil.ResultSize pSize, TfmParams pParams) throws Exception {
    ArrayList<String> vOptions = new ArrayList<String>();
    vOptions.add("-i");
    // Input comes first so that the later options apply to the output file given last.
    vOptions.add(pSrcFile.getCanonicalPath());
    vOptions.add("-y");
    vOptions.add("-strict"); 
    vOptions.add("experimental");
    // ffmpeg needs even dimensions for many codecs; 319.6 x 241 becomes 320 x 242.
    if(pSize != null){
      vOptions.add("-s");
      // dimensions arrondies au nombre pair supérieur
      int vWidth = Math.round(pSize.getWidth());
      // Math.round has already been applied, so only odd values are bumped, always upwards.
      if (vWidth%2!=0) vWidth++;
      int vHeight = Math.round(pSize.getHeight());
      if (vHeight%2!=0)vHeight++;
      vOptions.add(vWidth+"x"+vHeight);
    }
    if(pBitRates != null){
      float vAudioBitRate = pBitRates.getAudioBitRate();
      float vVideoBitRate = pBitRates.getVideoBitRate();
      // Rates of zero or below, including the -1 "unknown" marker, produce no option, which leaves
      // the ffmpeg default.
      if(vAudioBitRate > 0){
        vOptions.add("-ab");
        // A float is written with a decimal, e.g. 128.0k.
        vOptions.add(vAudioBitRate + "k");
      }
      if(vVideoBitRate > 0){
        vOptions.add("-vb");
        vOptions.add(vVideoBitRate + "k");
      }
    }
    
    List<TfmParams.TfmParam> vParams = pParams.getParams(); 
    for(TfmParams.TfmParam vTfmParam : vParams){
      String vParamKey = vTfmParam.getParamKey();
      // Only these keys are dropped, so every other parameter, including outFormat or outRules, is
      // passed on as an ffmpeg option.
      if(vParamKey.equals(PARAM_OUTPUT_TYPE) || vParamKey.equals(PARAM_BITRATE_RULES) || vParamKey.equals(PARAM_SIZE_RULES) || vParamKey.equals("transform")){
        continue;
      }
      vOptions.add("-" + vParamKey);
      String vParamValue = vTfmParam.getParamValue();
      // An empty value gives a flag with no argument, e.g. vn="" becomes just -vn.
      if(vParamValue.length() > 0) vOptions.add(vParamValue);
    }
    // The output path must stay last, after every option.
    vOptions.add(pResFile.getCanonicalPath());
    return vOptions;
  }

  /**
   * Si outType = STREAM (valeur par défaut), le mimetype du fichier indiqué dans la commande ffmpeg via les paramètres -f et -vn<br>
   * Sinon text/xml ou application/json si outType = PROPS ( val par défaut : text/xml)<br> 
   * ou text/plain (outType=DIMS)
   */
  @Override
  public String getMimeType(TfmParams pParams) throws Exception {
    String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    // The mime type follows ffmpeg's -f and -vn options; -vn only counts as present, whatever its
    // value.
    if(vOutType == null || vOutType.equals(OUTTYPE_STREAM)){
      String vFormat = pParams.getParamValue("f");
      boolean vNoVideoCodec = pParams.getParamValue("vn") != null;
      return MediaFormats.getMimeType(vFormat, vNoVideoCodec);
    } else if (vOutType.equals(OUTTYPE_PROPS)){
      String vOutFormat = pParams.getParamValue(PARAM_OUTPUT_FORMAT);
      if(vOutFormat == null || vOutFormat.equals(OUTFORMAT_XML)){
        return "text/xml"; 
      } else if(vOutFormat.equals(OUTFORMAT_JSON)){
        return "application/json";
      }
    } else if (vOutType.equals(OUTTYPE_DIMS)){
      return "text/plain";
    }
    // Unknown outType or outFormat gives null.
    return null;
  }

  /**
   * Si outType = STREAM (valeur par défaut), l'extension du fichier indiqué dans la commande ffmpeg via les paramètres -f et -vn<br>
   * Sinon .xml ou .json si outType = PROPS ( val par défaut : .xml)<br> 
   * ou .txt (outType=DIMS)
   */
  @Override
  public String getFileExtension(TfmParams pParams) throws Exception {
    String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    if(vOutType == null || vOutType.equals(OUTTYPE_STREAM)){
      String vFormat = pParams.getParamValue("f");
      boolean vNoVideoCodec = pParams.getParamValue("vn") != null;
      String vExt = MediaFormats.getExtension(vFormat, vNoVideoCodec);
      // An unknown format gives an empty extension rather than null.
      return vExt != null ? "." + vExt : "";
    } else if (vOutType.equals(OUTTYPE_PROPS)){
      String vOutFormat = pParams.getParamValue(PARAM_OUTPUT_FORMAT);
      if(vOutFormat == null || vOutFormat.equals(OUTFORMAT_XML)){
        return ".xml";
      } else if(vOutFormat.equals(OUTFORMAT_JSON)){
        return ".json";
      }
    } else if (vOutType.equals(OUTTYPE_DIMS)){
      return ".txt";
    }
    return "";
  }

  /**
   * STREAM writes to a file through ffmpeg; PROPS and DIMS need a character or byte stream.
   */
  @Override
  public boolean isResAllowed(Class pClassRes, TfmParams pParams){
    String vOutType = pParams.getParamValue(PARAM_OUTPUT_TYPE);
    if(vOutType == null || vOutType.equals(OUTTYPE_STREAM)){
      return File.class.isAssignableFrom(pClassRes); 
    } else {
      return OutputStream.class.isAssignableFrom(pClassRes) || Writer.class.isAssignableFrom(pClassRes);
    }
  }
  
  /**
   * Cette méthode ajuste le débit audio et vidéo en fonction de la {@value #PARAM_BITRATE_RULES}
   * @param pMediaInfo les infos sur le média qui est traitée
   * @param pRules les règles d'ajustement
   * @throws Exception si le média contient trop de flux pour calculer le débit
   */
  public ResultBitRate getBitRateFromRules(MediaInfo pMediaInfo, String pRules) throws Exception{
    MediaInfo.VideoInfo vFirstVideoInfo = pMediaInfo.getFirstVideoInfo();
    MediaInfo.AudioInfo vFirstAudioInfo = pMediaInfo.getFirstAudioInfo();
    int vStreamCount = 0;
    if (vFirstVideoInfo != null){
      vStreamCount++;
    }
    if (vFirstAudioInfo != null){
      vStreamCount++;
    }
    float vAudioBitRate = vFirstAudioInfo != null ? vFirstAudioInfo.getBitRate() : -1;
    float vVideoBitRate = vFirstVideoInfo != null ? vFirstVideoInfo.getBitRate() : -1;
    // A missing rate can only be inferred from the total when the first video and first audio are
    // the only streams; otherwise it is unknown.
    if((vAudioBitRate==-1 || vVideoBitRate == -1) && pMediaInfo.getStreamInfos().size() > vStreamCount){
      throw LogMgr.newException("Echec lors du calcul du bitrate : trop de flux");
    }
    if (vAudioBitRate == -1 && pMediaInfo.getBitRate()!=-1 && vVideoBitRate != -1){
      // The missing rate is the total minus the known one, e.g. 1000 total - 800 video = 200
      // audio.
      vAudioBitRate = pMediaInfo.getBitRate() - vVideoBitRate; 
    }
    if (vVideoBitRate == -1 && pMediaInfo.getBitRate()!=-1 && vAudioBitRate != -1){
      vVideoBitRate = pMediaInfo.getBitRate() - vAudioBitRate; 
    }
    // Rules have the form: an optional leading Sc element, then any number of Bounds elements.
    if(pRules != null && pRules.length() > 0){
      CdmParser vCdmParser = CdmParser.getPooledParser();
      try {
        vCdmParser.setSource(pRules);
        // 0x54 : masque des statuts de données (ST_ELEM_START, ST_ATT et ST_VALUE)
        while ((vCdmParser.gotoNextData() & 0x54) != 0) {
          if (vCdmParser.currNameEquals("Sc")) {
            // A missing ratio leaves the rates unchanged.
            float vRatio = 1;
            while(vCdmParser.gotoNextData() != CdmParser.ST_ELEM_END){
              if(vCdmParser.getCurrStatus() == CdmParser.ST_ATT){
                if(vCdmParser.currNameEquals("ratio")){
                  vRatio = Float.parseFloat(vCdmParser.getCurrValue().toString());
                  
                }
              } else {
                // A nested element inside Sc is skipped.
                vCdmParser.gotoEnd();
              }
            }
            // Scaling applies only to known positive rates, so -1 stays -1.
            if(vAudioBitRate > 0) vAudioBitRate = vAudioBitRate * vRatio;
            if(vVideoBitRate > 0) vVideoBitRate = vVideoBitRate * vRatio;
          } else {
            // A first element that is not Sc is put back so that the Bounds loop reads it.
            vCdmParser.rewindBeforeCurrentData();
          }
          break; 
        }
        // Each Bounds applies in order, so later bounds clamp results already clamped.
        while ((vCdmParser.gotoNextData() & 0x54) != 0){
          if (vCdmParser.currNameEquals("Bounds")) {
            // A missing bound leaves that side open: 0 for the minimum, Float.MAX_VALUE for the
            // maximum.
            float vMinA = 0; 
            float vMaxA = Float.MAX_VALUE;
            float vMinV = 0;
            float vMaxV = Float.MAX_VALUE;
            while(vCdmParser.gotoNextData() != CdmParser.ST_ELEM_END){
              if(vCdmParser.getCurrStatus() == CdmParser.ST_ATT){
                if(vCdmParser.currNameEquals("minA")){
                  vMinA = Float.parseFloat(vCdmParser.getCurrValue().toString());
                } else if(vCdmParser.currNameEquals("maxA")){
                  vMaxA = Float.parseFloat(vCdmParser.getCurrValue().toString());
                } else if(vCdmParser.currNameEquals("minV")){
                  vMinV = Float.parseFloat(vCdmParser.getCurrValue().toString());
                } else if(vCdmParser.currNameEquals("maxV")){
                  vMaxV = Float.parseFloat(vCdmParser.getCurrValue().toString());
                }
              }
            }
            // Clamp to [min,max]; if min > max, the minimum wins.
            if(vAudioBitRate > 0) vAudioBitRate = Math.max(Math.min(vAudioBitRate, vMaxA), vMinA);
            if(vVideoBitRate > 0) vVideoBitRate = Math.max(Math.min(vVideoBitRate, vMaxV), vMinV);
          } else {
            // Unknown elements are skipped whole.
            if(vCdmParser.getCurrStatus() == CdmParser.ST_ELEM_START){
              vCdmParser.gotoEnd();
            }
          }
        }
      } finally {
        // The pooled parser is returned even when parsing a number fails.
        CdmParser.freePooledParser(vCdmParser);
      }
    }
    return new ResultBitRate(vAudioBitRate , vVideoBitRate);
  }

  //----- Résultat du calcul des débits
  public class ResultBitRate {
    protected float fAudioBitRate;
    protected float fVideoBitRate;
    /**
     * Constructeur :
     * @param pAudioBitRate en kbps
     * @param pVideoBitRate en kbps
     */
    public ResultBitRate(float pAudioBitRate, float pVideoBitRate){
      fAudioBitRate = pAudioBitRate;
      fVideoBitRate = pVideoBitRate;
    }
    
    public float getAudioBitRate() {
      return fAudioBitRate;
    }
    
    public float getVideoBitRate() {
      return fVideoBitRate;
    }
  }
  
  //----- Méthodes utilitaires
  /**
   * @param pSrc src de tf
   * @return le fichier pour la source : fichier, content physique si disponible ou non
   */
  static File getFileFromSrc(Object pSrc){
    File vSrcFile = null;
    if(pSrc instanceof File){
      vSrcFile = (File)pSrc; 
    } else if (pSrc instanceof ISrcNode) {
      ISrcNode vSrcNode = (ISrcNode)pSrc;
      ISrcContent vSrcContent = vSrcNode;
      int vStatus = vSrcNode.getContentStatus();
      // A folder's content is reached through its own content name under the node.
      if(vStatus == ISrcContent.STATUS_FOLDER){
        vSrcContent = SrcFeaturePaths.findContentByPath(vSrcNode, vSrcNode.getContentName(), false);
      }
      String vContentPath = SrcFeatureAlternateUrl.getFilePath(vSrcContent);
      // An ISrcNode without a file path gives null; streams are never copied here.
      if(vContentPath != null){
        vSrcFile = new File(vContentPath);
      }
    }
    return vSrcFile;
  }
}
