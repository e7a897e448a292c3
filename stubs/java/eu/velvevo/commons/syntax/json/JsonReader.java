/* Stand-in for the host framework's JSON reader (eu.velvevo.commons.syntax.json): hands on to Jackson. */
package eu.velvevo.commons.syntax.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonReader {
  protected final JsonStandardHandler fHandler;

  public JsonReader(JsonStandardHandler pHandler) {
    fHandler = pHandler;
  }

  /** Parses the value into the handler; malformed JSON throws IllegalArgumentException. */
  public void parseValue(String pJson) {
    try {
      fHandler.fRoot = new ObjectMapper().readValue(pJson, Object.class);
    } catch (JsonProcessingException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
