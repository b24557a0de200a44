/*
 * Serves a browser UI that edits XML configuration files through per-session copies and renders
 * them with XSLT. doGet and doPost first store the request, the response, a WSServletUtils helper
 * and two byte buffers in instance fields, then call GetRequestSettings and GetCommandLineParams,
 * whose fields the later helpers read without taking parameters; SingleThreadModel keeps the
 * container to one request per instance at a time while these fields are in use. A GET reports
 * login state, renders an XML file or one of its nodes through a stylesheet, or performs an action
 * that copies session files back, runs configuration scripts, resets the session or logs off. A
 * POST edits the session copy, either from ID-named form fields resolved through a hint node, a
 * tumbler path and an attribute, or by replacing a node with posted XML, and writes the file back
 * only on success. Pages collect in m_toPageCache and messages or raw replies in m_toErrCache, and
 * most requests end by sending one of the two.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.SingleThreadModel;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xalan.xpath.XString;
import org.apache.xalan.xslt.XSLTInputSource;
import org.apache.xalan.xslt.XSLTProcessor;
import org.apache.xalan.xslt.XSLTProcessorFactory;
import org.apache.xalan.xslt.XSLTResultTarget;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Implements ErrorHandler so that this one instance receives the validation messages of every
 * DOMParser it creates. Implements SingleThreadModel because each doGet or doPost overwrites the
 * request-scoped fields below at its start, and the helpers then read those fields directly.
 */
public class WSUIlet extends HttpServlet implements SingleThreadModel, ErrorHandler
{

    //	This servlet handles two kinds of request:-
    //
    //	1) GET requests, which render the session XML through an XSL
    //	   stylesheet to HTML or carry out an action (Apply, Cancel, ...).
    //	2) POST requests, which update the session XML file either from the
    //	   submitted form fields or, for Type=RAWXML, from a raw XML block
    //	   posted as the request body. The raw reply is plain "OK" or "FAILED".

    // At the most we need to loop down 200 levels.
    private static final int MAX_TUMBLERS = 200;

    private static final boolean m_bTestSSLConnection = false;

    // Controls whether ServletLog writes to the servlet log.
    private static final boolean m_bServletLog = true;

    /**
     * Set when the Type parameter equals RAWXML in any case. It selects the session file over the
     * language file when rendering, the raw-XML update path in doPost, and which buffer doPost
     * sends.
     */
    private boolean m_bRawXML = false;
    /**
     * Action code: 0 for a missing or unrecognised Action, otherwise 1 Apply, 2 Cancel, 3 Logoff,
     * 4 ServletLog, 5 ApplyRestart, 6 CheckLogin, 7 ApplyRestore. doGet switches on it.
     */
    private int     m_iCommand = 0;
    private String  m_strXMLFile = "";
    private String  m_strXSLFile = "";
    private String  m_strHTMLFile = "";
    /**
     * NodeID value, or empty. The element with this ID attribute is where form updates start, the
     * node that raw XML replaces, and the root handed to the stylesheet.
     */
    private String  m_strHintID = "";
    private String  m_strLang = "";
    private String  m_strCodeBase = "";
    private String  m_strAgent = "";
    private String  m_strAuthType = "";
    private String  m_strServerName = "";
    private String  m_strScheme = "";
    private int     m_iServerPort = 80;
    /**
     * Filled from each ID form field by SplitIntoNodeAndTumblersAndAttrib and read by
     * UpdateFormValues. m_strUpdateValue holds that field's cleaned value.
     */
    private String  m_strUpdateNode = "";
    private String  m_strUpdateAttrib = "";
    private String  m_strUpdateValue = "";
    /**
     * Error text for the raw-XML reply. It is cleared at the start of each update and set by the
     * catch blocks.
     */
    private String  m_strLastErrorString = "";
    /**
     * Zero-terminated list of 1-based element-child positions parsed from a field name.
     * UpdateFormValues reads entry L at depth L and stops descending at the first 0, so entries
     * after the terminator left over from earlier keys are never read.
     */
    private int []  m_iUpdateTumblerArray = new int[MAX_TUMBLERS];

    private WSServletUtils m_Utils = null;
    private HttpServlet m_Servlet = null;
    private HttpServletRequest m_Req = null;
    private HttpServletResponse m_Res = null;
    private ServletOutputStream	m_toClient = null;
    /**
     * The document that DoXmlUpdateFromForm is editing. UpdateFormValues uses it to create text
     * nodes, so it must be parsed before any update runs.
     */
    private Document    m_XMLDoc = null;
    /**
     * Both buffers are recreated for every request. The end of doGet or doPost chooses which one
     * reaches the client.
     */
    private ByteArrayOutputStream m_toErrCache = null;
    private ByteArrayOutputStream m_toPageCache = null;

    public WSUIlet()
    {
        super();
    }

    public String getServletInfo()
    {
        return "Example - UI Servlet v1.0 (c)2001 Example Software Inc. All Rights Reserved.";
    }

    /**
     * Looks up a localised message under this servlet's name in m_strLang. Until
     * GetCommandLineParams runs in a request, that field still holds the previous request's
     * language or the empty initial value.
     */
    private String loadString(String key)
    {
        return WSServletUtils.GetLanguageString(m_strLang, "WSUIlet", key);
    }

    private void SetErrorMsg(String str)
    {
        m_strLastErrorString = str;
    }

    /**
     * Returns the text last stored by SetErrorMsg. DoXmlUpdateFromRaw and doPost append it to
     * their FAILED replies.
     */
    String GetErrorMsg()
    {
        return m_strLastErrorString;
    }

    /**
     * Writes to the container log only while the m_bServletLog constant is true. The SAX callbacks
     * and the status and apply paths all log through here.
     */
    private void ServletLog(String strMsg)
    {
        if (m_bServletLog)
        {
           log(strMsg);
        }
    }

    /**
     * Appends a line ending and buffers the text in m_toErrCache rather than writing it to the
     * stream, so nothing is sent until the request's final output step. The bytes use the platform
     * default charset.
     */
    private void PostRawToClient(String strPost)
    {
        String strNewPost = strPost + "\r\n";
        m_toErrCache . writeBytes(strNewPost . getBytes());
    }

