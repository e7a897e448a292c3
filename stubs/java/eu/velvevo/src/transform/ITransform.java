/* Stand-in for the host framework's transform plug-in contract (eu.velvevo.src.transform). */
package eu.velvevo.src.transform;

/** A transform plugged into the host: the host checks the classes of its source and result, then calls transform. */
public interface ITransform {

  void transform(Object pSrc, Object pRes, TfmParams pParams) throws Exception;

  String getMimeType(TfmParams pParams) throws Exception;

  String getFileExtension(TfmParams pParams) throws Exception;

  boolean isSrcAllowed(Class pClassSrc, TfmParams pParams);

  boolean isResAllowed(Class pClassRes, TfmParams pParams);
}
