import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;

/**
 * Copies each <PARAM NAME VALUE/> of one section of xml/<lang>/<file> under a node, as
 * <PARAM><NAME/><VALUE/></PARAM>.
 */
public class LOGConfig extends SaxFilter {
  private Document m_doc;
  private Node m_node;

  public LOGConfig(Document doc, String file, String section, String lang, Node node) {
    m_doc = doc;
    m_node = node;
    setRecordType(section);
    // The scan runs inside the constructor, so the document and node must be stored before this
    // call.
    scanFile(WSServletUtils.getXMLFilePath() + lang + WSServletUtils.m_strPathSep + file, false);
  }

  public void FieldEvent(String tag, Attributes attrs) {
    if (!tag.equals("PARAM"))
      return;
    Element param = m_doc.createElement("PARAM");
    m_node.appendChild(param);
    appendValue(param, "NAME", attrs.getValue("NAME"));
    appendValue(param, "VALUE", attrs.getValue("VALUE"));
  }

  private void appendValue(Node node, String name, String value) {
    Node child = m_doc.createElement(name);
    node.appendChild(child);
    // A missing attribute still gets its element, holding empty text.
    child.appendChild(m_doc.createTextNode(null == value ? "" : value));
  }

  public void SaxInfo(String name, String data) {
  }
}
