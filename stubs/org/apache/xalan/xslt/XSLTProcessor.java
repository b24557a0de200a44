// Stand-in for the Xalan 1 API, which no registry serves: hands the transformation on to JAXP.
package org.apache.xalan.xslt;

import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.xalan.xpath.XString;
import org.xml.sax.SAXException;

public class XSLTProcessor
{
    private final Map<String, XString> m_params = new HashMap<>();

    public void setStylesheetParam(String key, XString value)
    {
        m_params.put(key, value);
    }

    public void process(XSLTInputSource xml, XSLTInputSource xsl, XSLTResultTarget result) throws SAXException
    {
        try
        {
            Transformer transformer = TransformerFactory.newInstance().newTransformer(xsl.getSource());
            for (Map.Entry<String, XString> param : m_params.entrySet())
                transformer.setParameter(param.getKey(), param.getValue().str());
            if (result.getEncoding() != null)
                transformer.setOutputProperty(OutputKeys.ENCODING, result.getEncoding());
            transformer.transform(xml.getSource(), new StreamResult(result.getByteStream()));
        }
        catch (TransformerException e)
        {
            throw new SAXException(e);
        }
    }
}
