/* Stand-in for the host framework's exception of a source whose content can't be transformed. */
package eu.velvevo.src.transform;

public class TransformContentException extends Exception {
}
