/*
 * Turns the log records that LogFilter passes into RECORD elements of an output document. Each
 * holds the record number, every attribute, the event and reason texts from the string table, and
 * the message text. One constructor selects a page of a period's passing records; the other sets
 * no period and selects a single record by its number. scanRecords runs the scan and returns how
 * many records passed.
 */
import java.util.GregorianCalendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Writes log records as RECORD elements: a page of the period's records, or one record by its
 * number.
 */
public class VWRecords extends LogFilter {
  private Document m_doc;
  private Node m_loginfo;
  private Document m_outDoc;
  private Node m_records;
  private STRTable m_table;
  private long m_position;
  private long m_count;
  /**
   * -1 selects page mode; the single-record constructor replaces it with the wanted number.
   */
  private long m_recordNo = -1;

  // Appends the passing records from index position (0-based), at most records of them (max
  // when records is 0).
  public VWRecords(Document doc, Node loginfo, Document outDoc, Node recordsNode, STRTable table,
      GregorianCalendar startdate, GregorianCalendar enddate, int reportFreq, long position, long records, long max) {
    m_doc = doc;
    m_loginfo = loginfo;
    m_outDoc = outDoc;
    m_records = recordsNode;
    m_table = table;
    m_position = position;
    // Zero records means as many as max.
    m_count = (records == 0) ? max : records;
    setPeriod(startdate, enddate, reportFreq);
  }

  // Appends the record numbered recordNo to loginfo.
  public VWRecords(Document doc, Node loginfo, STRTable table, long recordNo) {
    m_doc = doc;
    m_loginfo = loginfo;
    m_outDoc = doc;
    m_records = loginfo;
    m_table = table;
    m_recordNo = recordNo;
  }

  public long scanRecords() {
    // The count covers every passing record, not only the ones appended.
    return scanPeriod(m_doc, m_loginfo);
  }

  public void LoggedEvent(long recordNo, Attributes attrs, String msgdata) {
    // m_passed was already raised for this record, so index is its 0-based place among passing
    // records. For example, passing records 1, 3, 4 and 5 with position 1 and records 2 give
    // indexes 1 and 2, which are records 3 and 4.
    long index = m_passed - 1;
    if (m_recordNo >= 0 ? recordNo != m_recordNo : (index < m_position || index >= m_position + m_count))
      return;
    Element record = m_outDoc.createElement("RECORD");
    m_records.appendChild(record);
    appendValue(record, "RECORDNO", "" + recordNo);
    for (int i = 0; i < attrs.getLength(); i++)
      appendValue(record, attrs.getQName(i), attrs.getValue(i));
    appendValue(record, "EVENTTEXT", m_table.translateEvent(attrs.getValue("EVENTID")));
    appendValue(record, "REASONTEXT", m_table.translateReason(attrs.getValue("REASON")));
    appendValue(record, "MESSAGE", msgdata);
  }

  private void appendValue(Node node, String name, String value) {
    Node child = m_outDoc.createElement(name);
    node.appendChild(child);
    child.appendChild(m_outDoc.createTextNode(value));
  }
}
