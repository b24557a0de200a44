/*
 * Checks the log report classes against small XML logs written by writeLogs: the periods a scan
 * covers, the type and attribute filters, paging, the hourly virus counts, the top-names order and
 * the CSV date columns. Each test writes its own log first, then runs a scanner or counter and
 * reads what it appended to a RECORDS element or what its getters return. The scan helpers build a
 * fresh RECORDS element for every call, so results never mix. The expected RECORDNO strings list
 * each record's position in the log, counted from 1, in document order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.xalan.xpath.xdom.XercesLiaison;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The rules under the reports: the periods, the filters, paging, the top ten order and the CSV dates. */
public class LogFilterTest extends WebAppFixture {
  static final STRTable NO_TEXTS = new STRTable("none");
  /**
   * One calendar shared by the tests that look at 10 March 2026 alone, at local midnight.
   */
  static final GregorianCalendar MARCH_10 = day(2026, 3, 10);

  /**
   * GregorianCalendar counts months from 0, so day(2026, 3, 10) passes month 2, which is March.
   */
  static GregorianCalendar day(int year, int month, int day) {
    return new GregorianCalendar(year, month - 1, day);
  }

  static VWRecords scanner(Element recordsNode, GregorianCalendar start, GregorianCalendar end, int freq,
      long position, long records) {
    // The owner document is passed so the scanner can create RECORDNO elements that belong to the
    // same document as recordsNode. The last argument, 3, is the page size the paging test sees
    // when records is 0.
    return new VWRecords(null, null, recordsNode.getOwnerDocument(), recordsNode, NO_TEXTS, start, end, freq,
        position, records, 3);
  }

  /** The RECORDNOs that the scanner appends. */
  static String scan(VWRecords scanner, Element recordsNode) {
    scanner.scanRecords();
    return numbers(recordsNode);
  }

