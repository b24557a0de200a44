// Stand-in for the Xalan 1 API, which no registry serves: makes empty DOM documents through JAXP.
package org.apache.xalan.xpath.xdom;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class XercesLiaison
{
    public Document createDocument() throws ParserConfigurationException
    {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }
}
