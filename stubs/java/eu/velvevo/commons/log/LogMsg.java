/* Stand-in for the host framework's log message (eu.velvevo.commons.log). */
package eu.velvevo.commons.log;

public class LogMsg implements ILogMsg {
  protected String fMessage;
  protected LogType fType;
  protected String fDetails;

  public LogMsg(String pMessage, LogType pType) {
    fMessage = pMessage;
    fType = pType;
  }

  @Override
  public String getMessage() {
    return fMessage;
  }

  @Override
  public LogType getType() {
    return fType;
  }

  @Override
  public String getDetails() {
    return fDetails;
  }

  public void setDetails(String pDetails) {
    fDetails = pDetails;
  }

  @Override
  public String toString() {
    return fType + ": " + fMessage + (fDetails != null ? "\n" + fDetails : "");
  }
}
