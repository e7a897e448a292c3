/* Stand-in for the host framework's exception of a transform that may succeed when tried again. */
package eu.velvevo.src.transform;

public class TransformVolatileException extends Exception {
}
