/**
 * The counts of one sample of the virus chart.
 */
public class VirusStats {
  long m_found;
  long m_repaired;

  public long getVirusesFound() {
    return m_found;
  }

  public long getVirusesRepaired() {
    return m_repaired;
  }
}
