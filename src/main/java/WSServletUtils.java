/*
 * Builds every file path from the wsui.home property down through WEB-INF and serves HTML pages
 * and filled templates from WEB-INF/html/<lang>. It also copies and deletes files, runs commands
 * from the wsui.bin folder with their output appended to servlet.log, and reads an interface
 * address from an XML settings file. Static helpers need no request. An instance holds the
 * servlet, request and response for the methods that write the response, log through the servlet
 * or read the session.
 */
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Paths, pages, files and system commands shared by WSUIlet and LOGParser.
 * The web application's root comes from the system property wsui.home, the folder of the
 * system commands from wsui.bin.
 */
public class WSServletUtils
{
    /**
     * The platform's name separator, joined into every path built here.
     */
    public static final String m_strPathSep = File.separator;

    private final HttpServlet m_Servlet;
    private final HttpServletRequest m_Req;
    private final HttpServletResponse m_Res;

    public WSServletUtils(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res)
    {
        m_Servlet = servlet;
        m_Req = req;
        m_Res = res;
    }

    public static String getPathSeparator()
    {
        return m_strPathSep;
    }

    private static String getHomePath()
    {
        // Every other path starts from this one; for example, wsui.home /opt/wsui on a Unix-like
        // system gives /opt/wsui/, and the XML folder /opt/wsui/WEB-INF/xml/.
        return System.getProperty("wsui.home") + m_strPathSep;
    }

    private static String getWebInfPath()
    {
        return getHomePath() + "WEB-INF" + m_strPathSep;
    }

    public static String getSessionPath()
    {
        return getHomePath() + "session" + m_strPathSep;
    }

    public static String getXMLFilePath()
    {
        return getWebInfPath() + "xml" + m_strPathSep;
    }

    public static String getXSLFilePath()
    {
        return getWebInfPath() + "xsl" + m_strPathSep;
    }

    public static String getXMLLogPath()
    {
        return getWebInfPath() + "log" + m_strPathSep;
    }

    public static String getXMLCONFDIRPath()
    {
        return getWebInfPath() + "conf" + m_strPathSep;
    }

    public static String getNETAwssPath()
    {
        return getWebInfPath() + "netawss" + m_strPathSep;
    }

    public static String getServletRWConfigPath()
    {
        return getWebInfPath() + "servlet" + m_strPathSep;
    }

    // WEB-INF/jetty-web.xml sends the servlets' log() lines to this file.
    public static String getServletLogPath()
    {
        return getWebInfPath() + "servlet.log";
    }

    private static String getHtmlPath(String strLang, String strName) throws FileNotFoundException
    {
        String strPath = getWebInfPath() + "html" + m_strPathSep + strLang + m_strPathSep + strName;
        // The language and the page name both come from the request, so the whole joined path is
        // checked against the html folder before anything is read.
        CheckInsideFolder(new File(getWebInfPath() + "html"), strPath);
        return strPath;
    }

    // A path named by a request stays inside its folder: one that leads out ("..") is no file.
    public static void CheckInsideFolder(File folder, String strPath) throws FileNotFoundException
    {
        if (!LOGParser.isInsideBase(folder.toString(), strPath))
            throw new FileNotFoundException(strPath);
    }

    public static String getHTMLFooter()
    {
        return "<hr><a href=\"WSUIlet?XMLFile=Menu.xml&amp;XSLFile=Menu.xsl\">Menu</a>\r\n";
    }

    public static String WorkOutLanguage(HttpServlet servlet, HttpServletRequest req)
    {
        String strLang = req.getParameter("Lang");
        // An absent or empty Lang gives "en".
        return (strLang == null || strLang.equals("")) ? "en" : strLang;
    }

    public static String GetLanguageString(String strLang, String strSection, String strKey)
    {
        try
        {
            // Keys in the strings bundle are section.key. For example, section Menu and key Title
            // look up Menu.Title, and a missing bundle or key gives back the bare key Title.
            return ResourceBundle.getBundle("strings", new Locale(strLang)).getString(strSection + "." + strKey);
        }
        catch (MissingResourceException e)
        {
            return strKey;
        }
    }

    public static void PreventBrowserCaching(HttpServletResponse res)
    {
        res.setHeader("Cache-Control", "no-cache, no-store");
        res.setHeader("Pragma", "no-cache");
        // Expires 0 is the start of the epoch, a date long past, so the page counts as expired at
        // once.
        res.setDateHeader("Expires", 0);
    }

