package com.ibm.learning.delivery.tracking.applet.icl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.learning.delivery.tracking.applet.TrackingApplet;
import com.sun.net.httpserver.HttpServer;

import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** Drives IclApplet as a host would: parameters through an AppletStub, then init and stop. */
public class IclAppletTest
{
  /** IclApplet's messages */
  private static final ResourceBundle s_resourceBundle =
    ResourceBundle.getBundle("com.ibm.learning.delivery.tracking.applet.icl.IclAppletResources");

  /** Applet parameters, as the page's param tags give them */
  private final Map<String, String> parameters = new HashMap<>();

  /** Creates and initializes the applet, its parameters answered from the map. */
  private IclApplet start()
  {
    IclApplet applet = new IclApplet();

    applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {AppletStub.class}, (proxy, method, arguments) -> parameters.get(arguments[0])));
    applet.init();

    return applet;
  }

  /** Starts and stops the applet, returning what it wrote to the console. */
  private String stop()
  {
    IclApplet applet = start();
    PrintStream out = System.out;
    ByteArrayOutputStream console = new ByteArrayOutputStream();

    System.setOut(new PrintStream(console, true));

    try
    {
      applet.stop();
    }
    finally
    {
      System.setOut(out);
    }

    return console.toString();
  }

  /** Applet info holds the copyright line. */
  @Test
  public void appletInfoHoldsCopyright()
  {
    String copyright = ResourceBundle.getBundle(
      "com.ibm.learning.delivery.tracking.applet.TrackingAppletResources").getString("str.copyright");

    assertTrue(start().getAppletInfo().contains(copyright));
  }

  /** Parameter info: the base log_level row, then exit_url with its type and description. */
  @Test
  public void parameterInfoAppendsExitUrl()
  {
    String[][] info = start().getParameterInfo();

    assertEquals(2, info.length);
    assertEquals("log_level", info[0][0]);
    assertArrayEquals(new String[] {"exit_url", s_resourceBundle.getString("str.parameter.type.exitUrl"),
      s_resourceBundle.getString("str.parameter.description.exitUrl")}, info[1]);
  }

  /** Stop POSTs an empty body to exit_url before returning, logging each step in order. */
  @Test
  public void stopPostsExitHandshake() throws Exception
  {
    List<String> requests = new CopyOnWriteArrayList<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);

    server.createContext("/", exchange ->
    {
      // read() is -1 on an empty body
      requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
        + exchange.getRequestBody().read());
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();

    try
    {
      String url = "http://localhost:" + server.getAddress().getPort() + "/exit";

      parameters.put("exit_url", url);
      parameters.put("log_level", "6");

      String log = stop();

      assertEquals(Collections.singletonList("POST /exit -1"), requests);

      int at = 0;

      for (String key : new String[] {"debug.connection.open", "debug.request.obtained", "debug.request.open",
        "debug.request.sent", "debug.request.closed", "debug.request.released"})
      {
        at = log.indexOf(TrackingApplet.getString(s_resourceBundle, key, url), at);
        assertTrue(key, at >= 0);
      }
    }
    finally
    {
      server.stop(0);
    }
  }

  /** An unreachable exit server and a malformed exit_url are each logged, and stop still returns. */
  @Test
  public void stopLogsErrors() throws Exception
  {
    ServerSocket socket = new ServerSocket(0);
    String url = "http://localhost:" + socket.getLocalPort() + "/exit";

    socket.close();
    parameters.put("exit_url", url);

    String log = stop();

    assertTrue(log, log.contains(TrackingApplet.getString(s_resourceBundle, "err.exit.communication", url)));
    assertFalse(log, log.contains(TrackingApplet.getString(s_resourceBundle, "debug.connection.open", url)));

    parameters.put("exit_url", "not a url");
    log = stop();

    assertTrue(log, log.contains(
      TrackingApplet.getString(s_resourceBundle, "err.invalid.exit.url", "exit_url", "not a url")));
  }
}
