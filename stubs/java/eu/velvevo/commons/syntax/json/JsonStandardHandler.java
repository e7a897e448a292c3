/* Stand-in for the host framework's JSON handler (eu.velvevo.commons.syntax.json): keeps the parsed value. */
package eu.velvevo.commons.syntax.json;

public class JsonStandardHandler {
  protected Object fRoot;

  /** The parsed value as Maps, Lists, Strings, numbers and booleans. */
  public Object getRoot() {
    return fRoot;
  }
}