  static String numbers(Element recordsNode) {
    // getElementsByTagName finds every descendant RECORDNO in document order, and the values are
    // joined with commas, for example "2,3,4,5". No matches give an empty string.
    NodeList numbers = recordsNode.getElementsByTagName("RECORDNO");
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < numbers.getLength(); i++)
      s.append(i == 0 ? "" : ",").append(numbers.item(i).getTextContent());
    return s.toString();
  }

  static String scan(GregorianCalendar start, GregorianCalendar end, int freq) throws Exception {
    // Each call starts at position 0 and asks for 100 records, so paging never cuts the seven
    // records these tests write.
    Element recordsNode = new XercesLiaison().createDocument().createElement("RECORDS");
    return scan(scanner(recordsNode, start, end, freq, 0, 100), recordsNode);
  }

  @Test
  public void periodsCoverTheMonthTheSevenDaysAndTheRangeToItsEndDay() throws Exception {
    // The records are numbered 1 to 7 in order: Jan 31 23:59, Feb 1 00:00, Feb 21 23:59, Feb 22
    // 00:00, Feb 28 23:59, Mar 1 00:00 and Mar 3 12:00.
    writeLogs("a.xml", record("SCAN", at(2026, 1, 31, 23, 59), "") + record("SCAN", at(2026, 2, 1, 0, 0), "")
        + record("SCAN", at(2026, 2, 21, 23, 59), "") + record("SCAN", at(2026, 2, 22, 0, 0), "")
        + record("SCAN", at(2026, 2, 28, 23, 59), "") + record("SCAN", at(2026, 3, 1, 0, 0), "")
        + record("SCAN", at(2026, 3, 3, 12, 0), ""));
    // Freq 1 from Feb 1 gives all of February: records 2 to 5, leaving out Jan 31 23:59 and Mar 1
    // 00:00 on either side.
    assertEquals("2,3,4,5", scan(day(2026, 2, 1), null, 1));
    // Freq 2 gives the seven days that end on Feb 28, Feb 22 to 28: Feb 22 00:00 is in and Feb 21
    // 23:59 is out.
    assertEquals("4,5", scan(day(2026, 2, 28), null, 2));
    // Freq 3 runs to the end of the end day, so Mar 3 12:00 counts even though day() sets the end
    // to midnight on Mar 3.
    assertEquals("5,6,7", scan(day(2026, 2, 28), day(2026, 3, 3), 3));
    assertEquals("6", scan(day(2026, 3, 1), null, 0));
  }

  @Test
  public void filtersPassTheTypeTheAttributeAndTheVirusRecordsAlone() throws Exception {
    // Record 1 is a repaired virus at 1:00, record 2 a repaired EVENT, record 3 a repaired SCAN
    // with no virus name, and record 4 a deleted virus at 2:30.
    writeLogs("a.xml", record("SCAN", at(2026, 3, 10, 1, 0), "VIRUSNAME=\"A\" ACTION=\"Repaired\"")
        + record("EVENT", at(2026, 3, 10, 1, 0), "ACTION=\"Repaired\"")
        + record("SCAN", at(2026, 3, 10, 2, 0), "ACTION=\"Repaired\"")
        + record("SCAN", at(2026, 3, 10, 2, 30), "VIRUSNAME=\"B\" ACTION=\"Deleted\""));
    Document doc = new XercesLiaison().createDocument();
    Element scans = doc.createElement("RECORDS");
    VWRecords scanner = scanner(scans, MARCH_10, null, 0, 0, 100);
    // The type filter drops record 2, the EVENT.
    scanner.setRecordType(null, "SCAN");
    assertEquals("1,3,4", scan(scanner, scans));
    Element repaired = doc.createElement("RECORDS");
    scanner = scanner(repaired, MARCH_10, null, 0, 0, 100);
    // The attribute filter keeps every type with ACTION="Repaired" and drops record 4, whose
    // action is Deleted.
    scanner.setFilterAttribute("ACTION", "Repaired", true);
    assertEquals("1,2,3", scan(scanner, repaired));

    VirusCounter counter = new VirusCounter(MARCH_10, null, 0, true);
    // Only records 1 and 4 carry VIRUSNAME, so the count is 2.
    assertEquals(2, counter.scanPeriod(null, null));
    VirusStats twoAm = counter.getVirusStats().get(2);
    // One entry per hour of the day. Record 3 is repaired at 2:00 but has no virus name, so hour 2
    // shows one found and none repaired.
    assertEquals(24, counter.getVirusStats().size());
    assertEquals(1, twoAm.getVirusesFound());
    assertEquals(0, twoAm.getVirusesRepaired());
    assertEquals(1, counter.getVirusStats().get(1).getVirusesRepaired());
  }

  @Test
  public void pagingTakesRecordsFromThePositionAndMaxWhenRecordsIsZero() throws Exception {
    String records = "";
    for (int i = 0; i < 5; i++)
      records += record("SCAN", at(2026, 3, 10, i, 0), "");
    writeLogs("a.xml", records);
    Document doc = new XercesLiaison().createDocument();
    // Each case is {position, records}. {1, 2} skips one record and takes two; {0, 0} takes three;
    // {4, 0} reaches only the last record.
    long[][] cases = { { 1, 2 }, { 0, 0 }, { 4, 0 } };
    String[] expected = { "2,3", "1,2,3", "5" };
    for (int i = 0; i < cases.length; i++) {
      Element recordsNode = doc.createElement("RECORDS");
      // scanRecords returns 5 in every case, the number of matching records rather than the size
      // of the page.
      assertEquals(5, scanner(recordsNode, MARCH_10, null, 0, cases[i][0], cases[i][1]).scanRecords());
      assertEquals(expected[i], numbers(recordsNode));
    }
  }

  @Test
  public void topTenIsMostFirstThenByNameAndStopsAtItsSize() throws Exception {
    String records = "";
    // The counts come to A 3, B 2, C 2 and D 1.
    for (String name : new String[] { "D", "C", "B", "A", "C", "A", "B", "A" })
      records += record("SCAN", at(2026, 3, 10, 1, 0), "VIRUSNAME=\"" + name + "\"");
    // The trailing record has no VIRUSNAME, which is why scanPeriod reports 8 and not 9.
    writeLogs("a.xml", records + record("SCAN", at(2026, 3, 10, 1, 0), ""));
    TopVirus top = new TopVirus(MARCH_10, null, 0, 2, "VIRUSNAME");
    assertEquals(8, top.scanPeriod(null, null));
    assertEquals("A", top.getTopVirusName(0));
    assertEquals(3, top.getTopVirusCount(0));
    // B and C tie at 2, and B comes first by name. The list size of 2 then leaves out C and D.
    assertEquals("B", top.getTopVirusName(1));
    assertEquals(2, top.getTopVirusCount(1));
    // An index past the list size gives a null name and a count of 0.
    assertNull(top.getTopVirusName(2));
    assertEquals(0, top.getTopVirusCount(2));
  }

  @Test
  public void csvDatesFollowTheFormatsUkUsAndDefault() throws Exception {
    // clear() zeroes every field, the milliseconds included, before the time is set. Month 11 is
    // December, so noon is 17 December 2026 12:00:05 GMT in seconds.
    long noon = new GregorianCalendar(TimeZone.getTimeZone("GMT")) {
      {
        clear();
        set(2026, 11, 17, 12, 0, 5);
      }
    }.getTimeInMillis() / 1000;
    writeLogs("a.xml", record("SCAN", noon, "VIRUSNAME=\"A\""));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    OutputStreamWriter writer = new OutputStreamWriter(bytes, "ISO-8859-1");
    CSVRecords csv = new CSVRecords(writer, NO_TEXTS, day(2026, 12, 17), null, 0, "SCAN", "en");
    csv.scanPeriod(null, null);
    writer.close();
    String row = bytes.toString("ISO-8859-1").split("\n")[1];
    // Both time columns print 12:00:05 whatever the machine's zone, and the dates follow day/month
    // for UK and month/day for US.
    assertTrue(row, row.startsWith(noon + ",12:00:05,17/12/2026," + noon + ",12:00:05,12/17/2026,"));
    // The third date column leaves the hour open and allows days 16 to 18, so this check holds in
    // any time zone.
    assertTrue(row, row.matches(".*,\\d\\d:\\d\\d:05,1[678]-Dec-2026,.*"));
  }
}
