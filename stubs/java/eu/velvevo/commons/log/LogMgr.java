/* Stand-in for the host framework's log manager (eu.velvevo.commons.log): prints to the subscribed streams. */
package eu.velvevo.commons.log;

import eu.velvevo.commons.log.ILogMsg.LogType;
import eu.velvevo.commons.util.lang.ScException;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogMgr {

  /** A message attached to a throwable: it is printed with the throwable's trace, as a suppressed one. */
  public static class LogMsgException extends Exception {
    public LogMsgException(ILogMsg pMsg) {
      super(pMsg.toString(), null, false, false);
    }
  }

  protected static final List<PrintStream> sStreams = new CopyOnWriteArrayList<>();

  public static void subscribeAsString(PrintStream pStream, boolean pWithDetails) {
    sStreams.add(pStream);
  }

  public static void unsubscribe(PrintStream pStream) {
    sStreams.remove(pStream);
  }

  public static Throwable addMessage(Throwable pThrowable, String pMessage) {
    return addMessage(pThrowable, pMessage, LogType.Error);
  }

  /** Attaches the message to the throwable and returns that same throwable. */
  public static Throwable addMessage(Throwable pThrowable, String pMessage, LogType pType) {
    pThrowable.addSuppressed(new LogMsgException(new LogMsg(pMessage, pType)));
    return pThrowable;
  }

  public static Exception newException(String pMessage) {
    return newException(new LogMsg(pMessage, LogType.Error));
  }

  public static Exception newException(String pMessage, LogType pType) {
    return newException(new LogMsg(pMessage, pType));
  }

  public static Exception newException(LogMsg pMsg) {
    return new ScException(pMsg.getMessage() + (pMsg.getDetails() != null ? "\n" + pMsg.getDetails() : ""));
  }

  public static void publishException(Throwable pThrowable) {
    for (PrintStream vStream : streams())
      pThrowable.printStackTrace(vStream);
  }

  public static void publishException(Throwable pThrowable, String pMessage, LogType pType) {
    publishException(addMessage(pThrowable, pMessage, pType));
  }

  public static void publishTrace(String pMessage, LogType pType) {
    publishMessage(new LogMsg(pMessage, pType));
  }

  public static void publishMessage(LogMsg pMsg) {
    for (PrintStream vStream : streams())
      vStream.println(pMsg);
  }

  protected static List<PrintStream> streams() {
    return sStreams.isEmpty() ? List.of(System.err) : sStreams;
  }
}
