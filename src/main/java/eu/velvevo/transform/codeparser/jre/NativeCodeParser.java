/*
 * Tokenizes source text by running a JavaScript parseText function inside pooled Nashorn engines.
 * parseCode takes an engine from the default pool, or from a per-URI pool when a custom mode URI
 * is given. It binds the call's arguments into engine scope, evaluates parseText, then clears the
 * bindings and returns the engine to the same pool. Default engines are preloaded with
 * codeMirror.js, an overlay addon and a set of mode scripts, while custom engines get
 * codeMirror.js plus the script read from the URI. Pool access is synchronized on the instance,
 * but evaluation runs outside the lock on an engine removed from its pool.
 */
package eu.velvevo.transform.codeparser.jre;

import eu.velvevo.commons.util.coder.ObjectConverter;
import eu.velvevo.transform.codeparser.ICodeHandler;
import eu.velvevo.transform.codeparser.ICodeParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class NativeCodeParser implements ICodeParser {

  /**
   * Détermine le nombre maximum de ScripEngine réutilisables que l'on peut avoir en pool
   */
  public static int sMaxPoolSize = 6;
  
  /**
   * Les arguments passé à la création d'un script engine.
   */
  public static String sOptions = "-doe,--anonymous-classes=false";

  /**
   * Idle default engines, used as a stack so the most recently freed engine is reused first.
   */
  protected List<ScriptEngine> fDefaultPool = new ArrayList<>();

  /**
   * Created lazily in popCustomScriptEngine, with one list of idle engines per custom mode URI.
   */
  protected Map<URI, List<ScriptEngine>> fMapCustomPool;

  @Override
  public void parseCode(String pSrc, ICodeHandler pTokenHandler, String pSrcMimeType, String pJsonOptions, URI pCustomCmMode, long pMaxLines) throws Exception {
    // The pool is chosen by the same null test that the finally block uses, so an engine always
    // returns to the pool it came from.
    ScriptEngine vEngine = (pCustomCmMode == null ? popDefaultScriptEngine() : popCustomScriptEngine(pCustomCmMode));
    Bindings vBindings = vEngine.getBindings(ScriptContext.ENGINE_SCOPE);
    try {
      vBindings.put("pText", pSrc);
      vBindings.put("pMimeType", pSrcMimeType);
      vBindings.put("pJsonOptions", pJsonOptions);
      vBindings.put("pTokenHandler", pTokenHandler);
      vBindings.put("pMaxLines", pMaxLines);
      // parseText must be defined by one of the loaded scripts, and its arguments reach it only
      // through the engine-scope bindings set above.
      vEngine.eval("parseText(pText, pMimeType, pJsonOptions, pTokenHandler, pMaxLines);");
    } finally {
      // Clearing the bindings keeps the source text and handler from staying reachable while the
      // engine sits idle, and keeps the next call from seeing them.
      vBindings.remove("pText");
      vBindings.remove("pMimeType");
      vBindings.remove("pJsonOptions");
      vBindings.remove("pTokenHandler");
      vBindings.remove("pMaxLines");
      if(pCustomCmMode == null) {
        freeDefaultScriptEngine(vEngine);
      }else {
        freeCustomScriptEngine(vEngine, pCustomCmMode);
      }
    }
  }

  /**
   * A newly built engine is not added to the pool here; it joins the pool only when freed.
   */
  protected synchronized ScriptEngine popDefaultScriptEngine() throws Exception {
    if(!fDefaultPool.isEmpty()) {
      return fDefaultPool.remove(fDefaultPool.size() - 1);
    }
    ScriptEngine vEngine = newEngine();
    // codeMirror.js and the overlay addon are evaluated before the mode scripts, all into the same
    // engine.
    loadJsFromRes(vEngine, "codeMirror.js");
    loadJsFromRes(vEngine, "addon/mode/overlay.js");
    
    
    loadJsFromRes(vEngine, "cobol.js");
    loadJsFromRes(vEngine, "clike.js");
    loadJsFromRes(vEngine, "cmake.js");
    loadJsFromRes(vEngine, "css.js");
    loadJsFromRes(vEngine, "dart.js");
    loadJsFromRes(vEngine, "diff.js");
    loadJsFromRes(vEngine, "dockerfile.js");
    loadJsFromRes(vEngine, "dtd.js");
    loadJsFromRes(vEngine, "htmlmixed.js");
    loadJsFromRes(vEngine, "javascript.js");
    loadJsFromRes(vEngine, "jsx.js");
    loadJsFromRes(vEngine, "markdown.js");
    loadJsFromRes(vEngine, "mathematica.js");
    loadJsFromRes(vEngine, "nginx.js");
    loadJsFromRes(vEngine, "octave.js");
    loadJsFromRes(vEngine, "perl.js");
    loadJsFromRes(vEngine, "php.js");
    loadJsFromRes(vEngine, "powershell.js");
    loadJsFromRes(vEngine, "properties.js");
    loadJsFromRes(vEngine, "python.js");
    loadJsFromRes(vEngine, "r.js");
    loadJsFromRes(vEngine, "ruby.js");
    loadJsFromRes(vEngine, "rust.js");
    loadJsFromRes(vEngine, "shell.js");
    loadJsFromRes(vEngine, "sql.js");
    loadJsFromRes(vEngine, "stex.js");
    loadJsFromRes(vEngine, "swift.js");
    loadJsFromRes(vEngine, "vb.js");
    loadJsFromRes(vEngine, "vue.js");
    loadJsFromRes(vEngine, "xml.js");
    loadJsFromRes(vEngine, "yaml.js");
    return vEngine;
  }

  protected ScriptEngine newEngine() {
    // sOptions is split on commas, so the default value gives the engine two separate arguments.
    return new NashornScriptEngineFactory().getScriptEngine(ObjectConverter.getStringList(sOptions, ","));
  }

  protected synchronized void freeDefaultScriptEngine(ScriptEngine pEngine) {
    // The pool keeps at most sMaxPoolSize engines. Engines beyond that are not kept.
    if(fDefaultPool.size() < sMaxPoolSize && pEngine != null) {
      fDefaultPool.add(pEngine);
    }
  }

  /**
   * A URI seen for the first time gets an empty list here, so the later free call finds a list to
   * return the engine to.
   */
  protected synchronized ScriptEngine popCustomScriptEngine(URI pCustomModePath) throws Exception {
    if(fMapCustomPool == null) {
      fMapCustomPool = new HashMap<>();
    }
    List<ScriptEngine> vPool = fMapCustomPool.get(pCustomModePath);
    if(vPool != null) {
      if(!vPool.isEmpty()) {
        return vPool.remove(vPool.size() - 1);
      }
    } else {
      vPool = new ArrayList<>();
      fMapCustomPool.put(pCustomModePath, vPool);
    }
    ScriptEngine vEngine = newEngine();
    loadJsFromRes(vEngine, "codeMirror.js");
    // The mode script is fetched again for every new engine. If the fetch or evaluation fails, the
    // exception propagates, no engine is returned, and the empty list stays in the map.
    try (InputStream vIn = pCustomModePath.toURL().openConnection().getInputStream()){
      Reader vReader = new InputStreamReader(vIn, StandardCharsets.UTF_8);
      vEngine.eval(vReader);
    }
    return vEngine;
  }

  protected synchronized void freeCustomScriptEngine(ScriptEngine pEngine, URI pCustomModePath) {
    // The map is non-null here because popCustomScriptEngine always runs first within the same
    // parseCode call.
    List<ScriptEngine> vPool = fMapCustomPool.get(pCustomModePath);
    if(vPool != null && vPool.size() < sMaxPoolSize && pEngine != null) {
      vPool.add(pEngine);
    }
  }
  
  protected void loadJsFromRes(ScriptEngine pEngine, String pPathRes) throws ScriptException, IOException {
    // A relative resource path resolves against the package of the runtime class, so a subclass in
    // another package looks in its own package.
    try (Reader vReader = new InputStreamReader(this.getClass().getResourceAsStream(pPathRes), StandardCharsets.UTF_8)){
      pEngine.eval(vReader);
    }
  }

}
