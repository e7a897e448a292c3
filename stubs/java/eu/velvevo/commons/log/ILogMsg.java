/* Stand-in for the host framework's log message (eu.velvevo.commons.log). */
package eu.velvevo.commons.log;

public interface ILogMsg {

  enum LogType {
    Info, Warning, Error
  }

  String getMessage();

  LogType getType();

  String getDetails();
}
