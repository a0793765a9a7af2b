/*
 * Stand-in for the applet host, a browser's Java plug-in: creates the applet class named by the
 * first argument, hands it the name=value arguments as its parameters and drives its life cycle.
 */
import java.applet.Applet;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/** Runs an applet as a page would, from being loaded to the page being left. */
@SuppressWarnings("removal")
public class AppletViewer
{
  /** Loads the applet; init, start, prints its info and parameter rows, then stop and destroy. */
  public static void main(String[] args) throws Exception
  {
    Map<String, String> parameters = new HashMap<>();

    for (int i = 1; i < args.length; i++)
    {
      String[] pair = args[i].split("=", 2);

      parameters.put(pair[0], pair[1]);
    }

    Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();

    applet.setStub((AppletStub) Proxy.newProxyInstance(AppletStub.class.getClassLoader(),
      new Class<?>[] {AppletStub.class}, (proxy, method, arguments) -> parameters.get(arguments[0])));
    applet.init();
    applet.start();
    System.out.println(applet.getAppletInfo());

    for (String[] row : applet.getParameterInfo())
    {
      System.out.println(String.join(" | ", row));
    }

    applet.stop();
    applet.destroy();
  }
}
