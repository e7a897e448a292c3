/*
 * Checks NativeCodeParser on several points. It covers token styles for several built-in modes,
 * the line limit, and JSON options merged into a mode. It also covers pooling of script engines
 * for a custom mode file and the reporting of script errors. tokens turns each token into
 * "style:text", and styled drops unstyled tokens so the expected lists stay short.
 */
package eu.velvevo.transform.codeparser.jre;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptEngine;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeCodeParserTest {
  static final NativeCodeParser sParser = new NativeCodeParser();

  /** The tokens as "style:text", line breaks as "\n". */
  static List<String> tokens(NativeCodeParser pParser, String pSrc, String pMime, String pJson, URI pMode, long pMaxLines) throws Exception {
    List<String> vTokens = new ArrayList<>();
    // A line break becomes "\n" only when its style is null; a styled break becomes "?" and would
    // make the assertion fail.
    pParser.parseCode(pSrc, (pText, pStyle) -> vTokens.add(pText.equals("\n") ? (pStyle == null ? "\n" : "?") : pStyle + ":" + pText), pMime, pJson, pMode, pMaxLines);
    return vTokens;
  }

  static List<String> styled(String pSrc, String pMime) throws Exception {
    List<String> vTokens = tokens(sParser, pSrc, pMime, null, null, 0);
    // Removes unstyled tokens such as the spaces between words.
    vTokens.removeIf(t -> t.startsWith("null:"));
    return vTokens;
  }

  @Test
  void tokenizesLanguages() throws Exception {
    assertEquals(List.of("keyword:var", "def:x", "operator:=", "string:\"a\"", "comment:// c", "\n", "keyword:function", "def:f"),
        styled("var x = \"a\"; // c\nfunction f", "text/javascript"));
    assertEquals(List.of("tag bracket:<", "tag:p", "attribute:class", "string:\"x\"", "tag bracket:>", "\n", "tag bracket:<", "tag:script",
        "tag bracket:>", "keyword:var", "def:a", "tag bracket:</", "tag:script", "tag bracket:>"), styled("<p class=\"x\">\n<script>var a;</script>", "text/html"));
    assertEquals(List.of("keyword:def", "def:f", "\n", "keyword:return", "string:'x'"), styled("def f():\n    return 'x'", "text/x-python"));
    assertEquals(List.of("keyword:SELECT", "operator:*", "keyword:FROM", "string:'b'"), styled("SELECT * FROM 'b'", "text/x-sql"));
    assertEquals(List.of("atom:a", "meta:: ", "number:1"), styled("a: 1", "text/x-yaml"));
    assertEquals(List.of("keyword:FROM", "\n", "keyword:RUN"), styled("FROM debian\nRUN make", "text/x-dockerfile"));
  }

  @Test
  void maxLinesAndJsonOptions() throws Exception {
    // Three lines give 5 styled entries: three keywords and two line breaks.
    assertEquals(5, styled("var\nlet\nconst", "text/javascript").size());
    // With maxLines 2, only the first two lines are tokenized, so "const" never appears.
    assertEquals(List.of("keyword:var", "\n", "keyword:let"), tokens(sParser, "var\nlet\nconst", "text/javascript", null, null, 2));
    // Parsed through tokens without filtering, a lone "a" comes back with the style "variable".
    assertEquals("variable:a", tokens(sParser, "a", "text/javascript", null, null, 0).get(0));
    // The option {"json": true} changes the quoted key's style to "string property", which shows
    // the options reach the mode.
    assertEquals("string property:\"a\"", tokens(sParser, "{\"a\": 1}", "text/javascript", "{\"json\": true}", null, 0).get(1));
  }

  @Test
  void customModeIsPooledAndErrorsComeBack(@TempDir Path pDir) throws Exception {
    URI vMode = Files.writeString(pDir.resolve("upper.js"), "CodeMirror.defineMode('upper', function() { return { token: function(s) {"
        + " if (s.match(/[A-Z]+/)) return 'keyword'; if (s.match('!')) throw new Error('boom'); s.next(); return null; } }; });").toUri();
    // Counts the engines created through the overridden newEngine.
    int[] vEngines = {0};
    NativeCodeParser vParser = new NativeCodeParser() {
      @Override
      protected ScriptEngine newEngine() {
        vEngines[0]++;
        return super.newEngine();
      }
    };
    assertEquals(List.of("keyword:AB", "null: ", "null:c"), tokens(vParser, "AB c", "upper", null, vMode, 0));
    assertEquals(List.of("keyword:D"), tokens(vParser, "D", "upper", null, vMode, 0));
    // Two parses with the same mode URI created one engine, so the engine is reused from the pool
    // for that URI.
    assertEquals(1, vEngines[0]);
    // An Error thrown in the mode's token function reaches the caller with its message, here
    // "boom".
    Exception vE = assertThrows(Exception.class, () -> tokens(vParser, "A!", "upper", null, vMode, 0));
    assertTrue(vE.getMessage().contains("boom"), vE.getMessage());
    // After the failed parse, the custom pool for the URI still holds exactly one engine.
    assertEquals(1, vParser.fMapCustomPool.get(vMode).size());
    assertThrows(Exception.class, () -> tokens(vParser, "x", "text/javascript", "{not json", null, 0));
    // Malformed JSON options throw, and the default pool still holds one engine afterwards.
    assertEquals(1, vParser.fDefaultPool.size());
  }
}
