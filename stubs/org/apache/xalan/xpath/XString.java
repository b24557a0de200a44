// Stand-in for the Xalan 1 API, which no registry serves: a string value passed to a stylesheet.
package org.apache.xalan.xpath;

public class XString
{
    private final String m_str;

    public XString(String str)
    {
        m_str = str;
    }

    public String str()
    {
        return m_str;
    }
}
