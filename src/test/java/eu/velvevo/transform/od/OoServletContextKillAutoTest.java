/*
 * Starts an embedded Jetty server on a free loopback port with OoServletContextKillAuto as a
 * context listener, checks that the listener marks itself as inside a web application, then stops
 * the server. Log output captured through LogMgr during start and stop must stay empty.
 */
package eu.velvevo.transform.od;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.log.LogMgr;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;

class OoServletContextKillAutoTest {
  @Test
  void startsAndStopsInAServletContainer() throws Exception {
    // Port 0 lets the system choose a free port.
    Server vServer = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
    ServletContextHandler vContext = new ServletContextHandler();
    vContext.addEventListener(new OoServletContextKillAuto());
    vServer.setHandler(vContext);
    ByteArrayOutputStream vLog = new ByteArrayOutputStream();
    PrintStream vStream = new PrintStream(vLog, true);
    // Subscribed before start, so anything the listener logs is caught; unsubscribed in finally so
    // later tests are not affected.
    LogMgr.subscribeAsString(vStream, false);
    try {
      vServer.start();
      assertTrue(OoServletContextKillAuto.isInWebAppContext);
      vServer.stop();
    } finally {
      LogMgr.unsubscribe(vStream);
    }
    assertEquals("", vLog.toString());
  }
}
