// Stand-in for the Xalan 1 API, which no registry serves.
package org.apache.xalan.xslt;

import org.xml.sax.SAXException;

public class XSLTProcessorFactory
{
    public static XSLTProcessor getProcessor() throws SAXException
    {
        return new XSLTProcessor();
    }
}
