import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads the event logs (every *.xml file of the log folder, in name order; each element inside
 * <LOG> is a record) and hands each record that passes the filters to LoggedEvent. Records are
 * numbered from 1 across all files and types.
 */
public abstract class LogFilter extends SaxFilter {
  static final long DAY = 24L * 60 * 60 * 1000;

  protected long m_from;
  protected long m_to;
  private boolean m_dateRange;
  private boolean m_virusOnly;
  private String m_type;
  private Hashtable<String, String> m_attributes = new Hashtable<>();
  private Hashtable<String, Boolean> m_equal = new Hashtable<>();
  private long m_recordNo;
  // How many records have passed so far in this scan.
  protected long m_passed;
  private Attributes m_attrs;

  public LogFilter() {
    setRecordType("LOG");
  }

  public abstract void LoggedEvent(long recordNo, Attributes attrs, String msgdata);

  // Records pass when GMTIME * 1000 lies in [from, to).
  public void setDateRange(long from, long to) {
    m_from = from;
    m_to = to;
    m_dateRange = true;
  }

  // The period rule of CSVRecords: 0 the start day, 1 the start month, 2 the seven days ending
  // on the start day, 3 the start day to the end day.
  protected void setPeriod(GregorianCalendar startdate, GregorianCalendar enddate, int reportFreq) {
    long start = startdate.getTime().getTime();
    switch (reportFreq) {
      case 0:
        setDateRange(start, start + DAY);
        break;
      case 1:
        setDateRange(start, start + DAY * startdate.getActualMaximum(Calendar.DAY_OF_MONTH));
        break;
      case 2:
        setDateRange(start - 6 * DAY, start + DAY);
        break;
      case 3:
        setDateRange(start, enddate.getTime().getTime() + DAY);
        break;
    }
  }

  public void setVirusFilter() {
    m_virusOnly = true;
  }

  // Records pass when the field equals the value (bEqual) or differs from it (!bEqual).
  public void setFilterAttribute(String name, String value, boolean bEqual) {
    m_attributes.put(name, value);
    m_equal.put(name, Boolean.valueOf(bEqual));
  }

  public void setRecordType(ResourceBundle search, String type) {
    m_type = type;
  }

  public long scanPeriod(Document doc, Node loginfo) {
    m_recordNo = 0;
    m_passed = 0;
    File[] files = new File(WSServletUtils.getXMLLogPath()).listFiles((dir, name) -> name.endsWith(".xml"));
    if (files != null) {
      Arrays.sort(files);
      for (File file : files)
        scanFile(file.getPath(), false);
    }
    return m_passed;
  }

  boolean passes(String type, Attributes attrs) {
    if (m_type != null && !m_type.equals(type))
      return false;
    if (m_virusOnly && attrs.getValue("VIRUSNAME") == null)
      return false;
    if (m_dateRange) {
      String gmtime = attrs.getValue("GMTIME");
      if (gmtime == null)
        return false;
      long time = Long.parseLong(gmtime) * 1000L;
      if (time < m_from || time >= m_to)
        return false;
    }
    for (Map.Entry<String, String> e : m_attributes.entrySet()) {
      if (e.getValue().equals(attrs.getValue(e.getKey())) != m_equal.get(e.getKey()))
        return false;
    }
    return true;
  }

  public void FieldEvent(String tag, Attributes attrs) {
    m_recordNo++;
    m_attrs = new AttributesImpl(attrs);
  }

  public void SaxInfo(String name, String data) {
    if (passes(name, m_attrs)) {
      m_passed++;
      LoggedEvent(m_recordNo, m_attrs, data);
    }
  }
}
