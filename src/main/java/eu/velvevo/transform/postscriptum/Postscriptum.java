/*
 * Converts an input file to an output file by running the external Postscriptum program, then
 * relays that program's log messages to LogMgr. An Arguments object carries the inputs, and call
 * turns it into a command line. getExePath finds the executable from system properties or from
 * default install folders. The process writes its messages to a temporary log file, which
 * parseLogFile reads after the process exits and which is deleted afterwards. exec wraps call in a
 * shared semaphore to cap how many conversions run at once, while call itself runs without a
 * permit.
 */
package eu.velvevo.transform.postscriptum;

import eu.velvevo.commons.log.ILogMsg;
import eu.velvevo.commons.log.LogMgr;
import eu.velvevo.commons.log.LogMsg;
import eu.velvevo.commons.pools.PoolBuffers;
import eu.velvevo.commons.util.lang.ScException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class Postscriptum {
  /**
   * The constant names are passed as they stand as the --log-level value, and TfmPostscriptum maps
   * parameter text onto them with valueOf, so case matters.
   */
  public enum ELogLevels {
    error, warn, info, debug
  };

  public static class Arguments {
    public File input;

    public File output;

    public String version = null;

    public Postscriptum.ELogLevels logLevel = null;

    /**
     * The default of -1 means no --timeout option is passed.
     */
    public int timeout = -1;

    /**
     * Each entry becomes a "-p entry" pair of arguments, and null adds none.
     */
    public List<String> plugins = null;

    public List<String> css = null;

    public Arguments(File pInput, File pOutput) {
      input = pInput;
      output = pOutput;
    }
  }

  protected static String sVersion = "1.0";
  protected static int sMaxConcurrentExecutions = 10;
  /**
   * Volatile so that exec sees a semaphore that setMaxConcurrentExecutions has replaced.
   */
  protected static volatile Semaphore sExecutionsPermits = new Semaphore(sMaxConcurrentExecutions);

  /**
   * Replaces the semaphore rather than resizing it, so running executions release their permits to
   * the instance they captured.
   */
  public static void setMaxConcurrentExecutions(int pMax) {
    sMaxConcurrentExecutions = pMax;
    sExecutionsPermits = new Semaphore(pMax);
  }

  public static int getMaxConcurrentExecutions() {
    return sMaxConcurrentExecutions;
  }

  public static String getExePath() throws Exception {
    return getExePath(null);
  }

  /**
   * Lookup order is the "postscriptum-<version>.path" property, then "postscriptum.path", then
   * default folders. For example, version "1.0" on Linux tries
   * /opt/postscriptum-1.0/bin/postscriptum and then /opt/postscriptum/bin/postscriptum. Paths
   * taken from properties are not checked for existence.
   */
  public static String getExePath(String pVersion) throws Exception {
    if (pVersion == null)
      pVersion = sVersion;
    String vExe, vPath;
    if (null != (vPath = System.getProperty("postscriptum-" + pVersion + ".path")))
      vExe = vPath;
    else if (null != (vPath = System.getProperty("postscriptum.path")))
      vExe = vPath;
    else {
      final String vOsName = System.getProperty("os.name").toLowerCase();
      if (vOsName.startsWith("windows")) {
        final String vProgFiles = System.getenv("ProgramFiles");
        vExe = vProgFiles + "\\Postscriptum " + pVersion + "\\bin\\postscriptum.bat";
        if (!new File(vExe).exists()) {
          final String vExeLatest = vProgFiles + "\\Postscriptum\\bin\\postscriptum.bat";
          if (!new File(vExeLatest).exists())
            throw new Exception("Unable to find the Postscriptum executable");
          vExe = vExeLatest;
        }
      } else {
        vExe = "/opt/postscriptum-" + pVersion + "/bin/postscriptum";
        if (!new File(vExe).exists()) {
          final String vExeLatest = "/opt/postscriptum/bin/postscriptum";
          if (!new File(vExeLatest).exists())
            throw new Exception("Unable to find the Postscriptum executable");
          vExe = vExeLatest;
        }
      }
    }
    return vExe;
  }

  public static void exec(Arguments pArgs) throws Exception {
    // Copies the field to a local so that acquire and release act on the same instance even if the
    // field is replaced in between.
    final Semaphore vExecutionsPermits = sExecutionsPermits;
    vExecutionsPermits.acquire();
    try {
      call(pArgs);
    } finally {
      vExecutionsPermits.release();
    }
  }

  /**
   * Blocks until the process exits. Arguments are ordered as executable, input, -o output,
   * --log-file, then the optional log level, timeout, plugins and css.
   */
  public static void call(Arguments pArgs) throws Exception {
    final ArrayList<String> vArgs = new ArrayList<>();
    vArgs.add(getExePath(pArgs.version));
    vArgs.add(pArgs.input.getCanonicalPath());
    vArgs.add("-o");
    vArgs.add(pArgs.output.getCanonicalPath());
    final File vLogFile = File.createTempFile("postscriptum", ".log");
    vArgs.add("--log-file");
    vArgs.add(vLogFile.getCanonicalPath());
    if (pArgs.logLevel != null) {
      vArgs.add("--log-level");
      vArgs.add(pArgs.logLevel.toString());
    }
    if (pArgs.timeout != -1) {
      vArgs.add("--timeout");
      vArgs.add(String.valueOf(pArgs.timeout));
    }
    if (pArgs.plugins != null) {
      for (String vPlugin : pArgs.plugins) {
        vArgs.add("-p");
        vArgs.add(vPlugin);
      }
    }
    if (pArgs.css != null) {
      for (String vCss : pArgs.css) {
        vArgs.add("-c");
        vArgs.add(vCss);
      }
    }
    try {
      final ProcessBuilder vProcessBuilder = new ProcessBuilder(vArgs);
      vProcessBuilder.environment().put("RUN_AS_POSTSCRIPTUM", "1");
      // Its messages go to the log file, so stdout and stderr are discarded rather than left to fill.
      vProcessBuilder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
      Process vProcess = vProcessBuilder.start();
      // The log is parsed even when the exit code is nonzero, so the program's own messages are
      // published before the failure is thrown.
      vProcess.waitFor();
      parseLogFile(vLogFile);
      if (vProcess.exitValue() != 0)
        throw new ScException("Postscriptum execution failed");
    } catch (Exception e) {
      final LogMsg vMsg = new LogMsg(e.getMessage(), ILogMsg.LogType.Error);
      final StringBuilder vCommandLine = PoolBuffers.popStringBuilder();
      vCommandLine.append("Command line: ");
      for (String vArg : vArgs) {
        if (vArg.contains(" ")) {
          vArg = "\"" + vArg + "\"";
        }
        vCommandLine.append(vArg).append(" ");
      }
      vMsg.setDetails(PoolBuffers.getStringAndFreeStringBuilder(vCommandLine));
      throw LogMgr.newException(vMsg);
    } finally {
      vLogFile.delete();
    }
  }

  /**
   * Each unindented line starts a message, and the indented lines after it form its stack. A
   * message with a stack is published as an Error whose details are the description plus the
   * stack; one without a stack is a Warning. For example, "A", " at x", "B" yield Error A and
   * Warning B. Indented lines before the first unindented line are cleared unpublished, and a
   * missing log file publishes nothing.
   */
  static void parseLogFile(File pLogFile) throws Exception {
    if (!pLogFile.exists() || !pLogFile.isFile())
      return;
    String vDescr = null;
    final StringBuilder vStack = PoolBuffers.popStringBuilder();
    try (BufferedReader vReader = new BufferedReader(new FileReader(pLogFile))) {
      String vLine;
      while (null != (vLine = vReader.readLine())) {
        // Indented lines belong to the stack trace of the preceding message.
        if (vLine.startsWith(" ")) {
          vStack.append(vLine).append('\n');
          continue;
        }
        if (vDescr != null) {
          final LogMsg vMsg = new LogMsg(vDescr, vStack.length() > 0 ? ILogMsg.LogType.Error : ILogMsg.LogType.Warning);
          if (vStack.length() > 0)
            vMsg.setDetails(vDescr + "\n" + vStack);
          LogMgr.publishMessage(vMsg);
        }
        vDescr = vLine;
        vStack.setLength(0);
      }
    }
    // The loop publishes a message only when the next unindented line arrives, so the last one is
    // flushed here.
    if (vDescr != null) {
      final LogMsg vMsg = new LogMsg(vDescr, vStack.length() > 0 ? ILogMsg.LogType.Error : ILogMsg.LogType.Warning);
      if (vStack.length() > 0)
        vMsg.setDetails(vDescr + "\n" + vStack);
      LogMgr.publishMessage(vMsg);
    }
    PoolBuffers.freeStringBuilder(vStack);
  }
}
