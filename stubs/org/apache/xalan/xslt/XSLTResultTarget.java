// Stand-in for the Xalan 1 API, which no registry serves: where a transformation writes its output.
package org.apache.xalan.xslt;

import java.io.OutputStream;

public class XSLTResultTarget
{
    private final OutputStream m_out;
    private String m_encoding;

    public XSLTResultTarget(OutputStream out)
    {
        m_out = out;
    }

    public void setEncoding(String encoding)
    {
        m_encoding = encoding;
    }

    OutputStream getByteStream()
    {
        return m_out;
    }

    String getEncoding()
    {
        return m_encoding;
    }
}
