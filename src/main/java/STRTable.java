import java.util.Hashtable;

import org.xml.sax.Attributes;

/**
 * The texts of the event and reason ids: StringTables.xml holds
 * <STRINGTABLES><EVENT ID TEXT/>...<REASON ID TEXT/>...</STRINGTABLES>.
 */
public class STRTable extends SaxFilter {
  private Hashtable<String, String> m_events = new Hashtable<>();
  private Hashtable<String, String> m_reasons = new Hashtable<>();

  public STRTable(String path) {
    setRecordType("STRINGTABLES");
    scanFile(path, false);
  }

  public void FieldEvent(String tag, Attributes attrs) {
    String id = attrs.getValue("ID");
    String text = attrs.getValue("TEXT");
    if (null == id || null == text)
      return;
    if (tag.equals("EVENT"))
      m_events.put(id, text);
    else if (tag.equals("REASON"))
      m_reasons.put(id, text);
  }

  public void SaxInfo(String name, String data) {
  }

  // An unknown id stands for itself; a missing one gives "".
  private static String translate(Hashtable<String, String> table, String id) {
    if (null == id)
      return "";
    String text = table.get(id);
    return (null == text) ? id : text;
  }

  public String translateEvent(String id) {
    return translate(m_events, id);
  }

  public String translateReason(String id) {
    return translate(m_reasons, id);
  }
}
