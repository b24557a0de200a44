// Stand-in for the Xalan 1 API, which no registry serves: a document or stylesheet, as a node or a file path.
package org.apache.xalan.xslt;

import java.io.File;

import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

public class XSLTInputSource
{
    private final Source m_source;

    public XSLTInputSource(String path)
    {
        m_source = new StreamSource(new File(path));
    }

    public XSLTInputSource(Node node)
    {
        m_source = new DOMSource(node);
    }

    Source getSource()
    {
        return m_source;
    }
}
