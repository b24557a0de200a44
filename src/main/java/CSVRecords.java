/*
 * Writes log records to an output stream as CSV rows. The constructor turns the report frequency
 * into a time window and passes it, with a virus filter, to LogFilter. It then parses a
 * per-language CSV.xml through the nested CSVInfo handler, which prints the header titles and
 * records each column's XML attribute name and format. LoggedEvent writes one row per record: raw
 * and formatted times, then each listed attribute, with translated text after event, reason and
 * severity codes. Write errors are caught and dropped in the print helpers.
 */
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.xml.sax.Attributes;

public class CSVRecords extends LogFilter {
  OutputStreamWriter out;
  STRTable m_STRtranslate;
  CSVInfo m_csvinfo;
  String m_strlang;

  /**
   * m_list and m_format stay parallel, one entry per field element, and either entry may be null;
   * LoggedEvent reads formats at indexes 2, 5 and 7, so CSV.xml needs at least eight fields.
   */
  public static class CSVInfo extends SaxFilter {
    ArrayList<String> m_list;
    ArrayList<String> m_format;
    private final CSVRecords records;

    public CSVInfo(CSVRecords records, String recordtype, String strlang) {
      this.records = records;
      String name = WSServletUtils.getXMLFilePath() + strlang + "/CSV.xml";
      setRecordType(recordtype);
      m_list = new ArrayList<>();
      m_format = new ArrayList<>();
      // FieldEvent calls back into records while this scan runs, so records and both lists are set
      // first, and the titles are written before the outer constructor's println ends the header
      // line.
      scanFile(name, false);
    }

    public void FieldEvent(final String tag, final Attributes attrs) {
      // Retrieve the attributes
      String title = attrs.getValue("TITLE");
      if (null == title) {
        title = "??";
      }
      // Every title is followed by a comma, so the header line ends with a trailing comma.
      records.print(title + ",");
      String xmlname = attrs.getValue("XMLNAME");
      m_list.add(xmlname);
      String format = attrs.getValue("FORMAT");
      m_format.add(format);
    }

    public void SaxInfo(final String name, final String data) {
      // Do nothing
    }
  }

  CSVRecords(OutputStreamWriter out, STRTable strtranslate, GregorianCalendar startdate, GregorianCalendar enddate,
      int reportFreq, String recordtype, String strlang) {
    long start = startdate.getTime().getTime();
    long end;
    // The range spans whole days from the start; for reportFreq 2 the start is moved back one
    // week from the end.
    switch (reportFreq) {
      case 0:
        end = start + DAY;
        break;
      case 2:
        end = start + DAY;
        start = end - 7 * DAY;
        break;
      case 1:
        // This spans the start month's actual length in days.
        end = start + DAY * startdate.getActualMaximum(Calendar.DAY_OF_MONTH);
        break;
      case 3:
        // Adding one DAY takes in the whole end day as well.
        end = enddate.getTime().getTime() + DAY;
        break;
      default:
        // Any other frequency returns before out and m_csvinfo are set, so no header is written.
        return;
    }
    setDateRange(start, end);
    setVirusFilter();
    this.out = out;
    m_STRtranslate = strtranslate;
    m_strlang = strlang;
    m_csvinfo = new CSVInfo(this, recordtype, strlang);
    println("");
  }

  private void print(String s) {
    try {
      out.write(s);
    } catch (IOException e) {
    }
  }

