/*
 * Logs in through a browser session and writes two daily log files holding five records. Each test
 * then checks one LOGParser job against what those records must produce: the paged log view and
 * its saved file, the hourly and daily virus charts, the top-ten list, the CSV download, the
 * single-record view and the error pages. Record numbers follow file name order, so the SCAN
 * records are 1, 3, 4 and 5, and the EVENT record is 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;

/** The jobs of the log reports, through the servlet as web.xml joins it. */
public class LOGParserTest extends WebAppFixture {
  /**
   * Query suffix naming 10 March 2026 as the start date.
   */
  static final String MARCH = "&startdate=10&startmonth=3&startyear=2026";
  Browser browser;

  @Before
  public void logInAndWriteLogs() throws Exception {
    browser = new Browser(USER);
    browser.get("WSUIlet?XMLFile=Menu.xml&XSLFile=Menu.xsl");
    writeLogs("20260310.xml",
        record("SCAN", at(2026, 3, 10, 9, 15), "EVENTID=\"1001\" REASON=\"1\" VIRUSNAME=\"EICAR\" ACTION=\"Repaired\"")
            + record("EVENT", at(2026, 3, 10, 9, 20), "EVENTID=\"2001\" REASON=\"3\"")
            + record("SCAN", at(2026, 3, 10, 9, 40), "EVENTID=\"1001\" REASON=\"2\" VIRUSNAME=\"EICAR\" ACTION=\"Deleted\"")
            + record("SCAN", at(2026, 3, 10, 14, 0), "EVENTID=\"1001\" VIRUSNAME=\"Other\" ACTION=\"Repaired\""),
        "20260311.xml", record("SCAN", at(2026, 3, 11, 8, 0), "EVENTID=\"1002\""));
  }

  @Test
  public void logPageSavesTheRecordsAndPagesThroughThem() throws Exception {
    String page = browser.get("LOGParser?log=SCAN" + MARCH).body();
    // Without freq the period is the start month, labelled from its first day.
    assertTrue(page, page.contains("SCAN MONTH 01/03/2026"));
    assertTrue(page.contains("startdate=1&amp;startmonth=2&amp;startyear=2026\">&lt; Previous"));
    assertTrue(page.contains("startdate=1&amp;startmonth=4&amp;startyear=2026\">Next &gt;"));
    assertTrue(page.contains("LOGParser?Type=LOGFILE"));
    // The month's SCAN records are 1, 3, 4 and 5, so four are saved.
    assertTrue(read(browser.sessionDir().resolve("eventlog")).contains("<NORECORDS>4</NORECORDS>"));

    String slice = browser.get("LOGParser?log=SCAN&position=1&records=2" + MARCH).body();
    // Position 1 with records 2 takes the second and third passing records, which are records 3
    // and 4.
    assertTrue(slice.contains("<RECORDNO>3</RECORDNO>") && slice.contains("<RECORDNO>4</RECORDNO>"));
    assertFalse(slice.contains("<RECORDNO>1</RECORDNO>") || slice.contains("<RECORDNO>5</RECORDNO>"));
    assertTrue(slice.contains("<NORECORDS>4</NORECORDS>") && slice.contains("<URL>LOGParser?Type=Log"));

    // April holds no records, so the page says so.
    assertTrue(browser.get("LOGParser?log=SCAN&startmonth=4&startyear=2026").body().contains("No records"));
  }

  @Test
  public void logFileSendsTheSavedRecordsOnce() throws Exception {
    browser.get("LOGParser?log=EVENT&freq=DAILY" + MARCH);
    String records = browser.get("LOGParser?Type=LOGFILE").body();
    // The daily EVENT view holds only record 2, whose event id 2001 the string table translates.
    assertTrue(records.contains("<RECORDNO>2</RECORDNO>") && records.contains("<EVENTTEXT>Service started</EVENTTEXT>"));
    assertFalse(Files.exists(browser.sessionDir().resolve("eventlog")));
    // The saved file is deleted after the first send, so the second request gets an empty body.
    assertEquals("", browser.get("LOGParser?Type=LOGFILE").body());
  }

