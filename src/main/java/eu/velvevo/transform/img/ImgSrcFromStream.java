package eu.velvevo.transform.img;

import eu.velvevo.commons.stream.StreamUtils;
import eu.velvevo.commons.stream.bytes.FullBufferedInputStream;
import eu.velvevo.commons.stream.bytes.OutputStreamCounter;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.imaging.ImageFormat;
import org.apache.commons.imaging.ImageFormats;
import org.apache.commons.imaging.ImageInfo;
import org.apache.commons.imaging.Imaging;
import org.apache.commons.imaging.common.ImageMetadata;
import org.apache.commons.imaging.formats.jpeg.JpegImageMetadata;
import org.apache.commons.imaging.formats.tiff.TiffField;
import org.apache.commons.imaging.formats.tiff.constants.TiffTagConstants;

/**
 * Implémentation de {@link IImgSrc} à partir d'un flux d'entrée.
 * <p>
 * Le {@link ImageFormat} est déterminé par l'appel à {@link Imaging#getImageInfo(InputStream, String)}. Le poids est celui du fichier s'il est connu,
 * sinon il est déterminé par le comptage des octets du flux d'entrée.
 * <p>
 * Comme cette classe est susceptible de devoir calculer {@link #getWidthDpi()}, {@link #getWeight()}, {@link #getFormat()} qui
 * nécessite de relire plusieurs fois le flux d'entrée, cette classe enveloppe alors le flux de base par un {@link FullBufferedInputStream}.
 * 
 */
public class ImgSrcFromStream extends ImgSrcBase {

	/**
	 * Le flux d'entrée totalement bufferisé.
	 * 
	 * @see #xSearchProps()
	 * @see #getInputStream()
	 * @see #close()
	 */
	protected FullBufferedInputStream fBufferedInput = null;

	public ImgSrcFromStream() {
	}

	/**
	 * @param pFile : le fichier souvent déterminé lors de la résolution de la source. Permet ensuite à l'utilisateur de déterminer le poids de la source
	 *          sans avoir à parcourir tout le flux.
	 * @param pWeight : si on connait déjà le poids de la source, on peut indiquer le résultat (pour éviter les parcours de {@link #getWeight()}).
	 */
	public ImgSrcFromStream(File pFile, InputStream pInput, int pWeight) {
		// A weight of -1 means unknown; getWeight then takes it from the file or counts the bytes
		// of the stream.
		fInput = pInput;
		fFile = pFile;
		fWeight = pWeight;
	}

	/**
	 * @param pFile : le fichier souvent déterminé lors de la résolution de la source. Permet ensuite à l'utilisateur de déterminer le poids de la source
	 *          sans avoir à parcourir tout le flux.
	 * @param pWeight : si on connait déjà le poids de la source, on peut indiquer le résultat ici pour éviter les parcours de {@link #getWeight()})
	 * @param pRotateForbidden : une source qui est interdite de rotation car elle semble avoir déjà été interprétée lors de sa création (comme les
	 *          {@link ImageMetadata} Exif.
	 */
	public ImgSrcFromStream(File pFile, InputStream pInput, int pWeight, float pStandardCharSize, float pLimitCharSize, boolean pRotateForbidden) {
		fFile = pFile;
		fInput = pInput;
		fWeight = pWeight;
		fStandardCharSize = pStandardCharSize;
		fLimitCharSize = pLimitCharSize;
		fRotateForbidden = pRotateForbidden;
	}

	@Override
	public float getHeight(boolean pConsidereMetaOrientationTag) throws Exception {
		// -1 means not yet read. The first request parses the image once and fills all dimension
		// and DPI fields together.
		if (fHeight == -1) {
			xSearchProps();
		}
		return super.getHeight(pConsidereMetaOrientationTag);
	}

	@Override
	public int getHeightDpi() throws Exception {
		if (fHeightDpi == -1) {
			xSearchProps();
		}
		return fHeightDpi;
	}

