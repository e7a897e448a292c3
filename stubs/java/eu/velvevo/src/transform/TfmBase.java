/* Stand-in for the host framework's base class of transforms (eu.velvevo.src.transform). */
package eu.velvevo.src.transform;

/** Base of the transforms: each subclass gives the members of {@link ITransform}. */
public abstract class TfmBase implements ITransform {
}
