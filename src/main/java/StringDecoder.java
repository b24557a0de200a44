import java.io.UnsupportedEncodingException;

/**
 * A request value that the container decoded as ISO-8859-1, decoded again with its real encoding.
 */
public class StringDecoder
{
    private final String m_str;

    public StringDecoder(String str, String strEncoding) throws UnsupportedEncodingException
    {
        m_str = new String(str.getBytes("ISO-8859-1"), strEncoding);
    }

    public String toString()
    {
        return m_str;
    }
}
