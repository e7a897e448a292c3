/*
 * Keeps an image's properties in plain fields that stay at -1 or UNKNOWN until set, and serves
 * them through IImgSrc. The static createImgSrc wraps a File, an InputStream or a source node in
 * an ImgSrcFromStream. The width and height getters swap their values when the Exif orientation is
 * a quarter turn. getInputStream returns the given stream or opens one on the file, and close()
 * closes only a stream opened on the file.
 */
package eu.velvevo.transform.img;

import com.scenari.src.ISrcContent;
import com.scenari.src.ISrcNode;
import com.scenari.src.feature.alternateurl.SrcFeatureAlternateUrl;
import com.scenari.src.feature.paths.SrcFeaturePaths;

import eu.velvevo.commons.util.lang.ScException;
import eu.velvevo.src.transform.TfmParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.imaging.ImageFormat;
import org.apache.commons.imaging.ImageFormats;

/**
 * Implémentation de base de {@link IImgSrc} : les propriétés sont celles qui ont été données.
 */
public class ImgSrcBase implements IImgSrc {

  protected InputStream fInput = null;
  protected File fFile = null;
  /** Flux ouvert ici sur {@link #fFile}, refermé par {@link #close()}. */
  protected InputStream fFileInput = null;
  /**
   * The size in bytes, -1 while unknown.
   */
  protected long fWeight = -1;
  protected float fWidth = -1;
  protected float fHeight = -1;
  protected int fWidthDpi = -1;
  protected int fHeightDpi = -1;
  protected ImageFormat fFormat = ImageFormats.UNKNOWN;
  /** Orientation Exif, 1 tant qu'elle n'est pas lue. */
  protected int fOrientation = 1;
  protected float fStandardCharSize = -1;
  protected float fLimitCharSize = -1;
  /** null si la source n'a rien dit de la rotation. */
  protected Boolean fRotateForbidden = null;

  /**
   * Crée la source d'un File, d'un InputStream ou d'un ISrcNode (le fichier derrière le noeud s'il
   * en a un, sinon son flux).
   */
  public static IImgSrc createImgSrc(Object pSrc) throws Exception {
    if (pSrc instanceof File vFile)
      return new ImgSrcFromStream(vFile, null, -1);
    if (pSrc instanceof InputStream vInput)
      return new ImgSrcFromStream(null, vInput, -1);
    if (pSrc instanceof ISrcNode vNode) {
      // A folder node is resolved to the content named by its content name inside it; any other
      // node is used as it stands.
      ISrcContent vContent = vNode.getContentStatus() == ISrcContent.STATUS_FOLDER ? SrcFeaturePaths.findContentByPath(vNode, vNode.getContentName(), false) : vNode;
      String vPath = SrcFeatureAlternateUrl.getFilePath(vContent);
      // When the content has a file path, the source is built on the file; otherwise a stream is
      // opened on the content here.
      if (vPath != null)
        return new ImgSrcFromStream(new File(vPath), null, -1);
      return new ImgSrcFromStream(null, vContent.newInputStream(false), -1);
    }
    // Any other source type is rejected with an ScException naming the object.
    throw new ScException("Unsupported image source: " + pSrc);
  }

  public static boolean isSrcAllowed(Class pClassSrc, TfmParams pParams) {
    // Only the class of the source is checked, and pParams is not read; the three accepted types
    // are the ones createImgSrc handles.
    return ISrcNode.class.isAssignableFrom(pClassSrc) || File.class.isAssignableFrom(pClassSrc) || InputStream.class.isAssignableFrom(pClassSrc);
  }

  protected boolean xIsTurnedByQuarter(boolean pConsidereMetaOrientationTag) {
    // Exif orientations 5 to 8 include a 90 degree turn. For example, orientation 6 on a 4000x3000
    // image reports width 3000 and height 4000 when the tag is considered.
    return pConsidereMetaOrientationTag && fOrientation >= 5 && fOrientation <= 8;
  }

  @Override
  public float getWidth(boolean pConsidereMetaOrientationTag) throws Exception {
    return xIsTurnedByQuarter(pConsidereMetaOrientationTag) ? fHeight : fWidth;
  }

  @Override
  public float getHeight(boolean pConsidereMetaOrientationTag) throws Exception {
    return xIsTurnedByQuarter(pConsidereMetaOrientationTag) ? fWidth : fHeight;
  }

  @Override
  public int getWidthDpi() throws Exception {
    return fWidthDpi;
  }

  @Override
  public int getHeightDpi() throws Exception {
    return fHeightDpi;
  }

  @Override
  public void setWidth(float pWidth) {
    fWidth = pWidth;
  }

  @Override
  public void setHeight(float pHeight) {
    fHeight = pHeight;
  }

  @Override
  public void setWidthDpi(int pDpi) {
    fWidthDpi = pDpi;
  }

  @Override
  public void setHeightDpi(int pDpi) {
    fHeightDpi = pDpi;
  }

  @Override
  public float getStandardCharSize() {
    return fStandardCharSize;
  }

  @Override
  public float getLimitCharSize() {
    return fLimitCharSize;
  }

  @Override
  public boolean isRotateForbidden(boolean pIfExplicitlyAllowed) {
    // The field has three states. With pIfExplicitlyAllowed, rotation is forbidden unless the
    // source explicitly set false, so null gives true. Without it, only an explicit true forbids,
    // so null gives false.
    return pIfExplicitlyAllowed ? !Boolean.FALSE.equals(fRotateForbidden) : Boolean.TRUE.equals(fRotateForbidden);
  }

  /** Le flux donné, sinon un flux ouvert sur le fichier. */
  @Override
  public InputStream getInputStream() throws Exception {
    // A given stream is returned as it stands and is not tracked, so close() leaves it to the
    // caller.
    if (fInput != null)
      return fInput;
    // Without a given stream, fFile must be set, since the FileInputStream is opened on it here.
    fFileInput = new FileInputStream(fFile);
    return fFileInput;
  }

  @Override
  public File getFile() {
    return fFile;
  }

  @Override
  public long getWeight() throws Exception {
    return fWeight;
  }

  @Override
  public ImageFormat getFormat() throws Exception {
    return fFormat;
  }

  @Override
  public void close() {
    // After closing, the field is reset to null, so a second close() does nothing.
    if (fFileInput != null) {
      try {
        fFileInput.close();
      } catch (IOException e) {
        // Rien à faire
      }
      fFileInput = null;
    }
  }
}