	/**
	 * Retourne le flux d'entrée bufferisé s'il existe, sinon le flux d'entrée original.
	 * <p>
	 * Il est de la responsabilité de l'appelant de refermer ces flux.
	 * 
	 * @return le flux d'entrée bufferisé, rembobiné, qui lit et garde la suite du flux encapsulé {@link #xGetOriginalInputStream()}, ou le flux
	 *         original. L'appelant doit fermer le flux. Le flux bufferisé sera par ailleurs libéré par {@link #close()}.
	 */
	@Override
	public final InputStream getInputStream() throws Exception {
		if (fBufferedInput != null) {
			// The buffer holds what has been read so far and keeps the rest as the caller reads it
			// from the original stream, so the caller gets the whole content from the start and
			// getWeight or a later caller still find it all.
			fBufferedInput.rewind();
			return fBufferedInput;
		}
		// No property has been requested yet, so nothing was buffered, and the original stream is
		// handed over unread.
		return xGetOriginalInputStream();
	}

	/**
	 * Ferme la source et libère le flux bufferisé.
	 */
	@Override
	public void close() {
		super.close();
		if (fBufferedInput != null) {
			fBufferedInput.destroy();
		}
	}

	/**
	 * Si {@link #fFile} est défini, on retourne son poids. Sinon, on compte les octets du flux d'entrée.
	 * 
	 * @return la taille en octets de la source.
	 * @throws Exception
	 */
	@Override
	public long getWeight() throws Exception {
		if (fWeight == -1) {
			if (fFile != null) {
				// The file length avoids reading the stream.
				fWeight = fFile.length();
			} else {
				// This makes sure the buffer exists. The whole stream is then read through it from
				// byte 0 to count the bytes and rewound, so later readers start at byte 0.
				xSearchProps();
				OutputStreamCounter vCounter = new OutputStreamCounter();
				fBufferedInput.rewind();
				try {
					StreamUtils.write(fBufferedInput, vCounter);
				} finally {
					fBufferedInput.rewind();
				}
				fWeight = vCounter.getLength();
			}
		}
		return fWeight;
	}

	@Override
	public float getWidth(boolean pConsidereMetaOrientationTag) throws Exception {
		if (fWidth == -1) {
			xSearchProps();
		}
		return super.getWidth(pConsidereMetaOrientationTag);
	}

	@Override
	public int getWidthDpi() throws Exception {
		if (fWidthDpi == -1) {
			xSearchProps();
		}
		return fWidthDpi;
	}

	@Override
	public ImageFormat getFormat() throws Exception {
		// xSearchProps does nothing once the buffer exists, so a format still UNKNOWN after the
		// first search is returned as is.
		if (fFormat == ImageFormats.UNKNOWN) {
			xSearchProps();
		}
		return fFormat;
	}

	/**
	 * Recherche des propriétés de l'image au sein du flux encapsulé {@link #xGetOriginalInputStream()}.
	 * 
	 * @throws Exception
	 */
	protected void xSearchProps() throws Exception {
		if (fBufferedInput == null) {
			// The buffer is assigned before parsing. If getImageInfo throws, later calls skip the
			// search, and the fields keep their -1 or UNKNOWN values.
			fBufferedInput = new FullBufferedInputStream(xGetOriginalInputStream());
			try {
				ImageInfo vImgInfo = Imaging.getImageInfo(fBufferedInput, null);
				fFormat = vImgInfo.getFormat();
				fWidth = vImgInfo.getWidth();
				fHeight = vImgInfo.getHeight();
				fWidthDpi = vImgInfo.getPhysicalWidthDpi();
				fHeightDpi = vImgInfo.getPhysicalHeightDpi();
				// getImageInfo has consumed part of the stream, so the metadata must be read from
				// the first byte again.
				fBufferedInput.rewind();

				// récup orientation image
				try {
					// Orientation is optional. Any failure here leaves fOrientation unchanged and
					// does not fail the property search.
					ImageMetadata vMetadata = Imaging.getMetadata(fBufferedInput, null);
					if (vMetadata instanceof JpegImageMetadata) {
						JpegImageMetadata vJpegMetadata = (JpegImageMetadata) vMetadata;
						TiffField vField = vJpegMetadata.findExifValueWithExactMatch(TiffTagConstants.TIFF_TAG_ORIENTATION);
						if (vField != null) {
							fOrientation = vField.getIntValue();
						}
					}
				} catch (Exception e) {
					// Pas grave..
				}

			} finally {
				// This also rewinds when parsing throws, so getInputStream and getWeight always
				// start from the beginning.
				fBufferedInput.rewind();
			}
		}
	}

	/**
	 * Retourne le flux d'entrée original.
	 */
	protected InputStream xGetOriginalInputStream() throws Exception {
		return super.getInputStream();
	}
}