  // A logged value as one CSV field: quoted, its quotes doubled, when it holds a comma, a quote
  // or a line break.
  private static String csvField(String s) {
    if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0)
      return s;
    // For example, ab"c is written as "ab""c".
    return "\"" + s.replace("\"", "\"\"") + "\"";
  }

  private void print(int i) {
    try {
      out.write(Integer.toString(i));
    } catch (IOException e) {
    }
  }

  private void println(String s) {
    try {
      out.write(s + "\n");
    } catch (IOException e) {
    }
  }

  private String gettwodno(int i) throws IOException {
    // Pads to two digits: 7 gives "07", while 12 is returned unchanged.
    if (i < 10)
      return "0" + i;
    return "" + i;
  }

  private void twodno(int i) throws IOException {
    print(gettwodno(i));
  }

  private void DisplayDateTime(String secstring, TimeZone tz, String format) throws IOException {
    // The string holds seconds since the epoch; a null or non-numeric value throws
    // NumberFormatException, which LoggedEvent does not catch.
    Date date = new Date(Long.parseLong(secstring) * 1000L);
    Calendar calendar = new GregorianCalendar(tz);
    calendar.setTime(date);
    int hour = calendar.get(Calendar.HOUR);
    // HOUR runs from 0 to 11, so 3 PM gives 15 and noon gives 12.
    if (calendar.get(Calendar.AM_PM) == Calendar.PM)
      hour += 12;
    twodno(hour);
    print(":");
    twodno(calendar.get(Calendar.MINUTE));
    print(":");
    twodno(calendar.get(Calendar.SECOND));
    print(",");
    if (null == format) {
      format = "default";
    }
    if (format.equals("UK")) {
      twodno(calendar.get(Calendar.DAY_OF_MONTH));
      print("/");
      twodno(calendar.get(Calendar.MONTH) + 1);
      print("/");
      print(calendar.get(Calendar.YEAR));
    } else if (format.equals("US")) {
      twodno(calendar.get(Calendar.MONTH) + 1);
      print("/");
      twodno(calendar.get(Calendar.DAY_OF_MONTH));
      print("/");
      print(calendar.get(Calendar.YEAR));
    } else {
      twodno(calendar.get(Calendar.DAY_OF_MONTH));
      print("-");
      // The month name comes from a language key such as Month_03 for March.
      print(WSServletUtils.GetLanguageString(m_strlang, "EventLog", "Month_" + gettwodno(calendar.get(Calendar.MONTH) + 1)));
      print("-");
      print(calendar.get(Calendar.YEAR));
    }
    print(",");
  }

  public void LoggedEvent(long recordNo, Attributes attrs, String msgdata) {
    // Select the appropriate time zone
    TimeZone tz = TimeZone.getTimeZone("GMT");
    String displaystr;
    try {
      displaystr = attrs.getValue("LOCALTIME");
      // This is the message time; display it in GMT so that
      // no further offset is applied to it.
      print(displaystr);
      print(",");
      // Each DisplayDateTime call writes two columns, time then date, so local seconds, time and
      // date fill columns 0 to 2; GMT takes 3 to 5; the default-zone copy takes 6 and 7.
      DisplayDateTime(displaystr, tz, m_csvinfo.m_format.get(2));
      displaystr = attrs.getValue("GMTIME");
      print(displaystr);
      print(",");
      DisplayDateTime(displaystr, tz, m_csvinfo.m_format.get(5));
      // Display the date/time string in the current time zone instead
      DisplayDateTime(displaystr, TimeZone.getDefault(), m_csvinfo.m_format.get(7));
      for (int i = 0; i < m_csvinfo.m_list.size(); i++) {
        String id = m_csvinfo.m_list.get(i);
        // A field without XMLNAME writes nothing, not even a separator, while a missing attribute
        // still writes an empty field.
        if (null == id)
          continue;
        displaystr = attrs.getValue(id);
        if (null != displaystr)
          print(csvField(displaystr));
        print(",");
        // Each of these three codes gets a second column right after it, holding the translated
        // text in quotes with its quotes doubled.
        if (id.equals("EVENTID")) {
          print("\"");
          print(m_STRtranslate.translateEvent(attrs.getValue("EVENTID")).replace("\"", "\"\""));
          print("\"");
          print(",");
        } else if (id.equals("REASON")) {
          print("\"");
          print(m_STRtranslate.translateReason(attrs.getValue("REASON")).replace("\"", "\"\""));
          print("\"");
          print(",");
        } else if (id.equals("SEVERITY")) {
          print("\"");
          print(m_STRtranslate.translateReason(attrs.getValue("SEVERITY")).replace("\"", "\"\""));
          print("\"");
          print(",");
        }
      }
      // Each row ends with a trailing comma before the newline.
      println("");
    } catch (IOException e) {
    }
  }
}
