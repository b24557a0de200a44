/*
 * Serves a copy of src/main/webapp from a temporary folder with Jetty, once per test class, and
 * gives the tests the helpers they share. startServer must run first, since it sets home, base and
 * the wsui.home property that the web app and every helper depend on. Browser sends requests to
 * base, keeps the session cookie and adds Basic credentials. writeLogs, record and at build the
 * event logs the report tests scan, and logHolds polls the servlet log for commands that finish
 * after the reply.
 */
import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.GregorianCalendar;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Serves a fresh copy of src/main/webapp on a free localhost port, as the run configuration
 * does, with wsui.home pointing at the copy.
 */
public abstract class WebAppFixture {
  /**
   * The user:password pair the tests treat as a valid login.
   */
  static final String USER = "admin:wsui-admin";
  static Path home;
  static Server server;
  static String base;

  @BeforeClass
  public static void startServer() throws Exception {
    home = Files.createTempDirectory("wsui");
    Path source = Paths.get("src/main/webapp");
    // Every regular file is copied as UTF-8 text to the same relative path under home; write
    // creates the folders it needs. try-with-resources closes the walk's stream.
    try (Stream<Path> files = Files.walk(source)) {
      for (Path p : (Iterable<Path>) files::iterator)
        if (!Files.isDirectory(p))
          write(home.resolve(source.relativize(p).toString()), read(p));
    }
    // writeLogs lists this folder, and Files.list throws if it is absent. createDirectories does
    // nothing when the folder already exists.
    Files.createDirectories(home.resolve("WEB-INF/log"));
    // Set before start so the web app sees the copy as its home.
    System.setProperty("wsui.home", home.toString());
    server = new Server();
    // No port is set, so Jetty binds port 0 and the system picks a free one. The real port is
    // known only after start, which is why base is built last.
    ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    server.addConnector(connector);
    WebAppContext context = new WebAppContext(home.toString(), "/");
    // Parent-first loading makes the web app use the classes on the test class path.
    context.setParentLoaderPriority(true);
    server.setHandler(context);
    server.start();
    base = "http://127.0.0.1:" + connector.getLocalPort() + "/";
  }

  @AfterClass
  public static void stopServer() throws Exception {
    server.stop();
  }

  /** A browser: keeps its session cookie, and sends the given user:password when not null. */
  static class Browser {
    final CookieManager cookies = new CookieManager();
    final HttpClient client = HttpClient.newBuilder().cookieHandler(cookies).build();
    /**
     * Not final, so tests can set it to null and check what the session cookie does alone.
     */
    String credentials;

    Browser(String credentials) {
      this.credentials = credentials;
    }

    HttpResponse<String> get(String path) throws Exception {
      return send(HttpRequest.newBuilder(URI.create(base + path)).GET());
    }

    HttpResponse<String> post(String path, String contentType, String body) throws Exception {
      return send(HttpRequest.newBuilder(URI.create(base + path)).header("Content-Type", contentType)
          .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)));
    }

    HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
      if (credentials != null)
        request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()));
      return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /** The session folder (the session id is the cookie's value up to its dot). */
    Path sessionDir() {
      // The value is cut at its first dot, so "abc.node0" gives "abc". With no JSESSIONID cookie
      // the result is home/session/none.
      String id = cookies.getCookieStore().getCookies().stream().filter(c -> c.getName().equals("JSESSIONID"))
          .map(c -> c.getValue().replaceAll("\\..*", "")).findFirst().orElse("none");
      return home.resolve("session").resolve(id);
    }
  }

  /** Seconds since 1970 of a time in this machine's zone. */
  static long at(int year, int month, int day, int hour, int minute) {
    // The time is read in the machine's zone, at minute precision, so at(2026, 3, 10, 1, 0) is
    // 1:00 local time in seconds.
    return new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis() / 1000;
  }

  static String record(String type, long time, String attributes) {
    // GMTIME and LOCALTIME get the same value. For example, record("SCAN", 5, "") gives <SCAN
    // GMTIME="5" LOCALTIME="5" >message 5</SCAN>.
    return "<" + type + " GMTIME=\"" + time + "\" LOCALTIME=\"" + time + "\" " + attributes + ">message "
        + time + "</" + type + ">\n";
  }

  /** Makes the event logs hold these files alone, as {name, records, name, records, ...}. */
  static void writeLogs(String... namesAndRecords) throws IOException {
    Path logs = home.resolve("WEB-INF/log");
    // Files already in the log folder are deleted first, so only the files written here remain.
    try (Stream<Path> files = Files.list(logs)) {
      for (Path p : (Iterable<Path>) files::iterator)
        Files.delete(p);
    }
    // The arguments are read in pairs; an odd count makes namesAndRecords[i + 1] throw.
    for (int i = 0; i < namesAndRecords.length; i += 2)
      write(logs.resolve(namesAndRecords[i]), "<?xml version=\"1.0\"?>\n<LOG>\n" + namesAndRecords[i + 1] + "</LOG>\n");
  }

  /** Waits up to five seconds for the servlet log to hold the text. */
  static boolean logHolds(String text) throws Exception {
    // Fifty tries 100 ms apart make the five seconds. servlet.log must exist, or read throws.
    for (int i = 0; i < 50; i++) {
      if (read(home.resolve("WEB-INF/servlet.log")).contains(text))
        return true;
      Thread.sleep(100);
    }
    return false;
  }

  static String read(Path path) throws IOException {
    return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
  }

  static void write(Path path, String text) throws IOException {
    Files.createDirectories(path.getParent());
    // Files.write replaces any existing content.
    Files.write(path, text.getBytes(StandardCharsets.UTF_8));
  }
}
