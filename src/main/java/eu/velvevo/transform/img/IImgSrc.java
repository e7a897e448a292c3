package eu.velvevo.transform.img;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.imaging.ImageFormat;

/**
 * Source d'une image : ses dimensions, résolutions et tailles de caractères (-1 si inconnues), son
 * flux, son fichier éventuel et son poids.
 */
public interface IImgSrc {

  /**
   * @param pConsidereMetaOrientationTag : si true, largeur et hauteur sont échangées quand
   *          l'orientation Exif tourne l'image d'un quart de tour.
   */
  float getWidth(boolean pConsidereMetaOrientationTag) throws Exception;

  /**
   * Swapped with the width under the same quarter-turn rule as getWidth.
   */
  float getHeight(boolean pConsidereMetaOrientationTag) throws Exception;

  /**
   * -1 when unknown, as for getHeightDpi.
   */
  int getWidthDpi() throws Exception;

  int getHeightDpi() throws Exception;

  /**
   * Sets the stored width. In ImgSrcBase the orientation swap is applied only when reading.
   */
  void setWidth(float pWidth);

  void setHeight(float pHeight);

  void setWidthDpi(int pDpi);

  void setHeightDpi(int pDpi);

  float getStandardCharSize();

  float getLimitCharSize();

  /**
   * @param pIfExplicitlyAllowed : si true, la rotation n'est permise que si la source l'a
   *          explicitement autorisée.
   */
  boolean isRotateForbidden(boolean pIfExplicitlyAllowed);

  /** Le flux d'origine de l'image ; l'appelant le referme. */
  InputStream getInputStream() throws Exception;

  File getFile();

  long getWeight() throws Exception;

  ImageFormat getFormat() throws Exception;

  /**
   * Releases what the source opened itself. In ImgSrcBase that is the stream opened on its file.
   */
  void close();
}
