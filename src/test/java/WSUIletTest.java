/*
 * Drives the settings UI over HTTP as a browser would, through WebAppFixture's Browser and the
 * server that fixture starts once per class. Most tests first log in with loggedIn, after which
 * the session folder with its own copy of WebShield.xml exists. Form posts and raw XML change that
 * copy, Apply copies it back to WEB-INF/xml, and Cancel, Logoff and the restart actions end or
 * renew the session. The served home is shared by every test of the class, so restoreFiles puts
 * the applied settings and the copy list back after each one. Server commands finish after the
 * reply, so some checks poll with logHolds or a refresh loop.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Test;

/** The jobs of the settings UI, through the servlets as web.xml joins them. */
public class WSUIletTest extends WebAppFixture {
  /**
   * The content type of the posted forms. Their bodies are built from field() pairs.
   */
  static final String FORM = "application/x-www-form-urlencoded";
  /**
   * The menu page, which names both an XML file and a stylesheet. It also serves as the login
   * probe.
   */
  static final String MENU = "WSUIlet?XMLFile=Menu.xml&XSLFile=Menu.xsl";

  /**
   * This path is relative both to src/main/webapp and to home. Apply writes the settings here.
   */
  static final String APPLIED = "WEB-INF/xml/WebShield.xml";

  /** Puts back the files that a test applied or changed. */
  @After
  public void restoreFiles() throws IOException {
    // Copies the shipped versions over the served ones so the next test starts from the same
    // applied settings and copy list.
    for (String name : new String[] { APPLIED, "WEB-INF/servlet/copy_from_session" })
      Files.copy(Paths.get("src/main/webapp", name), home.resolve(name), StandardCopyOption.REPLACE_EXISTING);
  }

  static Browser loggedIn() throws Exception {
    Browser browser = new Browser(USER);
    // A 200 here means the Basic credentials were accepted, and the reply sets the session cookie
    // that later requests reuse.
    assertEquals(200, browser.get(MENU).statusCode());
    return browser;
  }

