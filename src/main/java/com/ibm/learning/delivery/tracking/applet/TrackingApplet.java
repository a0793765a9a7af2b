package com.ibm.learning.delivery.tracking.applet;

import java.applet.Applet;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.text.MessageFormat;
import java.util.ResourceBundle;

/***************************************************************************
 * Base tracking applet: localized messages, console logging by level and
 * release of connections.
 */
public class TrackingApplet extends Applet
{
  /** Applet parameter for the highest level of message logged */
  private static final String PARAMETER_LOG_LEVEL = "log_level";

  /** Resource bundle name (minus locale extension) */
  private static final String RESOURCE_BUNDLE =
    "com.ibm.learning.delivery.tracking.applet.TrackingAppletResources";

  /** Copyright notice resource key */
  private static final String RESOURCE_STRING_COPYRIGHT = "str.copyright";

  /** Resource key for the parameter info entry placed in the type column for the log level */
  private static final String RESOURCE_STRING_PARAMETER_TYPE_LOG_LEVEL =
    "str.parameter.type.logLevel";

  /** Resource key for the parameter info entry placed in the description column for the log level */
  private static final String RESOURCE_STRING_PARAMETER_DESCRIPTION_LOG_LEVEL =
    "str.parameter.description.logLevel";

  /** Tracking applet resource bundle */
  private static transient ResourceBundle s_resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

  /** Highest level of message logged: 1 errors, up to 6 debug */
  private int logLevel = 1;

  /**
   * Returns the bundle's text for the key, with {0}, {1}... filled by the
   * arguments.
   */
  public static String getString(ResourceBundle bundle, String key, Object... arguments)
  {
    return MessageFormat.format(bundle.getString(key), arguments);
  }

  /** Reads the log level parameter once; 1 when absent. */
  public void init()
  {
    String level = getParameter(PARAMETER_LOG_LEVEL);

    logLevel = (level == null) ? 1 : Integer.parseInt(level);
  }

  /** Returns the copyright notice. */
  public String getCopyright()
  {
    return getString(s_resourceBundle, RESOURCE_STRING_COPYRIGHT);
  }

  /**
   * Returns the base parameter name/data type/description information.
   */
  public String[][] getParameterInfo()
  {
    String type = getString(s_resourceBundle, RESOURCE_STRING_PARAMETER_TYPE_LOG_LEVEL);
    String description = getString(s_resourceBundle, RESOURCE_STRING_PARAMETER_DESCRIPTION_LOG_LEVEL);

    return new String[][]
    {
      {PARAMETER_LOG_LEVEL, type, description}
    };
  }

  /** Logs the bundle's message for the key when the level is at most the log level. */
  protected void log(int level, ResourceBundle bundle, String key, Object... arguments)
  {
    log(level, bundle, key, arguments, null);
  }

  /**
   * Logs as above, with one argument or an array of them, and the
   * throwable's stack trace, if any, to the Java console.
   */
  protected void log(int level, ResourceBundle bundle, String key, Object argument, Throwable throwable)
  {
    if (level <= logLevel)
    {
      Object[] arguments = (argument instanceof Object[]) ? (Object[]) argument : new Object[] {argument};

      System.out.println(getString(bundle, key, arguments));

      if (throwable != null)
      {
        throwable.printStackTrace(System.out);
      }
    }
  }

  /**
   * Completes and releases the connection. HTTP sends the request only
   * when its response is asked for: reads the status, then disconnects.
   */
  protected void closeConnection(URLConnection connection) throws IOException
  {
    if (connection instanceof HttpURLConnection)
    {
      HttpURLConnection httpConnection = (HttpURLConnection) connection;

      try
      {
        httpConnection.getResponseCode();
      }
      finally
      {
        httpConnection.disconnect();
      }
    }
  }
}
