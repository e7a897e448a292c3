/* Stand-in for the host framework's JSON writer (eu.velvevo.commons.syntax.json). */
package eu.velvevo.commons.syntax.json;

import java.io.IOException;

public interface IJsonSerializer {
  void startObject() throws IOException;

  void endObject() throws IOException;

  void startArray() throws IOException;

  void endArray() throws IOException;

  void key(String pKey) throws IOException;

  void valString(String pValue) throws IOException;

  void valNumber(long pValue) throws IOException;

  void valNumber(float pValue) throws IOException;
}