    /**
     * Works like PostRawToClient but wraps the text in a div, so each message becomes its own
     * block when doGet wraps the error buffer in an HTML page.
     */
    private void PostToClient(String strPost)
    {
        String strNewPost = "<div>" + strPost + "</div>\r\n";
        m_toErrCache . writeBytes(strNewPost . getBytes());
    }

    // Text shown as itself on a page: its markup characters as entities.
    private static String EscapeHTML(String str)
    {
        // The ampersand must be replaced first; otherwise the ampersands of the entities just
        // produced would be escaped again, turning < into &amp;lt; instead of &lt;. For example
        // a"<b> becomes a&quot;&lt;b&gt;.
        return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Writes straight to the response stream, bypassing the buffers; doGet calls it just before
     * copying out the error buffer. The title is inserted as given. An IOException here is
     * ignored, so the caller still goes on to write the body.
     */
    private void WriteHTMLHeader(String strText)
    {
        try
        {
            m_toClient.println("<HTML>");
            m_toClient.println("<HEAD>");
            m_toClient.println("<TITLE>" + strText + "</TITLE>");
            m_toClient.println("</HEAD>");
            m_toClient.println("<BODY bgColor=\"#ffefbd\">");
        }
        catch(IOException ignored)
        {
        }
    }

    /**
     * Closes the document opened by WriteHTMLHeader. Write failures are ignored here as well.
     */
    private void WriteHTMLFooter()
    {
        try
        {
            m_toClient.println("</BODY>");
            m_toClient.println("</HTML>");
        }
        catch(IOException ignored)
        {
        }
    }

    /**
     * Buffers a description of a node. An element gives its name followed by one line per
     * attribute as name=value; a text node gives its value in quotes; attributes and every other
     * node type give Unknown Type.
     */
    private void PostNodeInfoToClient(Node nd)
    {
        if (nd == null)
            PostToClient("NodeInfo: null");
        else
        {
            switch (nd.getNodeType())
            {
                case Node.ELEMENT_NODE:
                    PostToClient("NodeInfo: Element " + nd.getNodeName());

                    NamedNodeMap  attrs = nd.getAttributes();
                    int numAttrs = attrs.getLength();

                    for (int i = 0; i < numAttrs; i++)
                    {
                        Node nd2 = attrs.item(i);
                        PostToClient(nd2.getNodeName() + "=" + nd2.getNodeValue() + " ");
                    }
                    break;
                case Node.TEXT_NODE:
                    PostToClient("NodeInfo: Text =\"" + nd.getNodeValue() + "\"");
                    break;
                case Node.ATTRIBUTE_NODE:
                default:
                    PostToClient("NodeInfo: Unknown Type");
                    break;
            }
        }
    }

    /**
     * Depth-first pre-order search that returns the first element whose ID attribute equals strID.
     * It checks a node before its children and earlier children before later ones; non-element
     * nodes, such as the Document itself, are only descended into. Returns null for a null start
     * node or when nothing matches.
     */
    private Node SearchForNodeWithID(String strID, Node nd)
    {
        if (nd == null)
            return null;

        if (nd.getNodeType() == Node.ELEMENT_NODE)
        {
            Node id = nd.getAttributes().getNamedItem("ID");
            if (id != null && id.getNodeValue().equals(strID))
            {
                return nd;
            }
        }

        NodeList myNodeList = nd.getChildNodes();
        for (int i = 0; i < myNodeList.getLength(); i++)
        {
            Node location = SearchForNodeWithID(strID, myNodeList.item(i));
            if (location != null)
                return location;
        }

        return null;
    }

    // Search for a node
    private Node SearchForID(String strXMLFile, String strTagName, String strTagID)
    {
        // Parses the whole file with validation, namespace and schema checking. It then scans
        // getElementsByTagName(strTagName) in document order and returns the first element whose
        // ID attribute equals strTagID; with "*" every element is a candidate. A parse or read
        // failure buffers a message and, like no match, yields null.
        try
        {
            // create parser
            DOMParser parser = new DOMParser();

            // Turn on validation feature
            parser.setFeature("http://xml.org/sax/features/validation", true);

            // Turn on namespace processing
            parser.setFeature("http://xml.org/sax/features/namespaces", true);

            // Turn on schema validation for Xerces parser
            parser.setFeature("http://apache.org/xml/features/validation/schema", true);
            parser.setErrorHandler(this);

            // parse file
            parser.parse(strXMLFile);
            // Only a SAXException thrown by the parser ends the parse here. Validation problems
            // reported to this object's warning and error methods are just logged.
            Document doc = parser.getDocument();

            NodeList nlist = doc.getElementsByTagName(strTagName);
            int numNodes = nlist.getLength();
            for (int i = 0; i < numNodes; i++)
            {
                Node n = nlist.item(i);
                NamedNodeMap attrs = n.getAttributes();
                if (attrs != null)
                {
                    Attr a = (Attr) attrs.getNamedItem("ID");
                    if (a != null)
                    {
                        String id = a.getValue();
                        if (strTagID.equals(id))
                            return n;
                    }
                }
            }
        }
        catch (SAXException e)
        {
            PostToClient(loadString("sax_exception") + e.getMessage());
        }
        catch (IOException e)
        {
            PostToClient(loadString("io_exception") + e.getMessage());
        }

        return null;
    }

    /**
     * Parses a field name of the form ID<node>_T<n>_T<n>..._A<attr>. Example IDNet_T2_T1_AMode:
     * dropping ID leaves Net_T2_T1_AMode; _A at index 9 gives attribute Mode and leaves Net_T2_T1;
     * _T at index 3 gives node Net and leaves 2_T1; the loop then stores 2, then 1 followed by 0.
     * Returns false, so the field is ignored, when no _T follows a non-empty node part.
     */
    private boolean SplitIntoNodeAndTumblersAndAttrib(String strReq)
    {
        int i = 0;
        m_strUpdateNode = "";
        m_strUpdateAttrib = "";

        String  szT;

        // lose the ID part
        String szRem = strReq.substring("ID".length());

        // look to see if there is an attrib
        int	tum = szRem.indexOf("_A");
        // The first _A anywhere is used, and only when it is past index 0. The attribute part is
        // removed before tumbler parsing so its text never reaches Integer.valueOf.
        if (tum > 0)
        {
            m_strUpdateAttrib = szRem.substring(tum + "_A".length());
            szRem = szRem.substring(0, tum);
        }

        // check if the is a tumbler
        tum = szRem.indexOf("_T");
        if ( tum > 0 )
        {
            m_strUpdateNode = szRem.substring(0, tum);
            szRem = szRem.substring(tum + "_T".length());
            // The loop stops at MAX_TUMBLERS - 1 entries so that index i + 1 stays inside the
            // array for the terminator. Each pass writes a 0 after the number it stores, so the
            // list is terminated on whichever pass ends it. A non-numeric piece throws
            // NumberFormatException to the caller.
            for (i = 0; i < (MAX_TUMBLERS -1); i++)
            {
                tum = szRem.indexOf("_T");

                if (tum < 0)
                {
                    szT = szRem.substring(0);
                    m_iUpdateTumblerArray[i] = Integer.valueOf(szT).intValue();
                    m_iUpdateTumblerArray[i + 1] = 0;
                    break;
                }
                else
                {
                    szT = szRem.substring(0, tum);
                    szRem = szRem.substring(tum + "_T".length());
                    m_iUpdateTumblerArray[i] = Integer.valueOf(szT).intValue();
                    m_iUpdateTumblerArray[i + 1] = 0;
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Returns the N-th element child, counting from 1 and skipping text, comment and other
     * non-element children. For children [text, A, text, B], N=2 gives B. An N of 0 or less, or
     * larger than the element count, yields null.
     */
    private Node GetNthChildNode(Node nd, int N)
    {
        NodeList lst = nd.getChildNodes();
        if (lst != null)
        {
            int countItems = 1;
            int numItems = lst.getLength();
            for (int i = 0; i < numItems; i++)
            {
                Node nd2 = lst.item(i);
                if ((nd2 != null) && (nd2.getNodeType() == Node.ELEMENT_NODE))
                {
                    if (countItems == N)
                        return nd2;
                    countItems++;
                }
            }
        }
        return null;
    }

    /**
     * Walks from nd down the tumbler list and applies m_strUpdateValue at the end. At level L a
     * positive entry picks that element child and recurses with L+1. A 0 entry makes nd the
     * target: with no attribute name, its first child's value is replaced, or a text node is
     * appended if it has no children; otherwise the named attribute is set. With tumblers 2,1,0
     * the value lands in the first element child of nd's second element child. Failures and text
     * updates buffer a status line; attribute updates buffer nothing.
     */
    private boolean UpdateFormValues(Node nd, int TumblerLevel)
    {
        Node nd2;

        // Guards the recursion depth and a null node.
        if (TumblerLevel >= MAX_TUMBLERS || nd == null)
        {
            PostToClient("ID=" +
                        m_strUpdateNode +
                        ",T=" +
                        m_iUpdateTumblerArray[TumblerLevel] +
                        ",L= " +
                        TumblerLevel +
                        ",Value=" +
                        m_strUpdateValue +
                        " FAILED");
            return false;
        }

        // get the tumnbler to process;
        int iT = m_iUpdateTumblerArray[TumblerLevel];
        if (iT > 0)
        {
            // A node without children cannot have an N-th child, so this fails early with the same
            // status line as the other failures.
            if (nd.hasChildNodes() == false)
            {
                PostToClient("ID=" +
                            m_strUpdateNode +
                            ",T=" +
                            m_iUpdateTumblerArray[TumblerLevel] +
                            ",L= " +
                            TumblerLevel +
                             ",Value=" +
                             m_strUpdateValue +
                             " FAILED");
                return false;
            }

            // A null here, meaning fewer than iT element children, falls through to the FAILED
            // line below instead of recursing.
            nd2 = GetNthChildNode(nd, iT);
            if (nd2 != null)
                return UpdateFormValues(nd2, TumblerLevel + 1);
        }
        else
        {
            NamedNodeMap a = nd.getAttributes();
            if (m_strUpdateAttrib.length() == 0)
            {
                // When the first child is a text node, this rewrites the element's text in place.
                nd2 = nd.getFirstChild();
                if (nd2 != null)
                {
                    nd2.setNodeValue(m_strUpdateValue);
                }
                else
                {
                    nd.appendChild(m_XMLDoc.createTextNode(m_strUpdateValue));
                }
                PostToClient("ID=" +
                            m_strUpdateNode +
                            ",T=" +
                            m_iUpdateTumblerArray[TumblerLevel] +
                            ",L= " +
                            TumblerLevel +
                            ",Value=" +
                            m_strUpdateValue +
                            " OK");
                return true;
            }
            // A missing attribute is not created; the update ends in the FAILED line below.
            nd2 = a.getNamedItem(m_strUpdateAttrib);
            if (nd2 != null)
            {
                nd2.setNodeValue(m_strUpdateValue);
                return true;
            }
        }

        PostToClient("ID=" +
                    m_strUpdateNode +
                    ",T=" +
                    m_iUpdateTumblerArray[TumblerLevel] +
                    ",L= " +
                    TumblerLevel +
                    ",Value=" +
                    m_strUpdateValue +
                    " FAILED");
        return false;
    }

    /**
     * Serialises the whole document over the file as UTF-8, with indenting on, whitespace
     * preserved and no line wrapping (width 0). Try-with-resources closes the writer and the
     * stream even when serialisation throws, and the IOException propagates to the caller.
     */
    private void WriteToXMLFile(Document theXMLDoc, String strXMLFileName) throws IOException
    {
        // Write the output to file the new XML file
        OutputFormat format = new OutputFormat("xml", "UTF-8", true);
        format.setPreserveSpace(true);
        format.setLineWidth( 0 );

        // Serialize DOM
        try (FileOutputStream out = new FileOutputStream(strXMLFileName);
             OutputStreamWriter osw = new OutputStreamWriter(out, "UTF8"))
        {
            XMLSerializer serial = new XMLSerializer(osw, format);
            serial.serialize(theXMLDoc);
        }
    }

    /**
     * Applies every request parameter whose name starts with ID to the session copy of
     * m_strXMLFile. Each value has its carriage returns removed and is passed through
     * StringDecoder, and its name is split into node, tumblers and attribute. UpdateFormValues
     * then runs from the hint node when the names match; otherwise it runs from the named node,
     * found under the hint node or, failing that, anywhere in the document. Returns true only if
     * every attempted update succeeded and the file was written.
     */
    private boolean DoXmlUpdateFromForm()
    {
        boolean bRet = true;

        // Clear any previous error
        SetErrorMsg("");

        // Build the full path to the XML file
        String strPath = new File(GetSessionDirectory(), m_strXMLFile).toString();

        PostToClient("XML file path: " + strPath);

        try
        {
            // create parser
            DOMParser parser = new DOMParser();

            // Turn on validation feature
            parser.setFeature("http://xml.org/sax/features/validation", true);

            // Turn on namespace processing
            parser.setFeature("http://xml.org/sax/features/namespaces", true);

            // Turn on schema validation for Xerces parser
            parser.setFeature("http://apache.org/xml/features/validation/schema", true);
            parser.setErrorHandler(this);

            // parse file
            WSServletUtils.CheckInsideFolder(GetSessionDirectory(), strPath);
            parser.parse(strPath);
            m_XMLDoc = parser.getDocument();

            // find the node ID so we can do a partial update
            // if we don't find the node that we wish to update we
            // simple work from the document element.
            Node nd = SearchForNodeWithID(m_strHintID, m_XMLDoc);
            // Without a matching hint node the document element becomes the root for updates, so
            // keys naming the hint ID are resolved from the document element.
            if (nd == null)
            {
                nd = m_XMLDoc.getDocumentElement();
            }

            if (nd != null)
            {
                Enumeration<String> params = m_Req.getParameterNames();
                while (params.hasMoreElements())
                {
                    String strK = params.nextElement();
                    if ((strK.length() > 0) && strK.startsWith("ID"))
                    {
                        // Only the first value of a repeated parameter is used.
                        m_strUpdateValue = m_Req.getParameterValues(strK)[0];
                        int iPos;
                        // Removes every carriage return, so a\r\nb becomes a\nb and a leading \r
                        // simply disappears; line breaks therefore reach the file as bare line
                        // feeds.
                        while((iPos = m_strUpdateValue.indexOf('\r')) >= 0)
                        {
                            String sNew = "";
                            if (iPos > 0)
                                sNew = m_strUpdateValue.substring(0, iPos);
                            sNew = sNew + m_strUpdateValue.substring(iPos + 1);
                            m_strUpdateValue = sNew;
                        }

						try
						{
                    		// An unsupported encoding only prints a stack trace, and the value is
                    		// kept as cleaned so far.
                    		StringDecoder sd = new StringDecoder(m_strUpdateValue, "UTF-8");
                    		m_strUpdateValue = sd.toString();
						}
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}

                        // Fields whose names fail to split are skipped without affecting the
                        // result.
                        if (SplitIntoNodeAndTumblersAndAttrib(strK))
                        {
                            if (m_strUpdateNode.equals(m_strHintID))
                            {
                                if (UpdateFormValues(nd, 0) == false)
                                    bRet = false;
                            }
                            else
                            {
                                Node nd3;
                                // The named node is looked up first below the hint node, then
                                // across the whole document. If both searches fail, the field is
                                // skipped and bRet is unchanged.
                                nd3 = SearchForNodeWithID(m_strUpdateNode, nd);
                                if (nd3 != null)
                                {
                                    if (UpdateFormValues(nd3, 0) == false)
                                        bRet = false;
                                }
                                else
                                {
                                    nd3 = SearchForNodeWithID(m_strUpdateNode, m_XMLDoc);
                                    if (nd3 != null)
                                        if (UpdateFormValues(nd3, 0) == false)
                                            bRet = false;
                                }
                            }
                        }
                    }
                }
            }

            // All-or-nothing write: a single failed field leaves the file untouched, even though
            // the in-memory document may already hold the successful edits.
            if (bRet)
                WriteToXMLFile(m_XMLDoc, strPath);
        }
        catch (SAXException e)
        {
            PostToClient(loadString("dom_exception") + e.getMessage());
            bRet = false;
        }
        catch (IOException e)
        {
            PostToClient(loadString("io_exception") + e.getMessage());
            bRet = false;
        }
        catch (Exception e)
        {
            // Any other exception, including a NumberFormatException from a malformed tumbler,
            // ends the loop and marks the update as failed.
            PostToClient(loadString("exception") + e.getMessage());
            bRet = false;
        }

        // On success the path and OK lines are discarded; on failure they stay in the error
        // buffer.
        if (bRet)
            m_toErrCache.reset();

		return bRet;
    }

    /**
     * Replaces the element in the session XML file whose ID equals NodeID with the root element of
     * an XML document posted as the request body, then rewrites the file. The posted block is read
     * as UTF-8 with a resolver that returns empty input for every external entity, imported deeply
     * into the existing document, and swapped in with replaceChild. The outcome is buffered as a
     * plain line: OK, or FAILED followed by the last error message.
     */
    private void DoXmlUpdateFromRaw()
    {
        boolean bRet = false;

        // Clear any previous error
        SetErrorMsg("");

        // Build the full path to the XML file
        String strPath = new File(GetSessionDirectory(), m_strXMLFile).toString();

        try
        {
            // create parser
            DOMParser parser = new DOMParser();

            // Turn on validation feature
            parser.setFeature("http://xml.org/sax/features/validation", true);

            // Turn on namespace processing
            parser.setFeature("http://xml.org/sax/features/namespaces", true);

            // Turn on schema validation for Xerces parser
            parser.setFeature("http://apache.org/xml/features/validation/schema", true);
            parser.setErrorHandler (this);

            // Parse the existing session XML file ready for manipulating
            WSServletUtils.CheckInsideFolder(GetSessionDirectory(), strPath);
            parser.parse(strPath);
            Document theExistingXMLDoc = parser.getDocument();

            // If this lookup returns null, or the node has no parent, the method reports FAILED
            // with an empty message, since no exception has set one.
            Node theNodeOriginal = SearchForNodeWithID(m_strHintID, theExistingXMLDoc);

            InputSource inputSource = new InputSource();
            inputSource.setByteStream(m_Req.getInputStream());
            inputSource.setEncoding("UTF-8");

            // Get a node from the DOM tree based on the input stream
            DOMParser theBlockParser = new DOMParser();
            theBlockParser.setEntityResolver(new EntityResolver()
            {
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    // never fetch external entities referenced by posted data
                    return new InputSource(new StringReader(""));
                }
            });
            theBlockParser.parse(inputSource);
            // importNode copies the posted root and all its descendants into this document.
            // Without it, replaceChild would throw WRONG_DOCUMENT_ERR, because the node belongs to
            // the block parser's document.
            Node theNodeDerived = theExistingXMLDoc.importNode(theBlockParser.getDocument().getDocumentElement(), true);

            if (theNodeOriginal != null  &&  theNodeDerived != null  &&  theNodeOriginal.getParentNode() != null)
            {
                // Insert the new node into our existing DOC replacing the existing node with the same node ID
                theNodeOriginal.getParentNode().replaceChild(
                        theNodeDerived,
                        theNodeOriginal);
                // The file is written only after a successful replacement, so any failure before
                // this point leaves it as it was.
                WriteToXMLFile(theExistingXMLDoc, strPath);
                bRet = true;
            }
        }
        catch (DOMException e)
        {
            SetErrorMsg(loadString("dom_exception") + e.getMessage());
        }
        catch (SAXException e)
        {
            SetErrorMsg(loadString("sax_exception") + e.getMessage());
        }
        catch (IOException e)
        {
            SetErrorMsg(loadString("io_exception") + e.getMessage());
        }
        catch (Exception e)
        {
            SetErrorMsg(loadString("exception") + e.getMessage());
        }

        // Report the result as plain text
        // if bRet is set then the update was successful
        // if bRet is clear then an error has occured
        if (bRet)
        {
            // PostRawToClient adds a second CRLF, so the reply is OK followed by two line breaks.
            PostRawToClient("OK\r\n");
        }
        else
        {
            PostRawToClient("FAILED " + GetErrorMsg() + "\r\n");
        }
    }

    /**
     * Copies connection details from the request into fields. The code base is set to a fixed
     * local directory URL whatever the request holds.
     */
    private void GetRequestSettings()
    {
        m_strAuthType   = m_Req.getAuthType();
        m_strScheme     = m_Req.getScheme();
        m_strServerName = m_Req.getServerName();
        m_iServerPort   = m_Req.getServerPort();

        m_strCodeBase = "file:///var/tomcat/webapps/ROOT/";
    }

    /**
     * Reads request parameters into fields, using only the first value of each. Missing parameters
     * fall back to a default XML and XSL file name, null for HTMLFile and an empty NodeID. This
     * must run after m_Req is set and before anything that reads these fields.
     */
    private void GetCommandLineParams()
    {
        ServletLog("WSUILet.GetCommandLineParams() -");

        m_strLang = WSServletUtils.WorkOutLanguage(this, m_Req);
        if (m_Req.getParameterValues("XMLFile") == null)
            m_strXMLFile = "WebShield.xml";
        else
            m_strXMLFile = m_Req.getParameterValues("XMLFile")[0];

        if (m_Req.getParameterValues("XSLFile") == null)
            m_strXSLFile = "RawXML.xsl";
        else
            m_strXSLFile = m_Req.getParameterValues("XSLFile")[0];

        if (m_Req.getParameterValues("HTMLFile") == null)
            m_strHTMLFile = null;
        else
            m_strHTMLFile = m_Req.getParameterValues("HTMLFile")[0];

        if (m_Req.getParameterValues("NodeID") == null)
            m_strHintID = "";
        else
            m_strHintID = m_Req.getParameterValues("NodeID")[0];

        // RAWXML is matched in any case; any other value, or no value, means form mode.
        if (m_Req.getParameterValues("Type") == null ||
                !m_Req.getParameterValues("Type")[0].equalsIgnoreCase("RAWXML"))
            m_bRawXML = false;
        else
            m_bRawXML = true;

        m_strAgent = "";
        if (m_Req.getHeader("User-Agent") != null)
            m_strAgent = m_Req.getHeader("User-Agent");

        // Reset on every request because the field outlives the request. Each comparison is
        // independent, so at most one matches, and any other text leaves 0, the standard render.
        m_iCommand = 0;
        if (m_Req.getParameterValues("Action") != null)
        {
            String strTmp = m_Req.getParameterValues("Action")[0];
            if (strTmp != null)
            {
                if (strTmp.equalsIgnoreCase("Apply"))
                    m_iCommand = 1;
                if (strTmp.equalsIgnoreCase("Cancel"))
                    m_iCommand = 2;
                if (strTmp.equalsIgnoreCase("Logoff"))
                    m_iCommand = 3;
                if (strTmp.equalsIgnoreCase("ServletLog"))
                    m_iCommand = 4;
                if (strTmp.equalsIgnoreCase("ApplyRestart"))
                    m_iCommand = 5;
                if (strTmp.equalsIgnoreCase("CheckLogin"))
                    m_iCommand = 6;
                if (strTmp.equalsIgnoreCase("ApplyRestore"))
                    m_iCommand = 7;
            }
        }

        // The hint is kept in the session rather than a field, so a later Apply request can see
        // it; Cancel removes it.
        if (m_Req.getParameterValues("SystemSettingsChange") != null)
        {
            ServletLog("System settings change hint received");
            String s = m_Req.getParameterValues("SystemSettingsChange")[0];
            m_Req.getSession().setAttribute("SystemSettingsChange", s);
        }
    }

    /**
     * One directory per HTTP session, named by the session ID under the configured session path.
     * getSession() creates a session if the request has none.
     */
    private File GetSessionDirectory() {
        return new File(WSServletUtils.getSessionPath(), m_Req.getSession().getId());
    }

    /**
     * Creates the directory and copies the files listed under copy_to_session from the XML root
     * only when the directory does not yet exist, so an existing session keeps its edited copies.
     * Returns the path in either case.
     */
    private File CreateSessionDirectory()
    {
        File session_path = GetSessionDirectory();
        if ((session_path != null) && !session_path.exists())
        {
            // Make sure the session directory exists
            WSServletUtils.makeAbsDirectoryPath(session_path.toString());

            File xml_root = new File(WSServletUtils.getXMLFilePath());
            m_Utils.TransferFilesInList("copy_to_session", xml_root, session_path, true);
        }
        return session_path;
    }

    /**
     * Copies the files listed under copy_from_session from the session directory back to the XML
     * root. Does nothing if the session directory is missing.
     */
    private void UpdateFromSession()
    {
        File session_path = GetSessionDirectory();
        if ((session_path != null) && session_path.exists())
        {
            File xml_root = new File(WSServletUtils.getXMLFilePath());
            m_Utils.TransferFilesInList("copy_from_session", session_path, xml_root, false);
        }
    }



    // DoPerGetActions is called for each get. It may return true or false.
    // If it returns false then processing should not continue. An example
    // case would be where the user has requested a status (which takes a
    // few seconds to generate) we have started the get-status script in the
    // background and have output WebShieldStatusLoading.html instead.
    private boolean DoPerGetActions()
    {
        // An indexOf of 0 means the XML file name starts with the status file name, so a name with
        // a suffix after it also matches.
        if( 0 == m_strXMLFile.indexOf( "WebShieldStatus.xml" ) )
        {
            // The spawned process is kept in the session across requests: the first status request
            // starts it, and later ones poll it until it ends.
            Process exprocess = (Process)m_Req.getSession().getAttribute("StatusProcess");
            if( null == exprocess )
            {
                try
                {
                    String cfg_name= GetSessionDirectory().toString();
                    String command= "/usr/sbin/webshield get-status  " + cfg_name;
                    // split(" +", 3) treats a run of spaces as one separator and stops at three
                    // parts. The double space is therefore harmless, and the session directory
                    // stays one argument even with spaces: cmd get-status  my dir gives cmd,
                    // get-status and my dir.
                    exprocess = WSServletUtils.StartCommand(command.split(" +", 3));
                    ServletLog("DoPerGetActions() - Spawned " + command);
                }
                catch(Exception e)
                {
                    SetErrorMsg(loadString("exception") + e.getMessage());
                    ServletLog("DoPerGetActions() - failed to spawn get-status");
                    exprocess = null;
                }
                // A failed spawn stores null, which under the servlet API removes the attribute,
                // so the next status request tries again. This request then goes on to render
                // whatever status file already exists.
                m_Req.getSession().setAttribute("StatusProcess", exprocess);
            }
            if( null != exprocess )
            {
                try
                {
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running; this call serves only as the poll, and its value is not used.
                    exprocess.exitValue();
                }
                catch(IllegalThreadStateException itse)
                {
                    try
                    {
                        ServletLog("DoPerGetActions() - get-status still running ");
                        // The loading page goes into the page buffer, and false tells doGet to
                        // skip the transform. The client keeps seeing the loading page until a
                        // later request finds the process finished.
                        m_Utils.OutputHtmlPage("WebShieldStatusLoading.html", m_strLang, m_toPageCache);
                    }
                    catch(Exception e)
                    {
                        SetErrorMsg(loadString("exception") + e.getMessage());
                    }

                    // return false -> the loading page has been output instead
                    return false;
                }
                ServletLog("DoPerGetActions() - get-status done.");
                // The attribute is removed once the process has finished, so the next status
                // request spawns a fresh run instead of polling the finished one.
                m_Req.getSession().removeAttribute("StatusProcess");
            }

        }
        else
        {
            // Leaving the status page drops any pending process, so a later visit to the status
            // page starts a new run.
            if ( null != m_Req.getSession().getAttribute("StatusProcess") )
            {
                ServletLog("DoPerGetActions() - status not requested so clearing StatusProcess attribute .");
                m_Req.getSession().removeAttribute("StatusProcess");
            }
        }


        return true;
    }

    /**
     * Runs update-xmlconf for the given section and returns CallShellScript's result; the Apply
     * command ignores that result.
     */
    private boolean CallWSTransScript(String strSection)
    {
        return WSServletUtils.CallShellScript("update-xmlconf", strSection);
    }

    /**
     * Runs the same script through CallShellScriptEx with false as the third argument.
     * ApplyRestart calls it after the response has been closed.
     */
    private void CallWSTransScriptNoWait(String strSection)
    {
        WSServletUtils.CallShellScriptEx("update-xmlconf", strSection, false);
    }

    /**
     * Runs update_config the same way; ApplyRestore calls it after closing the response.
     */
    private void CallRestartScriptNoWait(String strSec)
    {
        WSServletUtils.CallShellScriptEx("update_config", strSec, false);
    }

    
    /**
     * Removes each attribute the session lists, which includes StatusProcess and
     * SystemSettingsChange when they are set.
     */
    private void ResetAllSessionAttributes() throws IOException
    {
        Enumeration<String> list = m_Req.getSession().getAttributeNames();
        while (list.hasMoreElements())
        {
            String as = list.nextElement();
            m_Req.getSession().removeAttribute(as);
        }
    }


    /**
     * Processes the POST method request.
     *
     * @param req HttpServletRequest A request object, supplied by the
     *   application server.
     * @param res HttpServletResponse A response object, supplied by the
     *   application server.
     * @exception ServletException produced by failure to process
     *   request or response.
     * @exception IOException produced by I/O failure in request or response processing.
     * @see #doGet(HttpServletRequest, HttpServletResponse)
     */
    public void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        // Request state goes into instance fields because the helpers take no parameters. Fresh
        // buffers keep output from an earlier request out of this reply.
        m_Req = req;
        m_Res = res;
        m_Servlet = this;
        m_Utils = new WSServletUtils(this, m_Req, m_Res);
        m_toErrCache = new ByteArrayOutputStream();
        m_toPageCache = new ByteArrayOutputStream();
        // The content type and the caching headers must be set before anything is written, while
        // the response can still take headers.
        res.setContentType("text/html");

        //
        // Make sure that the browser does not cache pages that are generated
        // by the servlet. Otherwise the logout function won't work properly
        //
        //
        WSServletUtils.PreventBrowserCaching(res);

        m_toClient = res.getOutputStream();

        try
        {
            GetRequestSettings();
            GetCommandLineParams();

            // now call the Login function
            if (WSUIAccess.Login(this, req, res) == 0)
            {
                // Raw mode answers in m_toErrCache with plain OK or FAILED text. Form mode answers
                // with a page in m_toPageCache: UpdateErr on failure, the requested HTMLFile on
                // success. A non-zero Login result adds nothing to either buffer.
                if (m_bRawXML)
                {
                    DoXmlUpdateFromRaw();
                }
                else
                {
                    if (DoXmlUpdateFromForm() == false)
			m_Utils.OutputHtmlPage("UpdateErr.html", m_strLang, m_toPageCache);
                    else
			m_Utils.OutputHtmlFile(m_strHTMLFile, m_strLang, m_toPageCache);
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions reaching here come from setup, Login or page output, since both update
            // methods catch their own. The message is escaped before it goes into the page.
            SetErrorMsg(loadString("exception") + e.getMessage());
            // the failure is the reply: plain for raw XML, else on the page
            if (m_bRawXML)
                PostRawToClient("FAILED " + GetErrorMsg());
            else
                m_toPageCache.writeBytes(EscapeHTML("FAILED " + GetErrorMsg()).getBytes());
        }

        // Raw mode sends only the error buffer and form mode only the page buffer. The content
        // length is declared only for the page.
        if ( m_bRawXML)
        {
            m_toErrCache.writeTo(m_toClient);
        }
        else
        {
            res.setContentLength(m_toPageCache.size());
            m_toPageCache.writeTo(m_toClient);
        }

        // Flushing and closing the stream ends the response. Closing the ByteArrayOutputStream
        // buffers afterwards has no effect on them.
        m_toClient.flush();
        m_toClient.close();

        m_toErrCache.close();
        m_toPageCache.close();
    }


    /**
     * Processes the GET method request.
     *
     * @param req HttpServletRequest A request object, supplied by the
     *   application server.
     * @param res HttpServletResponse A response object, supplied by the
     *   application server.
     * @exception ServletException produced by failure to process
     *   request or response.
     * @exception IOException produced by I/O failure in request or response processing.
     * @see #doPost(HttpServletRequest, HttpServletResponse)
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException
    {
        m_Req = req;
        m_Res = res;
        m_Servlet = this;
        m_Utils = new WSServletUtils(this, m_Req, m_Res);
        m_toErrCache = new ByteArrayOutputStream();
        m_toPageCache = new ByteArrayOutputStream();

        res.setContentType("text/html");

        //
        // Make sure that the browser does not cache pages that are generated
        // by the servlet. Otherwise the logout function won't work properly
        //
        WSServletUtils.PreventBrowserCaching( res );

        m_toClient = res.getOutputStream();

        try
        {
            GetRequestSettings();
            GetCommandLineParams();

            // CheckLogin is handled before Login and answers in plain text: LOGGED_IN, NO_HEADERS
            // when no Authorization header was sent, or LOGGED_OUT when one was sent but not
            // accepted.
            if (m_iCommand == 6)			// Determine if login or not.
            {
                String page_mode = null;

                res.setContentType("text/plain");
                if (WSUIAccess.CheckLogin(this, req, res))
                    page_mode = "LOGGED_IN";
                else
                {
                    if (null == req.getHeader("Authorization"))
                        page_mode = "NO_HEADERS";
                    else
                        page_mode = "LOGGED_OUT";
                }

                byte[] buf = page_mode.getBytes();
                m_toPageCache.write(buf, 0, buf.length);
            }
            else if (WSUIAccess.Login(this, req, res) == 0)
            {
                // we are logged in so do the get or apply based on what action we need to do

                File session_path = CreateSessionDirectory();
                File xml_root = new File(WSServletUtils.getXMLFilePath());
                File xsl_root = new File(WSServletUtils.getXSLFilePath());
                File xml_file = null, xsl_file = null;

                // One-element argument array for displayTemplateHtml in ApplyRestart and
                // ApplyRestore.
                String[] sAux = new String[1];

                switch (m_iCommand)
                {
                    case 0:					// Standard request
                        // session_path and xml_root come from File constructors and are never
                        // null; the real gate is DoPerGetActions, whose false means the loading
                        // page is already buffered.
                        if( ( session_path != null ) && ( xml_root != null ) &&
                                DoPerGetActions())          	
                        {

                            // Raw mode renders the session copy being edited. Otherwise the
                            // language-specific original is used: with lang en and Main.xml, the
                            // path is en, the separator and Main.xml under the XML root.
                            if (m_bRawXML)
                                xml_file = new File(session_path, m_strXMLFile);
                            else
                                xml_file = new File(xml_root, m_strLang + WSServletUtils.getPathSeparator() + m_strXMLFile);

                            xsl_file = new File(xsl_root, m_strXSLFile);
                            // Each path is checked against the root it was built from before the
                            // existence tests: the session directory in raw mode, the XML root
                            // otherwise.
                            WSServletUtils.CheckInsideFolder(m_bRawXML ? session_path : xml_root, xml_file.toString());
                            WSServletUtils.CheckInsideFolder(xsl_root, xsl_file.toString());

                            // A missing file becomes a FileNotFoundException, so the catch below
                            // reports it on an error page instead of running the transform.
                            if (!xml_file.exists())
                            {
                                throw new FileNotFoundException(xml_file.toString());
                            }
                            else if (!xsl_file.exists())
                            {
                                throw new FileNotFoundException(xsl_file.toString());
	                    }
                            else
                            {
                                String sXML = xml_file.toString();
                                String sXSL = xsl_file.toString();

                                XSLTInputSource xmlSource;
                                // With a NodeID, SearchForID parses the file again and only the
                                // matching element is transformed; without one, the whole file is.
                                if(m_strHintID.equals(""))
                                    xmlSource = new XSLTInputSource(sXML);
                                else
                                {
                                    Node nd = SearchForID(sXML, "*", m_strHintID);
                                    xmlSource = new XSLTInputSource(nd);
                                }
                                XSLTInputSource xslSource = new XSLTInputSource(sXSL);

                                // The stylesheet receives the language, the session directory with
                                // a trailing separator, the user agent and three configured
                                // directory paths as string parameters.
                                XSLTProcessor processor = XSLTProcessorFactory.getProcessor();
                                // pass some params to the TRANSFORMATION ENGINE/PROCESSOR
                                processor.setStylesheetParam("Lang", new XString(m_strLang));
                                processor.setStylesheetParam("SessPath", new XString(session_path.toString() + WSServletUtils.getPathSeparator()));
                                processor.setStylesheetParam("Agent", new XString(m_strAgent));
                                processor.setStylesheetParam("NETAWSS", new XString(WSServletUtils.getNETAwssPath()));
                                processor.setStylesheetParam("XMLCONFDIR", new XString(WSServletUtils.getXMLCONFDIRPath()));
                                processor.setStylesheetParam("LOGDIR", new XString(WSServletUtils.getXMLLogPath()));

                                // The transform writes UTF-8 into the page buffer. A failure
                                // reported as a SAXException then yields the error page instead of
                                // a partial one.
                                XSLTResultTarget output = new XSLTResultTarget(m_toPageCache);
			output.setEncoding("UTF-8");
                                processor.process(xmlSource, xslSource, output);
                            }
                        }
                        break;

                    case 1:					// Apply
                        // Apply copies the edited session files over the XML root before running
                        // the update script.
                        UpdateFromSession();

                        // check for a system settings change
                        if (m_Req.getSession().getAttribute("SystemSettingsChange") != null)
                        {
                            ServletLog("System Settings have changed...");

			    CallWSTransScript("");

                            m_Utils.OutputHtmlPage("SystemSettingsChange.html", m_strLang, m_toPageCache);
                        }
                        else
                        {
                            CallWSTransScript("");
                            m_Utils.OutputHtmlFile(m_strHTMLFile, m_strLang, m_toPageCache);
                        }
                        break;

                    case 2:					// Cancel
                        // Cleanup the session directory
                        WSServletUtils.DeleteDirectory(session_path, true);
                        CreateSessionDirectory();

                        // Clear the system settings change hint
                        m_Req.getSession().removeAttribute("SystemSettingsChange");

                        // and reload the main page
                        m_Utils.OutputHtmlFile(m_strHTMLFile, m_strLang, m_toPageCache);
                        break;

                    case 3:					// Logoff
                        // Logs off, removes the session's files and redirects. Nothing is added to
                        // the buffers here.
                        WSUIAccess.Logoff(this,req,res);

                        // Cleanup the session directory
                        WSServletUtils.DeleteDirectory(session_path, true);

                        m_Utils.RedirectToRoot();
                        break;

                    case 4:					// ServletLog
                        // Copies the log file into the page buffer, which is then sent as plain
                        // text.
                        res.setContentType("text/plain");
                        m_Utils.OutputFile(WSServletUtils.getServletLogPath(), m_toPageCache);
                        break;

                    case 5:					// ApplyRestart
                        // ApplyRestart copies the session edits to the XML root, reads the eth0
                        // address from the file of that name under the config directory, and
                        // writes the HTMLFile template with that address straight to the stream.
                        // The stream is flushed and closed before the flag file is deleted, the
                        // user is logged off, the session directory is removed and the script is
                        // started. The return skips the shared output code, which would otherwise
                        // write to the closed stream.
                        UpdateFromSession();

                        ServletLog("System Settings have changed (Restart)...");

                        // Look up the current IP address of eth0
                        String strXMLFile = new File(WSServletUtils.getXMLCONFDIRPath(), m_strXMLFile).toString();
                        String strAddr = WSServletUtils.GetCurrentIPAddress(this, strXMLFile, m_strHintID, "eth0");
                        ServletLog("XML File : " + strXMLFile + " IP " + strAddr);

                        sAux[0] = strAddr;
                        WSServletUtils.displayTemplateHtml(m_toClient, m_strLang, m_strHTMLFile, sAux);

                        m_toClient.flush();
                        m_toClient.close();

                        String strConfigFlagFile = null;
                        File initialConfigFile = null;
                        strConfigFlagFile = WSServletUtils.getServletRWConfigPath() + "InitialConfigFlag";
                        initialConfigFile = new File(strConfigFlagFile);

                        // The flag file is deleted only if present, and a log line is written only
                        // when that happens.
                        if (initialConfigFile.exists())
                        {
                            initialConfigFile.delete();
                            ServletLog("The flag file " + strConfigFlagFile + " has been deleted.");
                        }

                        // Log off and clean up the session
                        WSUIAccess.Logoff(this,req,res);
                        WSServletUtils.DeleteDirectory(session_path, true);

                        CallWSTransScriptNoWait("UpdateSystemSettings");
                        return;

                    case 7:					// ApplyRestore
                        // ApplyRestore follows ApplyRestart, except that it copies nothing from
                        // the session, leaves the flag file alone and runs update_config instead
                        // of update-xmlconf.
                        ServletLog("Applying restored configuration (Restart)...");
                        // Look up the current IP address of eth0
                        String strXMLFileR = new File(WSServletUtils.getXMLCONFDIRPath(), m_strXMLFile).toString();
                        String strAddrR = WSServletUtils.GetCurrentIPAddress(this, strXMLFileR, m_strHintID, "eth0");
                        ServletLog("XML File : " + strXMLFileR + " IP " + strAddrR);

                        sAux[0] = strAddrR;
                        WSServletUtils.displayTemplateHtml(m_toClient, m_strLang, m_strHTMLFile, sAux);

                        m_toClient.flush();
                        m_toClient.close();

                        // Log off and clean up the session
                        WSUIAccess.Logoff(this,req,res);
                        WSServletUtils.DeleteDirectory(session_path, true);

                        CallRestartScriptNoWait("");
                        return;
                }
            }
        }
        catch (SAXException e)
        {
            // Parse and transform failures go to the error buffer, which switches the reply to the
            // HTML error page below.
            PostToClient(loadString("sax_exception") + e.getMessage());
        }
        catch (FileNotFoundException e)
        {
            // The path is escaped because it is placed inside HTML markup.
            PostToClient(loadString("no_file_exception") + EscapeHTML(e.getMessage()) + "<br>");
        }
        // Any buffered message takes precedence over the page: the header, the messages and the
        // footer are written without a content length. Otherwise the page buffer is sent with its
        // exact length.
        if( m_toErrCache.size() > 0 )
        {
            WriteHTMLHeader("");
            m_toErrCache.writeTo( m_toClient );
            WriteHTMLFooter();
        }
        else
        {
       	    res.setContentLength(m_toPageCache.size());
            m_toPageCache.writeTo(m_toClient);
        }


        m_toClient.flush();

        m_toClient.close();

        m_toErrCache.close();
        m_toPageCache.close();
    }


    /**
     * Warnings are only logged and do not throw, so parsing continues.
     */
    public void warning(SAXParseException spe) {
      ServletLog("SAX WARNING " + spe.getMessage());
    }

    /**
     * Validation errors are only logged and do not throw, so with validation turned on an invalid
     * file still yields a document.
     */
    public void error(SAXParseException spe) {
      ServletLog("SAX ERROR " + spe.getMessage());
    }

    /**
     * Logs the fatal error and returns without throwing a SAXException of its own.
     */
    public void fatalError(SAXParseException spe) throws SAXException {
      ServletLog("SAX FATAL ERROR " + spe.getMessage());
    }



}
