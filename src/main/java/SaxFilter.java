import java.io.File;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX-parses a file and reports each element directly inside the elements named by
 * setRecordType: FieldEvent at its start, SaxInfo with its text at its end.
 */
public abstract class SaxFilter extends DefaultHandler {
  private String m_section;
  // 0 outside the section, 1 directly inside it, 2 inside one of its elements, ...
  private int m_depth;
  private StringBuilder m_text = new StringBuilder();

  public abstract void FieldEvent(String tag, Attributes attrs);

  public abstract void SaxInfo(String name, String data);

  public void setRecordType(String section) {
    m_section = section;
  }

  public void scanFile(String path, boolean validate) {
    try {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      factory.setValidating(validate);
      m_depth = 0;
      factory.newSAXParser().parse(new File(path), this);
    } catch (Exception e) {
      // A missing or broken file ends the scan quietly.
    }
  }

  public void startElement(String uri, String localName, String qName, Attributes attrs) {
    if (m_depth == 1) {
      m_text.setLength(0);
      FieldEvent(qName, attrs);
    }
    if (m_depth > 0 || qName.equals(m_section))
      m_depth++;
  }

  public void endElement(String uri, String localName, String qName) {
    if (m_depth > 0 && --m_depth == 1)
      SaxInfo(qName, m_text.toString());
  }

  public void characters(char[] ch, int start, int length) {
    if (m_depth > 1)
      m_text.append(ch, start, length);
  }
}
