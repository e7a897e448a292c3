/*
 * Computes a target pixel size, scale, dpi and rotation for an image from a rule string read with
 * a pooled CdmParser, and writes a text from an output pattern using such a result.
 * getSizeFromRules looks at the first element, Px or Dim, and hands off to computePxRules or
 * computeDimRules. Each of those picks one scale rule, then applies any Bounds elements through
 * getSize and isRotatePrefered. getPropsFromRules takes a ResultSize like the one they fill and
 * expands "!" variables into a File or an Appendable. DistUnit converts bound and output lengths
 * by way of inches, and a value of -1 from the IImgSrc measures or the dpi means unknown
 * throughout.
 */
package eu.velvevo.transform.img;

import com.scenari.s.fw.utils.HCharSeqUtil;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.stream.Utf8BufferedWriter;
import eu.velvevo.commons.syntax.cdm.CdmParser;
import eu.velvevo.commons.util.lang.ScException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class ImgUtil {
  
  /**
   * Used in computeDimRules to turn a pixel width, already scaled by fontPt over a character size,
   * into inches, both for ScSCS and ScLCS and for the ifLessLCS rotation limit.
   */
  public static final float CHAR_INCH_PER_PX = 0.01043f;
  /**
   * Dpi assumed when neither the rules nor the source give one, both for Dim sizing and for unit
   * conversion in output patterns.
   */
  public static final float DEFAULT_DPI = 72f;
  /**
   * Each constant holds how many of its units make one inch, so any two units convert by going
   * through inches.
   */
  public static enum DistUnit {
    in(1),mm(25.4f),cm(2.54f),pt(72f),pc(6);
    private final float fPerInch;
    DistUnit(float pPerInch){
      this.fPerInch = pPerInch;
    }
    /**
     * Divides by the units per inch, so mm.toInch(25.4) gives 1.
     */
    public float toInch(float pValue){
      return pValue / this.fPerInch;
    }
    public float fromInch(float pValue){
      return pValue * this.fPerInch;
    }
    /**
     * Converts a value from this unit into pUnit: cm.translate(2.54, mm) is 2.54 / 2.54 * 25.4 =
     * 25.4. The same unit returns the value untouched.
     */
    public float translate(float pValue, DistUnit pUnit){
      if(pUnit == this) return pValue;
      return pValue / this.fPerInch * pUnit.fPerInch;
    }
  }
  
  /**
   * One sizing result: pixel width and height, the scale against the source pixels, whether the
   * image is to be turned a quarter, and the dpi.
   */
  public static class ResultSize {
    //en pixel
    public float fWidth=0, fHeight=0;
    /**
     * -1 means no known resolution; getPropsFromRules then writes nothing for !dpi and converts
     * lengths at DEFAULT_DPI.
     */
    public float fDpi = -1;
    public float fScale = 1;
    public boolean fWithRotate = false;
    
    /**
     * Leaves fDpi at -1; this is the form getSize returns.
     */
    public ResultSize(float pWidth,float pHeight,float pScale,boolean pWithRotate){
      this.fWidth = pWidth;this.fHeight=pHeight;this.fScale=pScale;
      this.fWithRotate=pWithRotate;
    }
    
    public ResultSize(float pWidth,float pHeight,float pScale,boolean pWithRotate, float pDpi){
      this.fWidth = pWidth;this.fHeight=pHeight;this.fScale=pScale;
      this.fWithRotate=pWithRotate;
      this.fDpi=pDpi;
    }

    /**
     * en pixel
     * @return 
     */
    public float getHeight() {
      return fHeight;
    }

    public void setHeight(float pHeight) {
      this.fHeight = pHeight;
    }

    /**
     * en pixel
     * @return 
     */ 
    public float getWidth() {
      return fWidth;
    }

    public void setWidth(float pWidth) {
      this.fWidth = pWidth;
    }

    public float getScale() {
      return fScale;
    }

    public void setScale(float pScale) {
      this.fScale = pScale;
    }

    public boolean isWithRotate() {
      return fWithRotate;
    }

    public void setWithRotate(boolean pWithRotate) {
      this.fWithRotate = pWithRotate;
    }

    public float getDpi() {
      return fDpi;
    }

    public void setDpi(float pDpi) {
      this.fDpi = pDpi;
    }
  }
  
  /**
   * Only static helpers, so no instances are made.
   */
  private ImgUtil(){
    
  }
  
  public static ResultSize getSizeFromRules(IImgSrc pSrc, String pRules,boolean pConsidereMetaOrientationTag) throws Exception{
    // Starts as the unscaled source size with the source dpi, which is returned unchanged for null
    // or empty rules, a first status other than ST_ELEM_START, or a first child that is neither Px
    // nor Dim.
    ResultSize vResult = new ResultSize(pSrc.getWidth(pConsidereMetaOrientationTag),pSrc.getHeight(pConsidereMetaOrientationTag),1,false,pSrc.getWidthDpi());
    if(pRules !=null && pRules.length()>0){
      // The parser is borrowed from a pool and must go back; the finally returns it on every exit,
      // including the early return and exceptions from the compute methods.
      CdmParser vCdmParser = CdmParser.getPooledParser();
      try {
        vCdmParser.setSource(pRules);
        if(vCdmParser.gotoFirstChildData() != CdmParser.ST_ELEM_START) return vResult;
        if(vCdmParser.currNameEquals("Px")){
          computePxRules(pSrc, vCdmParser, vResult,pConsidereMetaOrientationTag);
        }else if(HCharSeqUtil.equals(vCdmParser.getCurrName(), "Dim")){
          computeDimRules(pSrc, vCdmParser, vResult,pConsidereMetaOrientationTag);
        }
        return vResult;
      }finally{
        CdmParser.freePooledParser(vCdmParser);
      }
    }
    return vResult;
  }
  

  /**
   * Defaults to taking the source's orientation metadata into account for width and height.
   */
  public static ResultSize getSizeFromRules(IImgSrc pSrc, String pRules) throws Exception{
    return getSizeFromRules(pSrc, pRules,true);
  }
  
  /**
   * Called with the parser on the Px element start. Sets pResult in pixels: the first usable scale
   * rule gives a scale applied to the source size, then each following Bounds element refits that
   * size, possibly turned, and multiplies the scale.
   */
  protected static void computePxRules(IImgSrc pSrc, CdmParser pCdmParser, ResultSize pResult,boolean pConsidereMetaOrientationTag) throws Exception{
    float vNewScale = 1f;
    // The labelled loop runs at most one rule. Each recognised rule ends with break rules. Only a
    // rule whose source measure is -1 uses continue, which skips its element and tries the next
    // sibling.
    rules: while((pCdmParser.gotoNextData() & 0x54) != 0){
      if(pCdmParser.currNameEquals("ScSCS")){
        float vSCS = pSrc.getStandardCharSize();
        if(vSCS == -1){
          pCdmParser.gotoEnd();
          continue;
        }else{
          // fontPt defaults to 10 and ifDiff to 0; an ifDiff of 0 turns off the snap back to scale
          // 1.
          float vFontPt = 10;
          float vIfDiff = 0;
          while((pCdmParser.gotoNextData() & 0x54) != 0){
            if(pCdmParser.getCurrStatus()==CdmParser.ST_ATT){
              if(pCdmParser.currNameEquals("fontPt")){
                vFontPt = Float.parseFloat(pCdmParser.getCurrValue().toString());
              }else if(pCdmParser.currNameEquals("ifDiff")){
                vIfDiff = Float.parseFloat(pCdmParser.getCurrValue().toString());
              }
            }else{
              pCdmParser.gotoEnd();
            }
          }
          // Example: fontPt 10 over a standard char size of 8 gives 1.25. With ifDiff 0.3, |1 -
          // 1.25| = 0.25 is under the threshold, so the scale snaps back to 1.
          vNewScale = vFontPt / vSCS;
          if(vIfDiff >0 && (Math.abs(1 - vNewScale) < vIfDiff)) vNewScale = 1;
        }
      }else if(pCdmParser.currNameEquals("ScLCS")){
        float vLCS = pSrc.getLimitCharSize();
        if(vLCS == -1){
          pCdmParser.gotoEnd();
          continue;
        }else{
          float vFontPt = 10;
          float vDistToSCS = 0;
          float vIfDiff = 0;
          while(pCdmParser.gotoNextData() != CdmParser.ST_ELEM_END){
            if(pCdmParser.getCurrStatus()==CdmParser.ST_ATT){
              if(pCdmParser.currNameEquals("fontPt")){
                vFontPt = Float.parseFloat(pCdmParser.getCurrValue().toString());
              } else if(pCdmParser.currNameEquals("distToSCS")){
                vDistToSCS = Float.parseFloat(pCdmParser.getCurrValue().toString());
              } else if(pCdmParser.currNameEquals("ifDiff")){
                vIfDiff = Float.parseFloat(pCdmParser.getCurrValue().toString());
              }
            }else{
              pCdmParser.gotoEnd();
            }
          }
          if(vDistToSCS != 0){
            float vSCS = pSrc.getStandardCharSize();
            if(vSCS != -1){
              // distToSCS moves the limit size toward the standard size linearly: LCS 6, SCS 10
              // and distToSCS 0.5 give 8, so fontPt 10 yields a scale of 1.25. The limit size
              // stays as is when the standard size is unknown.
              vLCS = vLCS + ((vSCS - vLCS) * vDistToSCS);
            }
          }
          vNewScale = vFontPt / vLCS;
          if(vIfDiff >0 && (Math.abs(1 - vNewScale) < vIfDiff)) vNewScale = 1;
        }
      }else if(pCdmParser.currNameEquals("ScDpi")){
        float vSrcDpi = pSrc.getWidthDpi();
        // A dpi of -1, zero, negative or NaN skips the rule, since the scale divides by it.
        if(vSrcDpi == -1 || !(vSrcDpi > 0)){
          pCdmParser.gotoEnd();
          continue;
        }else{
          float vTargetDpi = 0;
          float vIfDiff = 0;
          while(pCdmParser.gotoNextData() != CdmParser.ST_ELEM_END){
            if(pCdmParser.getCurrStatus()==CdmParser.ST_ATT){
              if(pCdmParser.currNameEquals("targetDpi")){
                vTargetDpi = Float.parseFloat(pCdmParser.getCurrValue().toString());
              }else if(pCdmParser.currNameEquals("ifDiff")){
                vIfDiff = Float.parseFloat(pCdmParser.getCurrValue().toString());
              }
            }else{
              pCdmParser.gotoEnd();
            }
          }
          // Without a positive targetDpi the scale stays 1. Example: targetDpi 300 over a 150 dpi
          // source gives 2.
          if(vTargetDpi > 0){
            vNewScale = vTargetDpi / vSrcDpi;
            if(vIfDiff >0 && (Math.abs(1 - vNewScale) < vIfDiff)) vNewScale = 1;
          }
        }
      }else if(pCdmParser.currNameEquals("Sc")){
        float vRatio = 1f;
        while(pCdmParser.gotoNextData() != CdmParser.ST_ELEM_END){
          if(pCdmParser.getCurrStatus()==CdmParser.ST_ATT){
            if(pCdmParser.currNameEquals("ratio")){
              vRatio = Float.parseFloat(pCdmParser.getCurrValue().toString());
            }
          }else{
            pCdmParser.gotoEnd();
          }
        }
        // Sc sets the scale directly from ratio, default 1.
        vNewScale = vRatio;
      }else{
        // An element that is not a scale rule, such as Bounds, is pushed back so the Bounds loop
        // below reads it; the scale then stays 1.
        pCdmParser.rewindBeforeCurrentData();
      }
      break rules;
    }
    pResult.fScale = vNewScale;
    pResult.fWidth = pSrc.getWidth(pConsidereMetaOrientationTag) * vNewScale;
    pResult.fHeight = pSrc.getHeight(pConsidereMetaOrientationTag) * vNewScale;
    
    // Each Bounds element refits the current result, so several of them compound. Other element
    // starts are skipped whole.
    while((pCdmParser.gotoNextData() & 0x54) != 0){
      if(pCdmParser.currNameEquals("Bounds")){
        float vMinH = 0, vMaxH = Float.MAX_VALUE;
        float vMinW = 0, vMaxW = Float.MAX_VALUE;
        boolean vRotate = false;
        // By default, rotation is taken only when turning fits the image more than 10% larger; see
        // isRotatePrefered.
        float vRotateIfDiff = 0.1f;
        float vRotateIfLessLCS = 0f;

        while(pCdmParser.gotoNextData() != CdmParser.ST_ELEM_END){
          if(pCdmParser.getCurrStatus()==CdmParser.ST_ATT){
            if(pCdmParser.currNameEquals("minH")){
              vMinH = Float.parseFloat(pCdmParser.getCurrValue().toString());
            }else if(pCdmParser.currNameEquals("maxH")){
              vMaxH = Float.parseFloat(pCdmParser.getCurrValue().toString());
            }else if(pCdmParser.currNameEquals("minW")){
              vMinW = Float.parseFloat(pCdmParser.getCurrValue().toString());
            }else if(pCdmParser.currNameEquals("maxW")){
              vMaxW = Float.parseFloat(pCdmParser.getCurrValue().toString());
            }
          }else if(pCdmParser.currNameEquals("Rotate")){
            boolean vIfExplicitlyAllowed = false;
            while(pCdmParser.gotoNextData() != CdmParser.ST_ELEM_END){
              if(pCdmParser.getCurrStatus()==CdmParser.ST_ATT){
                if(pCdmParser.currNameEquals("ifDiff")){
                  vRotateIfDiff = Float.parseFloat(pCdmParser.getCurrValue().toString());
                }else if(pCdmParser.currNameEquals("ifLessLCS")){
                  vRotateIfLessLCS = Float.parseFloat(pCdmParser.getCurrValue().toString());
                }else if(pCdmParser.currNameEquals("ifExplicitlyAllowed")){
                  vIfExplicitlyAllowed = Boolean.parseBoolean(pCdmParser.getCurrValue().toString());
                }
              }else{
                pCdmParser.gotoEnd();
              }
            }
            // A Rotate child allows rotation unless the source forbids it; its ifExplicitlyAllowed
            // attribute, default false, is passed to that check.
            vRotate = !pSrc.isRotateForbidden(vIfExplicitlyAllowed);
          }else{
            pCdmParser.gotoEnd();
          }
        }
        if(vRotate && vRotateIfLessLCS > 0){
          float vLCS = pSrc.getLimitCharSize();
          // ifLessLCS cancels rotation once the scale already brings the limit char size up to
          // that value: ifLessLCS 8 and LCS 4 give a threshold of 2, so a scale of 2.5 keeps the
          // image upright.
          if(vLCS != -1 && pResult.fScale >= (vRotateIfLessLCS / vLCS)){
            vRotate = false;
          }
        }
        ResultSize vNewSize = getSize(pResult.fWidth, pResult.fHeight, 1, vMinW, vMinH, vMaxW, vMaxH, vRotate,vRotateIfDiff);
        // getSize got the already-scaled size with scale 1, so its scale, taken against that size
        // turned or not, multiplies the overall scale.
        pResult.fScale = pResult.fScale * vNewSize.fScale;
        pResult.fWidth = vNewSize.fWidth;
        pResult.fHeight = vNewSize.fHeight;
        // Once set, rotation stays set through later Bounds elements.
        if(vNewSize.isWithRotate()) pResult.setWithRotate(true);
      }else{
        // Only element starts need skipping; attributes and element ends are passed by
        // gotoNextData itself.
        if(pCdmParser.getCurrStatus()==CdmParser.ST_ELEM_START) pCdmParser.gotoEnd();
      }
    }
  }
  
  /**
   * Remplacement si rotation nécessaire:<br/>
   * <code>&lt;UnitRules &gt;<br/>
   * &lt;Dim &gt;<br/>
   * &lt;minDpi&gt;250 &lt;/minDpi &gt;<br/>
   * &lt;maxDpi&gt;350 &lt;/maxDpi &gt;<br/>
   * &lt;Bounds &gt;<br/>
   *      &lt;minH &gt; 1 &lt;/minH &gt;<br/>
   *      &lt;maxH &gt; 4.75 &lt;/maxH &gt;<br/>
   *      &lt;minW &gt; 1 &lt;/minW &gt;<br/>
   *      &lt;maxW &gt; 6.5 |&lt;/maxW &gt;<br/>
   *      &lt;Rotate &gt;&lt;/Rotate &gt;<br/>
   * &lt;/Bounds &gt;<br/>
   * &lt;/Dim &gt;<br/>
   * &lt;/UnitRules &gt;<br/>
   * </code>
   * @param pSrc
   * @param pCdmParser
   * @param pResult
   * @throws java.lang.Exception
   */
  protected static void computeDimRules(IImgSrc pSrc, CdmParser pCdmParser, ResultSize pResult,boolean pConsidereMetaOrientationTag) throws Exception{
    // Unlike Px, Dim keeps the source pixels and derives a physical width in inches, and from it a
    // dpi. Bounds then change only the dpi, and swap the sides when turned. Pixels are resampled
    // only when the dpi falls outside minDpi..maxDpi.
    int vMinDpi = 0, vMaxDpi = Integer.MAX_VALUE;
    float vWidthInch = -1;
    rules: while((pCdmParser.gotoNextData() & 0x54) != 0){
      if(pCdmParser.currNameEquals("minDpi")){
        // Negative values clamp to 0. These elements use continue rather than break, so minDpi and
        // maxDpi may come before the scale rule.
        vMinDpi = Math.max(0, Integer.parseInt(pCdmParser.getCurrValue().toString()));
        continue;
      }else if(pCdmParser.currNameEquals("maxDpi")){
        vMaxDpi = Math.max(0, Integer.parseInt(pCdmParser.getCurrValue().toString()));
        continue;
      }else if(pCdmParser.currNameEquals("ScSCS")){
        float vSCS = pSrc.getStandardCharSize();
        if(vSCS == -1){
          pCdmParser.gotoEnd();
          continue;
        }else{
          float vFontPt = 10;
          while((pCdmParser.gotoNextData() & 0x54) != 0){
            if(pCdmParser.getCurrStatus()==CdmParser.ST_ATT){
              if(pCdmParser.currNameEquals("fontPt")){
                vFontPt = Float.parseFloat(pCdmParser.getCurrValue().toString());
              }
            }else{
              pCdmParser.gotoEnd();
            }
          }
          // Width times fontPt over SCS is the pixel width at the target character size, which
          // CHAR_INCH_PER_PX turns into inches.
          vWidthInch = (pSrc.getWidth(pConsidereMetaOrientationTag) * vFontPt / vSCS) * CHAR_INCH_PER_PX;
        }
      }else if(pCdmParser.currNameEquals("ScLCS")){
        float vLCS = pSrc.getLimitCharSize();
        if(vLCS == -1){
          pCdmParser.gotoEnd();
          continue;
        }else{
          float vFontPt = 10;
          float vDistToSCS = 0;
          while(pCdmParser.gotoNextData() != CdmParser.ST_ELEM_END){
            if(pCdmParser.getCurrStatus()==CdmParser.ST_ATT){
              if(pCdmParser.currNameEquals("fontPt")){
                vFontPt = Float.parseFloat(pCdmParser.getCurrValue().toString());
              } else if(pCdmParser.currNameEquals("distToSCS")){
                vDistToSCS = Float.parseFloat(pCdmParser.getCurrValue().toString());
              }
            }else{
              pCdmParser.gotoEnd();
            }
          }
          if(vDistToSCS != 0){
            float vSCS = pSrc.getStandardCharSize();
            if(vSCS != -1){
              vLCS = vLCS + ((vSCS - vLCS) * vDistToSCS);
            }
          }
          vWidthInch = (pSrc.getWidth(pConsidereMetaOrientationTag) * vFontPt / vLCS) * CHAR_INCH_PER_PX;
        }
      }else if(pCdmParser.currNameEquals("Sc")){
        float vRatio = 1f;
        float vSrcDpi=-1;
        float vSrcDefDpi=DEFAULT_DPI;
        while(pCdmParser.gotoNextData() != CdmParser.ST_ELEM_END){
          if(pCdmParser.getCurrStatus()==CdmParser.ST_ATT){
            if(pCdmParser.currNameEquals("ratio")){
              vRatio = Float.parseFloat(pCdmParser.getCurrValue().toString());
            }else if(pCdmParser.currNameEquals("srcDpi")){
              vSrcDpi = Float.parseFloat(pCdmParser.getCurrValue().toString());
            }else if(pCdmParser.currNameEquals("srcDefDpi")){
              vSrcDefDpi = Float.parseFloat(pCdmParser.getCurrValue().toString());
            }
          }else{
            pCdmParser.gotoEnd();
          }
        }
        // Dpi falls back from the srcDpi attribute to the source dpi, then to srcDefDpi, which
        // defaults to 72. Example: 720 px with no dpi anywhere and ratio 0.5 give 720 / 72 * 0.5 =
        // 5 inches.
        if(vSrcDpi == -1) {
          //si srcdpi absent, on essaie avec le dpi du src
          vSrcDpi = pSrc.getWidthDpi();
          if(vSrcDpi==-1) {
            //si pas dpi du src, on essaie avec la default dpi donnée ou DEFAULT_DPI
            vSrcDpi = vSrcDefDpi;
          }
        }
        vWidthInch = (pSrc.getWidth(pConsidereMetaOrientationTag) / vSrcDpi)*vRatio;
      }else{
        pCdmParser.rewindBeforeCurrentData();
      }
      break rules;
    }
    // When no scale rule ran, or its measure was unknown, the width in inches is the source width
    // at its own dpi, or at 72.
    if(vWidthInch == -1) {
      //si dpi absent, on essaie avec le dpi du src
      float vSrcDpi = pSrc.getWidthDpi();
      if(vSrcDpi==-1) {
        //si pas dpi du src, on prend DEFAULT_DPI
        vSrcDpi = DEFAULT_DPI;
      }
      vWidthInch = (pSrc.getWidth(pConsidereMetaOrientationTag) / vSrcDpi);
    }
    pResult.fScale = 1;
    pResult.fWidth = pSrc.getWidth(pConsidereMetaOrientationTag);
    pResult.fHeight = pSrc.getHeight(pConsidereMetaOrientationTag);
    
    // Example: 1000 px over 5 inches gives 200 dpi. Pixel size and scale are the unscaled source
    // here.
    pResult.fDpi = pResult.fWidth / vWidthInch;
    
    while((pCdmParser.gotoNextData() & 0x54) != 0){
      if(pCdmParser.currNameEquals("Bounds")){
        DistUnit vUnit = null;
        float vMinH = 0, vMaxH = Float.MAX_VALUE;
        float vMinW = 0, vMaxW = Float.MAX_VALUE;
        boolean vRotate = false;
        float vRotateIfDiff = 0.1f;
        float vRotateIfLessLCS = 0f;
        while(pCdmParser.gotoNextData() != CdmParser.ST_ELEM_END){
          if(pCdmParser.getCurrStatus()==CdmParser.ST_ATT){
            if(pCdmParser.currNameEquals("unit")){
              try{
                vUnit = DistUnit.valueOf(pCdmParser.getCurrValue().toString());
              }catch(IllegalArgumentException e){
                // An unknown unit is logged as a warning and leaves vUnit null, so cm applies
                // below.
                LogMgr.publishException(e, "unit unknown: "+pCdmParser.getCurrValue()+" in "+pCdmParser.getSource(), ILogMsg.LogType.Warning);
              }
            }else if(pCdmParser.currNameEquals("minH")){
              vMinH = Float.parseFloat(pCdmParser.getCurrValue().toString());
            }else if(pCdmParser.currNameEquals("maxH")){
              vMaxH = Float.parseFloat(pCdmParser.getCurrValue().toString());
            }else if(pCdmParser.currNameEquals("minW")){
              vMinW = Float.parseFloat(pCdmParser.getCurrValue().toString());
            }else if(pCdmParser.currNameEquals("maxW")){
              vMaxW = Float.parseFloat(pCdmParser.getCurrValue().toString());
            }
          }else if(pCdmParser.currNameEquals("Rotate")){
            boolean vIfExplicitlyAllowed = false;
            while(pCdmParser.gotoNextData() != CdmParser.ST_ELEM_END){
              if(pCdmParser.getCurrStatus()==CdmParser.ST_ATT){
                if(pCdmParser.currNameEquals("ifDiff")){
                  vRotateIfDiff = Float.parseFloat(pCdmParser.getCurrValue().toString());
                }else if(pCdmParser.currNameEquals("ifLessLCS")){
                  vRotateIfLessLCS = Float.parseFloat(pCdmParser.getCurrValue().toString());
                }else if(pCdmParser.currNameEquals("ifExplicitlyAllowed")){
                  vIfExplicitlyAllowed = Boolean.parseBoolean(pCdmParser.getCurrValue().toString());
                }
              }else{
                pCdmParser.gotoEnd();
              }
            }
            vRotate = !pSrc.isRotateForbidden(vIfExplicitlyAllowed);
          }else{
            pCdmParser.gotoEnd();
          }
        }
        if(vUnit == null){
          vUnit = DistUnit.cm;
        }
        if(vRotate && vRotateIfLessLCS > 0){
          float vLCS = pSrc.getLimitCharSize();
          if(vLCS != -1){
            float vLimitWidthInch = (pSrc.getWidth(pConsidereMetaOrientationTag) * vRotateIfLessLCS / vLCS)* CHAR_INCH_PER_PX;
            // Compares physical widths. The limit is the width at which the limit char size would
            // reach ifLessLCS points; the current width is pixels over dpi. Rotation is dropped
            // when the current width is already at least the limit.
            float vCurrWidthInch = (pResult.fWidth / pResult.fDpi);
            if(vCurrWidthInch >= vLimitWidthInch){
              vRotate = false;
            }
          }
        }
        // Bounds are turned into pixels at the current dpi: maxW 6.5 cm at 200 dpi is 6.5 / 2.54 *
        // 200 ≈ 511.8 px.
        ResultSize vNewSize = getSize(pResult.fWidth, pResult.fHeight, 1,
          vUnit.toInch(vMinW) * pResult.fDpi, vUnit.toInch(vMinH) * pResult.fDpi,
          vUnit.toInch(vMaxW) * pResult.fDpi, vUnit.toInch(vMaxH) * pResult.fDpi,vRotate,vRotateIfDiff);
        // Pixels stay as they are and the dpi absorbs the fit: a scale of 0.5 at 200 dpi gives 400
        // dpi, so 1000 px cover 2.5 inches instead of 5.
        if(vNewSize.fScale!=1) pResult.fDpi = pResult.fDpi / vNewSize.fScale;
        if(vNewSize.isWithRotate()){
          pResult.setWithRotate(true);
          // getSize's width and height are not copied back, so the swap is done here to match the
          // turned image.
          float vW=pResult.getWidth();
          pResult.setWidth(pResult.getHeight());
          pResult.setHeight(vW);
        }
      }else{
        if(pCdmParser.getCurrStatus()==CdmParser.ST_ELEM_START) pCdmParser.gotoEnd();
      }
    }
    
    // Clamps the dpi by resampling, with the scale replacing 1: 150 dpi with minDpi 250 gives a
    // scale of about 1.667, so 1000 px become about 1667 px at 250 dpi. The max test runs last, so
    // it sets the final dpi when minDpi exceeds maxDpi.
    if(pResult.fDpi < vMinDpi) {
      pResult.fScale = vMinDpi / pResult.fDpi;
      pResult.fWidth *= pResult.fScale;
      pResult.fHeight *= pResult.fScale;
      pResult.fDpi = vMinDpi;
    }
    if(pResult.fDpi > vMaxDpi) {
      pResult.fScale = vMaxDpi / pResult.fDpi;
      pResult.fWidth *= pResult.fScale;
      pResult.fHeight *= pResult.fScale;
      pResult.fDpi = vMaxDpi;
    }
    
  }
  
  
  

  /**
   * Writes text built from the pattern attribute of a Str element. pResult is either a File, which
   * is opened, written and closed, or is cast to Appendable. The encod attribute, default UTF-8,
   * affects only patterns that come after it. Empty rules throw; a first child that is not an
   * element start writes nothing.
   */
  public static void getPropsFromRules(IImgSrc pSrc, ResultSize pNewSize, String pOutputRules, Object pResult) throws Exception{
    CdmParser vCdmParser = CdmParser.getPooledParser();
    try{
      if(pOutputRules == null || pOutputRules.length() == 0) throw new ScException("OutRules not specified.");
      vCdmParser.setSource(pOutputRules);
      if(vCdmParser.gotoFirstChildData() != CdmParser.ST_ELEM_START) return;
      if(vCdmParser.currNameEquals("Str")){
        String vEncod = "UTF-8";
        while((vCdmParser.gotoNextData() & 0x54) != 0){
          if(vCdmParser.getCurrStatus()==CdmParser.ST_ATT){
            if(vCdmParser.currNameEquals("pattern")){
              Appendable vOut;
              if(pResult instanceof File) {
                File vResFile=(File)pResult;
                // UTF-8 uses the dedicated writer. Other encodings go through OutputStreamWriter,
                // which throws UnsupportedEncodingException for an unknown charset name.
                vOut=(vEncod.equals("UTF-8"))?new Utf8BufferedWriter(new FileOutputStream(vResFile)):new OutputStreamWriter(new FileOutputStream(vResFile),vEncod);
              } else {
                vOut=(Appendable)pResult;
              }
              try {
                char vC, vC1, vC2, vC3;
                CharSequence  vPattern = vCdmParser.getCurrValue();
                int i = 0, l = vPattern.length();
                for(; i < l; i++){
                  vC = vPattern.charAt(i);
                  // "!!" writes a single "!". Any other "!" starts a three-letter variable, so a
                  // "!" too close to the end of the pattern makes charAt throw.
                  if(vC == '!'){
                    vC1 = vPattern.charAt(i+1);
                    if(vC1 == '!'){
                      vOut.append(vC);
                      i++;
                    } else {
                      vC2 = vPattern.charAt(i+2);
                      vC3 = vPattern.charAt(i+3);
                      if(vC1== 'w' || vC1 == 'h'){
                        float vVal = (vC1 == 'w')?pNewSize.getWidth():pNewSize.getHeight();
                        // For a unit other than px, pixels over dpi (72 if unknown) give inches,
                        // then the unit: width 300 at 150 dpi with "!wcm" writes about 5.08.
                        // getDistUnit returns null for unlisted codes.
                        if(vC2 != 'p' || vC3 != 'x') {
                          float vDpi=pNewSize.getDpi();
                          if(vDpi == -1) vDpi=DEFAULT_DPI;
                          vVal = getDistUnit(vC2, vC3).fromInch(vVal/vDpi);
                        }
                        vOut.append(Float.toString(vVal));
                        i=i+3;
                      } else if(vC1 == 'd' && vC2 == 'p' && vC3 == 'i'){
                        float vDpi=pNewSize.getDpi();
                        // The dpi is truncated to an integer; nothing is written when it is
                        // unknown.
                        if(vDpi != -1) vOut.append(Integer.toString((int)vDpi));
                        i=i+3;
                      } else if(vC1 == 's' && vC2 == 'c' && vC3 == 's'){
                        float vScs = pSrc.getStandardCharSize();
                        if(vScs != -1) vOut.append(Float.toString(vScs));
                        i=i+3;
                      } else if(vC1 == 'l' && vC2 == 'c' && vC3 == 's'){
                        float vLcs = pSrc.getLimitCharSize();
                        if(vLcs != -1) vOut.append(Float.toString(vLcs));
                        i=i+3;
                      } else if(vC1 == 'r' && vC2 == 'o' && vC3 == 't'){
                        try{
                          // i sits on "!", so i + 5 is just past "rot(". When turned, the text up
                          // to the comma is written and the rest skipped to ")"; otherwise the
                          // text between comma and ")" is written. So "!rot(90,0)" gives "90" or
                          // "0". i ends on ")", which the for loop steps over.
                          int j = i + 5;
                          if(pNewSize.isWithRotate()){
                            while(j < l){
                              char vNewC = vPattern.charAt(j);
                              if(vNewC == ','){
                                break;
                              }else{
                                vOut.append(vNewC);
                                j++;
                              }
                            }
                            while(vPattern.charAt(j) != ')'){
                              j++;
                            }
                          }else{
                            while(vPattern.charAt(j) != ','){
                              j++;
                            }
                            j++;
                            while(j < l){
                              char vNewC = vPattern.charAt(j);
                              if(vNewC == ')'){
                                break;
                              }else{
                                vOut.append(vNewC);
                                j++;
                              }
                            }
                          }
                          i=j;
                        }catch(Exception e){
                          // Index errors from a missing comma or parenthesis end up here.
                          throw LogMgr.newException("Variable de type !rot(true,false) mal formée dans le pattern : "+vPattern);
                        }
                      }else{
                        // Any other three-letter name is an error.
                        throw LogMgr.newException("Variable inconue !"+vC1+vC2+vC3+" dans le pattern : "+vPattern);
                      }
                    }
                  }else{
                    vOut.append(vC);
                  }
                }
              }finally{
                // Only a writer this method opened is closed; a caller's Appendable stays open.
                if(pResult instanceof File) {
                  ((Writer)vOut).close();
                }
              }
            }else if(vCdmParser.currNameEquals("encod")){
              vEncod = vCdmParser.getCurrValue().toString();
            }
          }else{
            vCdmParser.gotoEnd();
          }
        }
      }
    }finally{
      CdmParser.freePooledParser(vCdmParser);
    }
  }
  
  /**
   * Maps the two letters after !w or !h to in, mm, pt, pc or cm; any other pair gives null.
   */
  protected static DistUnit getDistUnit(char pC1, char pC2){
    switch(pC1){
      case 'i': return (pC2 == 'n')?DistUnit.in:null;
      case 'm': return (pC2 == 'm')?DistUnit.mm:null;
      case 'p': return (pC2 == 't')?DistUnit.pt:(pC2 == 'c')?DistUnit.pc:null;
      case 'c': return (pC2 == 'm')?DistUnit.cm:null;
    }
    return null;
  }
  
  /**
   * Both compute the full fit without rotation and keep one side of it.
   */
  public static float getWidth(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight){
    return getSize(pOriginalWidth, pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight).getWidth();
  }

  public static float getHeight(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight){
    return getSize(pOriginalWidth, pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight).getHeight();
  }
  
  public static ResultSize getSize(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight,boolean pRotateAllowed){
    return  getSize( pOriginalWidth, pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight, pRotateAllowed,0.1f);
  }
  /**
   * Keeps the aspect ratio throughout: optional quarter turn, then scale, then min bounds enlarge,
   * then max bounds shrink, so a max wins over a conflicting min. The returned scale is the final
   * width over the original side that now lies horizontally.
   */
  public static ResultSize getSize(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight,boolean pRotateAllowed,float pRotateIfDiffMoreThan){
    float vWidth = pOriginalWidth;
    float vHeight = pOriginalHeight;
    float vOriginalWidth = pOriginalWidth;
    float vOriginalHeight = pOriginalHeight;
    // Rotation is judged on the unturned size. When chosen, both the working sides and the
    // original sides swap, so the returned scale stays a plain ratio.
    boolean vWithRotate= pRotateAllowed && isRotatePrefered(vOriginalWidth, vOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight,pRotateIfDiffMoreThan);
    if(vWithRotate) {
      float vTmpWidth = vWidth;
      vWidth = vHeight;
      vHeight = vTmpWidth;
      vTmpWidth = vOriginalWidth;
      vOriginalWidth = vOriginalHeight;
      vOriginalHeight = vTmpWidth;
    }
    // A scale of 0 or below is ignored, just like 1.
    if(pScale != 1 && pScale >0) {
      vHeight *= pScale;
      vWidth *= pScale;
    }
    //appliquer tous les min dim
    if(vWidth < pMinWidth) {
      vHeight = (vHeight / vWidth * pMinWidth);
      vWidth = pMinWidth;
    }
    if(vHeight < pMinHeight) {
      vWidth = (vWidth / vHeight * pMinHeight);
      vHeight = pMinHeight;
    }
    //appliquer les max dim
    if(pMaxWidth > 0 && vWidth > pMaxWidth) {
      vHeight = (vHeight / vWidth * pMaxWidth);
      vWidth = pMaxWidth;
    }
    if(pMaxHeight > 0 && vHeight > pMaxHeight) {
      vWidth = (vWidth / vHeight * pMaxHeight);
      vHeight = pMaxHeight;
    }
    // fDpi stays -1 in this result.
    return new ResultSize(vWidth, vHeight,vWidth/vOriginalWidth,vWithRotate);
  }
  
  
  public static ResultSize getSize(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight){
   return getSize( pOriginalWidth,pOriginalHeight, pScale, pMinWidth, pMinHeight, pMaxWidth, pMaxHeight,false);
  }
  
  /**
   * indique si on gagne à faire une rotation de l'image.
   * seulement si son orientation implique une contrainte max du dimensionnement
   *
   * @param pOriginalWidth
   * @param pOriginalHeight
   * @param pScale
   * @param pMinWidth
   * @param pMinHeight
   * @param pMaxWidth
   * @param pMaxHeight
   * @param pRotateIfDiffMoreThan
   * @return true si jamais une orientation différente de 0 apporte un dimensionnement plus avantageux (i.e. plus grand)
   */
  public static boolean isRotatePrefered(float pOriginalWidth, float pOriginalHeight, float pScale, float pMinWidth, float pMinHeight, float pMaxWidth, float pMaxHeight,float pRotateIfDiffMoreThan){
    // Applies only when the image and the box differ in orientation, one taller than wide and the
    // other wider than tall; a square image or box makes the product 0 and ends the test.
    if((((pOriginalHeight/pOriginalWidth)-1)*((pMaxHeight/pMaxWidth)-1) < 0)){
      float vWidth = pOriginalWidth;
      float vHeight = pOriginalHeight;
      if(pScale != 1 && pScale >0) {
        vHeight *= pScale;
        vWidth *= pScale;
      }
      // It also applies only when a max clips the scaled image.
      if(vWidth > pMaxWidth || vHeight > pMaxHeight){
        // Compares the upright fit factor, raised by the margin, with the turned factor capped at
        // 1, since upscaling brings no gain. Example: 2000x1000 in a 500x800 box fits at 0.25
        // upright, 0.275 with 10%, against min(0.5, 0.4, 1) = 0.4 turned, so rotation wins.
        if(Math.min((pMaxWidth/vWidth), (pMaxHeight/vHeight))*(1+pRotateIfDiffMoreThan) < Math.min(Math.min((pMaxWidth/vHeight), (pMaxHeight/vWidth)), 1)){
          return true;
        }  
      }
    }
    return false;
  }

  // ====================================================== METHODES STATIQUES DE CONVERSION ======================================================
  
  /**
   * Converti une dimension de pixel en centimètres
   * @param pSize la taille a convertir
   * @param pDpi la resolution de l'image
   * @return La taille de sortie en centimètre
   */
  public static float pxToCm(float pSize, int pDpi){
    // Example: 300 px at 150 dpi gives 5.08 cm. The arithmetic runs in double before narrowing to
    // float.
    return (float)(pSize * 2.54 / pDpi);
  }
  
  /**
   * Converti une dimension de centimètre en pixel 
   * @param pSize la taille a convertir
   * @param pDpi la resolution de l'image ciblée
   * @return La taille de sortie en pixels
   */
  public static float cmToPx(float pSize, int pDpi){
    // Inverse of pxToCm: 5.08 cm at 150 dpi gives 300 px.
    return (float)((pSize / 2.54) * pDpi);
  }
}