  @Test
  public void chartCountsTheVirusesASample() throws Exception {
    String day = browser.get("LOGParser?Type=Chart&log=SCAN&freq=DAILY" + MARCH).body();
    // In the hourly samples, the virus records at 9:15 and 9:40 fill hour 9 and the one at 14:00
    // fills hour 14. The second row counts the Repaired ones, at 9:15 and 14:00.
    assertTrue(day, day.contains("<td>0,0,0,0,0,0,0,0,0,2,0,0,0,0,1,0,0,0,0,0,0,0,0,0</td>"));
    assertTrue(day.contains("<td>0,0,0,0,0,0,0,0,0,1,0,0,0,0,1,0,0,0,0,0,0,0,0,0</td>"));
    assertTrue(day.contains("<th>url_0_9</th><td>LOGParser?startdate=10&amp;startmonth=3&amp;startyear=2026&amp;log=SCAN"
        + "&amp;Lang=en&amp;Type=Log&amp;freq=DAILY</td>"));
    assertTrue(day.contains("<th>title</th><td>Viruses found and repaired</td>"));

    String week = browser.get("LOGParser?Type=Chart&log=SCAN&freq=LAST7DAYS&startdate=11&startmonth=3&startyear=2026").body();
    // The seven days end on 11 March and are labelled 5 to 11. The three virus records of the 10th
    // fall on the sixth day, and the record of the 11th has no VIRUSNAME.
    assertTrue(week.contains("<td>0,0,0,0,0,3,0</td>") && week.contains("<td>5,6,7,8,9,10,11</td>"));
    assertTrue(week.contains("Type=Chart&amp;freq=DAILY"));

    String events = browser.get("LOGParser?Type=Chart&log=EVENT&freq=DAILY" + MARCH).body();
    // EVENT records carry no VIRUSNAME, so the chart finds nothing to plot.
    assertTrue(events.contains("No records") && !events.contains("samplevalues"));
  }

  @Test
  public void topTenCountsTheSortFieldMostFirst() throws Exception {
    String page = browser.get("LOGParser?Type=Top&log=SCAN" + MARCH).body();
    // EICAR appears twice and Other once, most first.
    assertTrue(page, page.contains("<th>samplelabels</th><td>EICAR,Other</td>"));
    assertTrue(page.contains("<th>samplevalues_0</th><td>2,1</td>"));
    assertTrue(page.contains("<th>title</th><td>The ten viruses found most</td>"));

    // the previous and next periods keep the filter
    page = browser.get("LOGParser?Type=Top&log=SCAN&ACTION=Deleted" + MARCH).body();
    // With ACTION=Deleted, only record 3 remains.
    assertTrue(page, page.contains("<td>EICAR</td>") && page.contains("ACTION=Deleted&amp;startdate=1&amp;startmonth=2"));
  }

  @Test
  public void csvFileIsWrittenAndItsLinkFetchesIt() throws Exception {
    // Adds a third file whose virus name holds quotes and a comma.
    write(home.resolve("WEB-INF/log/20260312.xml"), "<LOG>" + record("SCAN", at(2026, 3, 12, 8, 0),
        "VIRUSNAME=\"&quot;Q&quot;, x\" ACTION=\"Repaired\"") + "</LOG>");
    String page = browser.get("LOGParser?Type=CSV&log=SCAN&ACTION=Repaired" + MARCH).body();
    String link = page.replaceAll("(?s).*href=\"/([^\"]*log.csv)\".*", "$1");
    String[] lines = browser.get(link).body().split("\n");
    // A header line plus the three Repaired SCAN records: 1, 4 and the new one of the 12th.
    assertEquals(4, lines.length);
    assertTrue(lines[0].startsWith("Local time (s),Local time,Local date,"));
    assertTrue(lines[1].contains(",1001,\"Virus found\",1,\"Infected file\",,\"\",EICAR,Repaired,"));
    assertTrue(lines[2].contains(",Other,Repaired,"));
    // The quotes are doubled, and the field is quoted because of its comma.
    assertTrue(lines[3], lines[3].contains(",\"\"\"Q\"\", x\",Repaired,"));
  }

  @Test
  public void recordShowsOneRecordWithItsTexts() throws Exception {
    String page = browser.get("LOGParser?Type=RECORD&RecordNo=3").body();
    // Record 3 is the Deleted one, with reason 2.
    assertTrue(page.contains("<th>RECORDNO</th><td>3</td>") && page.contains("<th>ACTION</th><td>Deleted</td>"));
    assertTrue(page.contains("<th>EVENTTEXT</th><td>Virus found</td>"));
    assertTrue(page.contains("<th>REASONTEXT</th><td>Infected mail</td>"));
  }

  @Test
  public void badDatesAndUnknownUsersGetTheErrorPage() throws Exception {
    // A month that is not a number and 31 February both fail.
    for (String query : new String[] { "startmonth=x", "freq=DAILY&startdate=31&startmonth=2&startyear=2026" })
      assertTrue(browser.get("LOGParser?log=SCAN&" + query).body().contains("The date is not a valid date."));
    String range = "LOGParser?log=SCAN&freq=BYRANGE&startdate=5&startmonth=3&startyear=2026&endmonth=3&endyear=2026";
    assertTrue(browser.get(range + "&enddate=4").body().contains("The end date is before the start date."));
    // An end date equal to the start date is accepted.
    assertTrue(browser.get(range + "&enddate=5").body().contains("SCAN PERIOD 05/03/2026 - 05/03/2026"));

    // A wrong password gets the access-denied page.
    String denied = new Browser("admin:wrong").get("LOGParser?log=SCAN").body();
    assertTrue(denied.contains("<h1>Access denied</h1>"));
  }
}
