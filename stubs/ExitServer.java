/*
 * Stand-in for the exit end of the external content tracking system: listens on localhost at the
 * port given, prints each request's method, path and body size, and answers 200 with no body.
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;

/** Prints each request it receives until stopped. */
public class ExitServer
{
  /** Listens on localhost at the port given as the first argument. */
  public static void main(String[] args) throws Exception
  {
    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);

    server.createContext("/", exchange ->
    {
      int bytes = exchange.getRequestBody().readAllBytes().length;

      System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + bytes + " body bytes");
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
  }
}