  static String field(String name, String value) {
    // The value is URL-encoded in UTF-8 and a trailing "&" is added, so fields can be joined by
    // plain concatenation.
    return name + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8) + "&";
  }

  Path settings(Browser browser) {
    return browser.sessionDir().resolve("WebShield.xml");
  }

  @Test
  public void loginAsksForTheAccountAndCheckLoginTellsTheState() throws Exception {
    // Without an Authorization header the reply is 401 with a Basic challenge. A wrong password
    // and an unknown user also give 401.
    HttpResponse<String> none = new Browser(null).get(MENU);
    assertEquals(401, none.statusCode());
    assertTrue(none.headers().firstValue("WWW-Authenticate").get().startsWith("Basic realm="));
    assertEquals(401, new Browser("admin:wrong").get(MENU).statusCode());
    assertEquals(401, new Browser("nobody:wsui-admin").get(MENU).statusCode());

    // CheckLogin gives NO_HEADERS with no credentials and LOGGED_OUT when credentials come without
    // a session.
    assertEquals("NO_HEADERS", new Browser(null).get("WSUIlet?Action=CheckLogin").body());
    assertEquals("LOGGED_OUT", new Browser(USER).get("WSUIlet?Action=CheckLogin").body());
    Browser browser = loggedIn();
    // Dropping the credentials shows that the session cookie alone now keeps the login.
    browser.credentials = null;
    assertEquals("LOGGED_IN", browser.get("WSUIlet?Action=CheckLogin").body());
    assertEquals(200, browser.get(MENU).statusCode());
  }

  @Test
  public void getRendersThePageAndTheSessionCopy() throws Exception {
    Browser browser = loggedIn();
    assertTrue(browser.get(MENU).body().contains("LOGParser"));
    assertTrue(read(settings(browser)).contains("<IPADDRESS>127.0.0.1</IPADDRESS>"));

    // With no stylesheet, RAWXML shows element names in bold. A NodeID narrows the output to the
    // node with that ID.
    String raw = browser.get("WSUIlet?Type=RAWXML").body();
    assertTrue(raw.contains("<b>NETWORK</b>") && raw.contains("<b>ALERTS</b>"));
    String node = browser.get("WSUIlet?Type=RAWXML&NodeID=Alerts").body();
    assertTrue(node.contains("<b>ALERTS</b>"));
    assertFalse(node.contains("<b>NETWORK</b>"));

    assertTrue(browser.get("WSUIlet?XMLFile=Missing.xml").body().contains("No such file: "));
    assertTrue(browser.get("WSUIlet?XMLFile=Menu.xml&XSLFile=Missing.xsl").body().contains("No such file: "));
    // names that lead out of their folders, and a name with markup, shown as text
    assertTrue(browser.get("WSUIlet?XMLFile=Menu.xml&XSLFile=../xml/WebShield.xml").body().contains("No such file: "));
    // The admin= line of users.properties must not come back through a relative HTMLFile.
    assertFalse(browser.get("WSUIlet?Action=Cancel&HTMLFile=../../servlet/users.properties").body().contains("admin="));
    String missing = browser.get("WSUIlet?XMLFile=%3Cb%3Ex%3C/b%3E.xml").body();
    // The missing name is echoed with its markup escaped.
    assertTrue(missing, missing.contains("&lt;b&gt;x&lt;/b&gt;.xml") && !missing.contains("<b>x"));
  }

  @Test
  public void statusShowsTheLoadingPageThenWhatTheCommandWrote() throws Exception {
    Browser browser = loggedIn();
    String status = "WSUIlet?Type=RAWXML&XMLFile=WebShieldStatus.xml";
    // While the status command runs, the page carries a meta refresh. The loop polls up to 50
    // times at 100 ms, about five seconds, until the refresh is gone.
    String page = browser.get(status).body();
    assertTrue(page.contains("http-equiv=\"refresh\""));
    for (int i = 0; i < 50 && page.contains("http-equiv=\"refresh\""); i++) {
      Thread.sleep(100);
      page = browser.get(status).body();
    }
    assertTrue(page, page.contains("<b>LOAD</b>") && page.contains("<b>FREEDISK</b>"));
  }

  @Test
  public void postedFieldsUpdateTextAndAttributesThroughTheTumblers() throws Exception {
    Browser browser = loggedIn();
    String form = browser.get("WSUIlet?Type=RAWXML&XSLFile=Form.xsl").body();
    // The form names each field after the node ID and a path of tumblers, so here
    // IDNetwork_T2_T1_T0 holds the IP address.
    assertTrue(form.contains("name=\"IDNetwork_T2_T1_T0\" value=\"127.0.0.1\""));

    // In this data, IDNetwork_T1_T0 lands in HOSTNAME, IDNetwork_T2_T1_T0 in IPADDRESS and
    // IDAlerts_T0_AENABLED in the ENABLED attribute. The accented value checks that UTF-8 survives
    // the round trip.
    HttpResponse<String> done = browser.post("WSUIlet", FORM, field("IDNetwork_T1_T0", "hôte-ü")
        + field("IDNetwork_T2_T1_T0", "10.1.2.3") + field("IDAlerts_T0_AENABLED", "no") + "HTMLFile=Done.html");
    assertTrue(done.body().contains("Done."));
    String xml = read(settings(browser));
    assertTrue(xml.contains("<HOSTNAME>hôte-ü</HOSTNAME>"));
    assertTrue(xml.contains("<IPADDRESS>10.1.2.3</IPADDRESS>"));
    assertTrue(xml.contains("ENABLED=\"no\""));

    // no seventh child, and no such attribute: nothing is written
    assertTrue(browser.post("WSUIlet", FORM, field("IDNetwork_T7_T0", "x") + "HTMLFile=Done.html").body()
        .contains("could not be updated"));
    assertTrue(browser.post("WSUIlet", FORM, field("IDAlerts_T0_AMISSING", "x") + field("IDAlerts_T1_T0", "y"))
        .body().contains("could not be updated"));
    // The valid second field of the rejected post must not reach the file either.
    assertFalse(read(settings(browser)).contains("<EMAIL>y</EMAIL>"));

    // only the session's own files are updated
    assertTrue(browser.post("WSUIlet", FORM, field("XMLFile", "../../WEB-INF/xml/WebShield.xml")
        + field("IDAlerts_T2_T0", "outside")).body().contains("could not be updated"));
    // The XMLFile that leads outside the session leaves the applied settings untouched.
    assertFalse(read(home.resolve(APPLIED)).contains("outside"));
  }

  @Test
  public void rawXmlReplacesTheNodeWithThatId() throws Exception {
    Browser browser = loggedIn();
    // The posted node has no SUBJECT, so the check on the next lines shows the node is replaced
    // rather than merged.
    String reply = browser.post("WSUIlet?Type=RAWXML&NodeID=Alerts", "text/xml",
        "<ALERTS ID=\"Alerts\"><EMAIL>root@localhost</EMAIL></ALERTS>").body();
    assertTrue(reply.startsWith("OK"));
    String xml = read(settings(browser));
    assertTrue(xml.contains("<EMAIL>root@localhost</EMAIL>") && !xml.contains("SUBJECT"));

    // Malformed XML, an unknown NodeID and a file outside the session each give FAILED, and the
    // applied file keeps its SUBJECT.
    assertTrue(browser.post("WSUIlet?Type=RAWXML&NodeID=Alerts", "text/xml", "<ALERTS").body()
        .startsWith("FAILED XML error: "));
    assertTrue(browser.post("WSUIlet?Type=RAWXML&NodeID=Nowhere", "text/xml", "<A/>").body().startsWith("FAILED"));
    assertTrue(browser.post("WSUIlet?Type=RAWXML&NodeID=Alerts&XMLFile=../../WEB-INF/xml/WebShield.xml", "text/xml",
        "<ALERTS ID=\"Alerts\"/>").body().startsWith("FAILED"));
    assertTrue(read(home.resolve(APPLIED)).contains("SUBJECT"));
  }

  @Test
  public void applyCopiesTheSessionBackAndCancelStartsItAfresh() throws Exception {
    Browser browser = loggedIn();
    // As the check after Apply shows, IDAlerts_T2_T0 writes SUBJECT.
    browser.post("WSUIlet", FORM, field("IDAlerts_T2_T0", "applied"));
    assertTrue(browser.get("WSUIlet?Action=Apply&HTMLFile=Done.html").body().contains("Done."));
    assertTrue(read(home.resolve(APPLIED)).contains("<SUBJECT>applied</SUBJECT>"));
    // Apply logs the update-xmlconf command with an empty section.
    assertTrue(logHolds("update-xmlconf: section ''"));

    // The posted change is dropped: Cancel renews the session copy from the applied settings, and
    // Apply afterwards still reaches Done.html.
    browser.post("WSUIlet", FORM, field("IDAlerts_T2_T0", "dropped") + "SystemSettingsChange=yes");
    assertTrue(browser.get("WSUIlet?Action=Cancel&HTMLFile=Done.html").body().contains("Done."));
    assertTrue(read(settings(browser)).contains("<SUBJECT>applied</SUBJECT>"));
    assertTrue(browser.get("WSUIlet?Action=Apply&HTMLFile=Done.html").body().contains("Done."));

    // A SystemSettingsChange=yes on any action, here CheckLogin, is enough for the next Apply to
    // answer with the restart notice.
    browser.get("WSUIlet?Action=CheckLogin&SystemSettingsChange=yes");
    assertTrue(browser.get("WSUIlet?Action=Apply&HTMLFile=Done.html").body().contains("take effect when it restarts"));
  }

  @Test
  public void logoffRemovesTheSessionFolderAndRedirectsToTheRoot() throws Exception {
    Browser browser = loggedIn();
    Path session = browser.sessionDir();
    assertTrue(Files.isDirectory(session));
    HttpResponse<String> reply = browser.get("WSUIlet?Action=Logoff");
    assertEquals(302, reply.statusCode());
    // Logoff redirects to the root and deletes the session folder. Afterwards the cookie no longer
    // logs the browser in.
    assertTrue(reply.headers().firstValue("Location").get().endsWith("/"));
    assertFalse(Files.exists(session));
    browser.credentials = null;
    assertEquals("NO_HEADERS", browser.get("WSUIlet?Action=CheckLogin").body());
    assertEquals(401, browser.get(MENU).statusCode());
  }

  @Test
  public void servletLogShowsWhatTheServletsLogged() throws Exception {
    HttpResponse<String> log = loggedIn().get("WSUIlet?Action=ServletLog");
    assertTrue(log.headers().firstValue("Content-Type").get().startsWith("text/plain"));
    // The servlet log is served as plain text and holds a method name the servlets logged.
    assertTrue(log.body().contains("WSUILet.GetCommandLineParams()"));
  }

  @Test
  public void applyRestartShowsTheAddressAppliesAndLogsOff() throws Exception {
    Browser browser = loggedIn();
    Path flag = home.resolve("WEB-INF/servlet/InitialConfigFlag");
    // The empty flag file only has to exist, so that the test can see ApplyRestart delete it.
    write(flag, "");
    browser.post("WSUIlet", FORM, field("IDAlerts_T2_T0", "restarted"));
    String page = browser.get("WSUIlet?Action=ApplyRestart&NodeID=Network&HTMLFile=Restart.html").body();
    // The restart page shows the address from the Network settings, 127.0.0.1.
    assertTrue(page.contains("http://127.0.0.1/"));
    assertTrue(read(home.resolve(APPLIED)).contains("<SUBJECT>restarted</SUBJECT>"));
    // the command starts last, once the page is sent
    assertTrue(logHolds("update-xmlconf: section 'UpdateSystemSettings'"));
    assertFalse(Files.exists(flag));
    assertFalse(Files.exists(browser.sessionDir()));
    // The credentials are still sent, so LOGGED_OUT shows the session itself was ended.
    assertEquals("LOGGED_OUT", browser.get("WSUIlet?Action=CheckLogin").body());

    browser = loggedIn();
    page = browser.get("WSUIlet?Action=ApplyRestore&NodeID=Network&HTMLFile=Restart.html").body();
    assertTrue(page.contains("http://127.0.0.1/"));
    // ApplyRestore logs update_config with an empty section and, like ApplyRestart, ends the
    // session.
    assertTrue(logHolds("update_config: section ''"));
    assertFalse(Files.exists(browser.sessionDir()));
    assertEquals("LOGGED_OUT", browser.get("WSUIlet?Action=CheckLogin").body());
  }

  @Test
  public void copyListsPassOverFilesTheSessionLacks() throws Exception {
    // The list names a file the session lacks ahead of one it has. Apply must skip the first
    // without making it and still copy the second.
    write(home.resolve("WEB-INF/servlet/copy_from_session"), "NotInSession.xml\nWebShield.xml\n");
    Browser browser = loggedIn();
    browser.post("WSUIlet", FORM, field("IDAlerts_T2_T0", "listed"));
    browser.get("WSUIlet?Action=Apply&HTMLFile=Done.html");
    assertTrue(read(home.resolve(APPLIED)).contains("<SUBJECT>listed</SUBJECT>"));
    assertFalse(Files.exists(home.resolve("WEB-INF/xml/NotInSession.xml")));
  }
}
