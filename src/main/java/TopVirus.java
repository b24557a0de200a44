/*
 * Counts the period's records that carry a virus name, keyed by the value of the chosen field, as
 * LogFilter hands them in. On the first read it ranks the counts into a cached list and serves its
 * first size entries by index. A record arriving after a read drops that cache, so the next read
 * ranks again.
 */
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Map;

import org.xml.sax.Attributes;

/**
 * Counts the virus records of the period by the value of one field, most first.
 */
public class TopVirus extends LogFilter {
  private Hashtable<String, Long> m_counts = new Hashtable<>();
  private ArrayList<Map.Entry<String, Long>> m_top;
  private int m_size;
  private String m_sortField;

  public TopVirus(GregorianCalendar startdate, GregorianCalendar enddate, int reportFreq, int size, String sortField) {
    setPeriod(startdate, enddate, reportFreq);
    setVirusFilter();
    m_size = size;
    m_sortField = sortField;
  }

  public void LoggedEvent(long recordNo, Attributes attrs, String msgdata) {
    String value = attrs.getValue(m_sortField);
    // A record without the sort field adds to no count.
    if (null != value)
      m_counts.merge(value, 1L, Long::sum);
    m_top = null;
  }

  private Map.Entry<String, Long> getTop(int i) {
    if (null == m_top) {
      m_top = new ArrayList<>(m_counts.entrySet());
      // Most first; equal counts in name order.
      m_top.sort(Collections.reverseOrder(Map.Entry.<String, Long>comparingByValue())
          .thenComparing(Map.Entry.comparingByKey()));
    }
    // Indexes past size, or past the number of distinct values, give null. For example, size 10
    // with EICAR 2 and Other 1 yields EICAR, then Other, then null from index 2, which the getters
    // turn into null and 0.
    return (i < Math.min(m_size, m_top.size())) ? m_top.get(i) : null;
  }

  public String getTopVirusName(int i) {
    Map.Entry<String, Long> top = getTop(i);
    return (null == top) ? null : top.getKey();
  }

  public long getTopVirusCount(int i) {
    Map.Entry<String, Long> top = getTop(i);
    return (null == top) ? 0 : top.getValue();
  }
}
