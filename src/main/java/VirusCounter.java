import java.util.ArrayList;
import java.util.GregorianCalendar;

import org.xml.sax.Attributes;

/**
 * Counts the virus records of the period a sample: 24 hourly samples for a day, else one a day.
 * With total set, the records whose ACTION is Repaired are counted too.
 */
public class VirusCounter extends LogFilter {
  private ArrayList<VirusStats> m_stats = new ArrayList<>();
  private long m_sample;
  private boolean m_total;

  public VirusCounter(GregorianCalendar startdate, GregorianCalendar enddate, int reportFreq, boolean total) {
    setPeriod(startdate, enddate, reportFreq);
    setVirusFilter();
    m_total = total;
    m_sample = (reportFreq == 0) ? DAY / 24 : DAY;
    for (long time = m_from; time < m_to; time += m_sample)
      m_stats.add(new VirusStats());
  }

  public ArrayList<VirusStats> getVirusStats() {
    return m_stats;
  }

  public void LoggedEvent(long recordNo, Attributes attrs, String msgdata) {
    long time = Long.parseLong(attrs.getValue("GMTIME")) * 1000L;
    VirusStats stats = m_stats.get((int) ((time - m_from) / m_sample));
    stats.m_found++;
    if (m_total && "Repaired".equals(attrs.getValue("ACTION")))
      stats.m_repaired++;
  }
}
