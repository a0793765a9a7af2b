package com.ibm.learning.delivery.tracking.applet.icl;

import com.ibm.learning.delivery.tracking.applet.TrackingApplet;
import com.ibm.learning.delivery.tracking.applet.scorm.v1p2p2.Scorm12Applet;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ResourceBundle;

/***************************************************************************
 * Overrides Scorm12Applet class to support a termination handshake with
 * an external content tracking system. URL for stop handshake is
 * provided via "exit_url" applet parameter.
 * 
 * @see com.ibm.learning.delivery.tracking.applet.scorm.v1p2p2.Scorm12Applet
 */
public class IclApplet extends Scorm12Applet
{
  private static final long serialVersionUID = -6931914651177008660L;

  /**
   * Applet url parameter for name of URL required for stop
   * handshake
   */
  private static final String PARAMETER_EXIT_URL = "exit_url";

  /** Resource bundle name (minus locale extension) */
  private static final String RESOURCE_BUNDLE =
    "com.ibm.learning.delivery.tracking.applet.icl.IclAppletResources";

  /** Resource key for error message - applet could not communicate for stop handshake */
  private static final String RESOURCE_ERROR_EXIT_COMMUNICATION =
    "err.exit.communication";

  /** Resource key for error message - exit URL parameter is not a valid URL */
  private static final String RESOURCE_ERROR_INVALID_EXIT_URL =
    "err.invalid.exit.url";

  /** Resource key for debug message - in response to obtaining connection for stop handshake */
  private static final String RESOURCE_DEBUG_CONNECTION_OPEN =
    "debug.connection.open";

  /** Resource key for debug message - in response to closing request body output stream */
  private static final String RESOURCE_DEBUG_REQUEST_CLOSED =
    "debug.request.closed";

  /** Resource key for debug message - in response to obtaining output stream on connection for stop handshake */
  private static final String RESOURCE_DEBUG_REQUEST_OBTAINED =
    "debug.request.obtained";

  /** Resource key for debug message - in response to obtaining request body output stream */
  private static final String RESOURCE_DEBUG_REQUEST_OPEN =
    "debug.request.open";

  /** Resource key for debug message - in response to releasing request output stream (from connection) */
  private static final String RESOURCE_DEBUG_REQUEST_RELEASED =
    "debug.request.released";

  /** Resource key for debug message - in response to sending stop request (completing output stream) */
  private static final String RESOURCE_DEBUG_REQUEST_SENT = "debug.request.sent";

  /** Applet info resource key */
  private static final String RESOURCE_STRING_APPLET_INFO = "str.applet.info";

  /** Resource key for the parameter info entry placed in the type column for the exit URL */
  private static final String RESOURCE_STRING_PARAMETER_TYPE_EXIT_URL =
    "str.parameter.type.exitUrl";

  /** Resource key for the parameter info entry placed in the description column for the exit URL */
  private static final String RESOURCE_STRING_PARAMETER_DESCRIPTION_EXIT_URL =
    "str.parameter.description.exitUrl";


  /** Extended and overridden SCORM 1.2 resource bundle - extended applet messages */
  private static transient ResourceBundle s_resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE);

  /**
   * Returns extended Applet info.
   * 
   * @return applet information which includes copyright info
   */
  public String getAppletInfo()
  {
    String copyright = getCopyright();

    return TrackingApplet.getString(s_resourceBundle, RESOURCE_STRING_APPLET_INFO, copyright);
  }

  /**
   * Extends applet info.
   * 
   * @return current parameter name/data type/description information
   */
  public String[][] getParameterInfo()
  {
    String type =
      TrackingApplet.getString(s_resourceBundle, RESOURCE_STRING_PARAMETER_TYPE_EXIT_URL);
    String description =
      TrackingApplet.getString(s_resourceBundle, RESOURCE_STRING_PARAMETER_DESCRIPTION_EXIT_URL);

    String[][] extendedInfo =
    {
      {PARAMETER_EXIT_URL, type, description}
    };

    String[][] baseInfo = super.getParameterInfo();

    int baseLength = baseInfo.length;
    int extendedLength = extendedInfo.length;

    // Base rows come first and exit_url is appended last. For example, 3 base rows plus 1 gives 4
    // rows, with exit_url at index 3. Rows are copied by reference, not deep-copied.
    String[][] retVal = new String[baseLength + extendedLength][];

    System.arraycopy(baseInfo, 0, retVal, 0, baseLength);
    System.arraycopy(extendedInfo, 0, retVal, baseLength, extendedLength);

    return retVal;
  }

  /**
   * Closes applet session. Base implementation calls Scorm12Applet.stop.
   * THIS METHOD WILL SYNCHRONOUSLY BLOCK UNTIL THE COMPLETION OF A NETWORK
   * TRANSACTION. Communication errors are logged and do not prevent stopping.
   * 
   * @see java.applet.Applet#stop()
   * @see com.ibm.learning.delivery.tracking.applet.scorm.v1p2p2.Scorm12Applet#stop()
   */
  public void stop()
  {
    String path = getParameter(PARAMETER_EXIT_URL);

    // This gonna be a blocking synchronous call!
    try
    {
      // A malformed exit_url skips the network step and goes straight to the MalformedURLException
      // branch, which still ends in super.stop.
      URL url = new URL(path);

      try
      {
        URLConnection connection = url.openConnection();

        log(5, s_resourceBundle, RESOURCE_DEBUG_CONNECTION_OPEN, path);

        // Must be set before getOutputStream, because URLConnection rejects this setting once
        // connected. For HTTP URLs, enabling output turns the handshake into a POST.
        connection.setDoOutput(true);
        // Keeps a cached response from standing in for actually contacting the exit server.
        connection.setUseCaches(false);

        try
        {
          OutputStream outputStream = connection.getOutputStream();

          log(6, s_resourceBundle, RESOURCE_DEBUG_REQUEST_OBTAINED);

          DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

          log(6, s_resourceBundle, RESOURCE_DEBUG_REQUEST_OPEN);

          try
          {
            // Nothing is written, so the handshake body is always empty. The request goes out
            // when closeConnection asks for the response.
            dataOutputStream.flush();

            log(6, s_resourceBundle, RESOURCE_DEBUG_REQUEST_SENT);
          }
          finally
          {
            // The wrapper is closed before the stream it wraps, and each close is logged
            // separately.
            dataOutputStream.close();

            log(6, s_resourceBundle, RESOURCE_DEBUG_REQUEST_CLOSED);

            outputStream.close();

            log(6, s_resourceBundle, RESOURCE_DEBUG_REQUEST_RELEASED);
          }
        }
        finally
        {
          // Runs even when obtaining or closing the streams throws. The IOException still reaches
          // the outer catch, so the failure is logged and stopping proceeds.
          closeConnection(connection);
        }
      }

      // Go ahead and stop whether we can talk or not
      catch (IOException e)
      {
        // The failure is logged and swallowed on purpose so that super.stop below always runs,
        // even when the exit server cannot be reached.
        log(1, s_resourceBundle, RESOURCE_ERROR_EXIT_COMMUNICATION, path, e);
      }
    }
    catch (MalformedURLException e)
    {
      String[] parameters =
      {
        PARAMETER_EXIT_URL,
        path
      };

      // The message gets both the parameter name and its bad value.
      log(1, s_resourceBundle, RESOURCE_ERROR_INVALID_EXIT_URL, parameters, e);
    }

    // Release tracking resources

    super.stop();
  }

}
