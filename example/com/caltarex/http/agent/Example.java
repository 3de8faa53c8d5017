/*
 * Runs one command-line HTTP request the way a MUX host would. It builds the Agent, initialises it
 * with a Config made from the system properties and opens a MuxConnection to it. Only then does it
 * load the HttpClient class named by the system property
 * com.caltarex.proxylet.http.HttpClient.class, by reflection, with the URL. It prints the status
 * line, each header value, a blank line and the raw body. The finally block closes the connection
 * and destroys the agent. The exit code is 2 on bad usage, 1 on an I/O failure and 0 otherwise.
 */
package com.caltarex.http.agent;

import alcatel.tess.hometop.gateways.utils.Config;

import com.caltarex.mux.MuxConnection;
import com.caltarex.mux.MuxContext;
import com.caltarex.proxylet.http.HttpClient;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * Does the MUX host's part: loads the Agent, connects it to one stand-in HTTP stack and sends the
 * request given on the command line through the HttpClient that proxylets get.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    // POST must have exactly four arguments and the other methods must not: "POST URL text/plain
    // a=1" passes, while "POST URL" fails because true != false.
    if (args.length < 2 || !List.of("GET", "OPTIONS", "POST").contains(args[0])
        || args[0].equals("POST") != (args.length == 4)) {
      System.err.println("usage: Example GET URL | OPTIONS URL | POST URL CONTENT-TYPE DATA");
      System.exit(2);
    }
    Agent agent = new Agent(1, "httpagent", "HTTP Agent", new MuxContext());
    agent.init(new Config(System.getProperties()));
    MuxConnection conn = new MuxConnection(agent);
    agent.muxOpened(conn);
    int exit = 0;
    try {
      HttpClient client = (HttpClient) Class.forName(
          System.getProperty("com.caltarex.proxylet.http.HttpClient.class"))
          .getConstructor(String.class).newInstance(args[1]);
      if (args[0].equals("GET")) {
        client.doGET();
      } else if (args[0].equals("OPTIONS")) {
        client.doOPTIONS();
      } else {
        client.doPOST(args[2], args[3].getBytes(StandardCharsets.UTF_8));
      }
      System.out.println(client.getStatus() + " " + client.getReason());
      for (Object o : client.getHeaders().entrySet()) {
        Map.Entry header = (Map.Entry) o;
        // A header with several values, such as Set-Cookie, comes as a String[]; a single value is
        // wrapped so that one loop prints both kinds.
        Object[] values = header.getValue() instanceof String[] ? (String[]) header.getValue()
            : new Object[] { header.getValue() };
        for (Object value : values) {
          System.out.println(header.getKey() + ": " + value);
        }
      }
      System.out.println();
      // The body goes out as bytes, undecoded.
      System.out.write(client.getResponse());
      System.out.flush();
    } catch (IOException | InvocationTargetException e) {
      // the constructor's MalformedURLException comes wrapped
      Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
      // A reflective failure whose cause is not an IOException is rethrown rather than reported
      // with exit code 1.
      if (!(cause instanceof IOException)) {
        throw e;
      }
      System.err.println(cause.getMessage());
      exit = 1;
    } finally {
      // muxClosed runs before destroy, mirroring the open order in reverse.
      agent.muxClosed(conn);
      agent.destroy();
    }
    System.exit(exit);
  }
}
