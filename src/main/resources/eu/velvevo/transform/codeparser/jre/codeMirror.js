// CodeMirror's runMode outside a browser, for NativeCodeParser: the standalone runMode, the simple
// mode addon, and parseText, which sends each token of a text to a Java ICodeHandler.
var window = this;
load("classpath:eu/velvevo/transform/codeparser/jre/addon/runmode/runmode-standalone.js");
load("classpath:eu/velvevo/transform/codeparser/jre/addon/mode/simple.js");

function parseText(pText, pMimeType, pJsonOptions, pTokenHandler, pMaxLines) {
  var vSpec = pMimeType;
  if (pJsonOptions) {
    var vOptions = JSON.parse(pJsonOptions);
    vSpec = {name: pMimeType};
    for (var vKey in vOptions) vSpec[vKey] = vOptions[vKey];
  }
  var vText = String(pText);
  if (Number(pMaxLines) > 0) vText = CodeMirror.splitLines(vText).slice(0, Number(pMaxLines)).join("\n");
  CodeMirror.runMode(vText, vSpec, function (pTokenText, pStyle) {
    pTokenHandler.handleToken(pTokenText, pStyle || null);
  });
}
