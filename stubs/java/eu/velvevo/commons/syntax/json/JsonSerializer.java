/* Stand-in for the host framework's JSON writer (eu.velvevo.commons.syntax.json): hands on to Jackson. */
package eu.velvevo.commons.syntax.json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.Writer;

/** Writes to the Writer, flushed once the root value is complete. */
public class JsonSerializer implements IJsonSerializer {
  protected final JsonGenerator fGen;

  public JsonSerializer(Writer pWriter) throws IOException {
    fGen = new JsonFactory().createGenerator(pWriter).disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
  }

  protected void xFlushAtRoot() throws IOException {
    if (fGen.getOutputContext().inRoot())
      fGen.flush();
  }

  @Override
  public void startObject() throws IOException {
    fGen.writeStartObject();
  }

  @Override
  public void endObject() throws IOException {
    fGen.writeEndObject();
    xFlushAtRoot();
  }

  @Override
  public void startArray() throws IOException {
    fGen.writeStartArray();
  }

  @Override
  public void endArray() throws IOException {
    fGen.writeEndArray();
    xFlushAtRoot();
  }

  @Override
  public void key(String pKey) throws IOException {
    fGen.writeFieldName(pKey);
  }

  @Override
  public void valString(String pValue) throws IOException {
    fGen.writeString(pValue);
    xFlushAtRoot();
  }

  @Override
  public void valNumber(long pValue) throws IOException {
    fGen.writeNumber(pValue);
    xFlushAtRoot();
  }

  @Override
  public void valNumber(float pValue) throws IOException {
    fGen.writeNumber(pValue);
    xFlushAtRoot();
  }
}