    // Writes html/<lang>/<name>, with {0}, {1}, ... replaced by the values.
    public static void displayTemplateHtml(OutputStream out, String strLang, String strName, String[] values)
    {
        try
        {
            // The template is read whole as UTF-8 and written back as UTF-8. A missing page, or
            // one leading out of the html folder, is caught below as an IOException and nothing is
            // written.
            String strPage = new String(Files.readAllBytes(new File(getHtmlPath(strLang, strName)).toPath()), StandardCharsets.UTF_8);
            for (int i = 0; i < values.length; i++)
                strPage = strPage.replace("{" + i + "}", values[i] == null ? "" : values[i]);
            out.write(strPage.getBytes(StandardCharsets.UTF_8));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    public void OutputHtmlPage(String strName, String strLang, ByteArrayOutputStream cache) throws IOException
    {
        // Writes the page into the cache bytes; the caller decides when they reach the response.
        OutputFile(getHtmlPath(strLang, strName), cache);
    }

    // The page the request named in HTMLFile; none names no page.
    public void OutputHtmlFile(String strName, String strLang, ByteArrayOutputStream cache) throws IOException
    {
        if (strName != null)
            OutputHtmlPage(strName, strLang, cache);
    }

    // Writes the template with {0} = the URL of the session's downloads folder.
    public void DownLoadFileViaLink(String strName) throws IOException
    {
        // For example, context path /wsui and session id ABC give /wsui/session/ABC/downloads/.
        // getSession creates a session if the request has none.
        String[] values = { m_Req.getContextPath() + "/session/" + m_Req.getSession().getId() + "/downloads/" };
        m_Res.setContentType("text/html");
        displayTemplateHtml(m_Res.getOutputStream(), WorkOutLanguage(m_Servlet, m_Req), strName, values);
    }

    public void OutputFile(String strPath, OutputStream out) throws IOException
    {
        try (InputStream in = new FileInputStream(strPath))
        {
            // try-with-resources closes the stream even when copying fails, and the error still
            // reaches the caller.
            in.transferTo(out);
        }
    }

    public void OutputFile(OutputStream out, String strPath) throws IOException
    {
        // The same copy, with the arguments in the other order.
        OutputFile(strPath, out);
    }

    public void RedirectToRoot() throws IOException
    {
        // The context path with a trailing slash sends the browser to the web application's root.
        m_Res.sendRedirect(m_Req.getContextPath() + "/");
    }

    public static void DeleteDirectory(File dir, boolean bRecurse)
    {
        // listFiles gives null when dir is not a folder or cannot be read; then only dir.delete is
        // tried.
        File[] files = dir.listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                if (bRecurse && file.isDirectory())
                    DeleteDirectory(file, true);
                // Without bRecurse, a subfolder that still holds files is not removed, and dir
                // itself then stays too, since File.delete removes only empty folders.
                file.delete();
            }
        }
        dir.delete();
    }

    public static void makeAbsDirectoryPath(String strPath)
    {
        // Creates every missing parent folder; an existing folder is left as it is.
        new File(strPath).mkdirs();
    }

    // servlet/<list> names one file a line: copy each from one folder to the other. When
    // bMustExist is set, a listed file missing from the source stops the transfer with false;
    // otherwise it is passed over.
    public boolean TransferFilesInList(String strList, File from, File to, boolean bMustExist)
    {
        try (BufferedReader list = new BufferedReader(new FileReader(getServletRWConfigPath() + strList)))
        {
            String strName;
            while ((strName = list.readLine()) != null)
            {
                // Lines are trimmed, and blank ones are skipped.
                strName = strName.trim();
                File source = new File(from, strName);
                // Without bMustExist, a missing source is skipped before copying. With it,
                // Files.copy throws and the catch turns that into false, leaving the files copied
                // so far in place.
                if (strName.length() > 0 && (bMustExist || source.exists()))
                    Files.copy(source.toPath(), new File(to, strName).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        }
        catch (IOException e)
        {
            m_Servlet.log("TransferFilesInList(" + strList + ") failed: " + e.getMessage());
            return false;
        }
    }

    public static boolean CallShellScript(String strName, String strSection)
    {
        // Waits for the script to end.
        return CallShellScriptEx(strName, strSection, true);
    }

    // Runs <wsui.bin>/<name> <section>, its output going to the servlet log; true when it
    // started and, when waited for, exited with 0.
    public static boolean CallShellScriptEx(String strName, String strSection, boolean bWait)
    {
        try
        {
            Process process = StartCommand(System.getProperty("wsui.bin") + m_strPathSep + strName, strSection);
            // Without waiting, a started process counts as success whatever it later returns.
            return !bWait || process.waitFor() == 0;
        }
        catch (IOException | InterruptedException e)
        {
            return false;
        }
    }

    // Starts the command, its output going to the servlet log.
    public static Process StartCommand(String... command) throws IOException
    {
        // Standard error joins standard output, and both are appended to servlet.log beside the
        // servlets' own log lines. The caller gets the process to wait on.
        return new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(getServletLogPath()))).start();
    }

    // In the settings file, under the element whose ID is strNodeID, the INTERFACE named
    // strInterface: the text of its IPADDRESS.
    public static String GetCurrentIPAddress(HttpServlet servlet, String strXMLFile, String strNodeID, String strInterface)
    {
        try
        {
            DOMParser parser = new DOMParser();
            parser.parse(strXMLFile);
            Document doc = parser.getDocument();
            // Walks every element of the document in document order. The first one carrying the ID
            // whose subtree holds a matching INTERFACE decides the result.
            NodeList nodes = doc.getElementsByTagName("*");
            for (int i = 0; i < nodes.getLength(); i++)
            {
                if (!((Element) nodes.item(i)).getAttribute("ID").equals(strNodeID))
                    continue;
                // getElementsByTagName searches the whole subtree, so an INTERFACE nested deeper
                // than a direct child also counts.
                NodeList interfaces = ((Element) nodes.item(i)).getElementsByTagName("INTERFACE");
                for (int j = 0; j < interfaces.getLength(); j++)
                {
                    Element iface = (Element) interfaces.item(j);
                    if (iface.getAttribute("NAME").equals(strInterface))
                        return iface.getElementsByTagName("IPADDRESS").item(0).getTextContent().trim();
                }
            }
        }
        catch (Exception e)
        {
            // Parse failures and missing elements are logged through the servlet, and the method
            // then returns "".
            servlet.log("GetCurrentIPAddress: " + e.getMessage());
        }
        return "";
    }
}
