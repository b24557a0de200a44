/*
 * Checks HTTP Basic credentials against the user=password lines of servlet/users.properties. On
 * success it stores the user name in the session, so later requests pass on the session check
 * alone. Logoff drops that attribute. The timeout pair lets a caller change the session's idle
 * limit and later restore the limit it had before the first change.
 */
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * HTTP Basic login against servlet/users.properties (lines of user=password); the session
 * holds the user once logged in.
 */
public class WSUIAccess
{
    private static final String USER = "WSUIAccess.User";
    private static final String TIMEOUT = "WSUIAccess.Timeout";

    // 0 when logged in; otherwise the Basic challenge has been sent and 1 is returned.
    public static int Login(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res)
    {
        if (CheckLogin(servlet, req, res))
            return 0;

        String strAuth = req.getHeader("Authorization");
        // The scheme name is matched without regard to case.
        if (strAuth != null && strAuth.regionMatches(true, 0, "Basic ", 0, 6))
        {
            String strCred = "";
            try
            {
                // Malformed Base64 leaves the credentials empty; an empty string has no colon, so
                // the check below fails.
                strCred = new String(Base64.getDecoder().decode(strAuth.substring(6).trim()), StandardCharsets.ISO_8859_1);
            }
            catch (IllegalArgumentException e)
            {
                // not Base64: wrong credentials
            }
            // Only the first colon splits, so admin:se:cret is user admin with password se:cret. A
            // colon at the start, meaning an empty user, fails the test below.
            int iColon = strCred.indexOf(':');
            Properties users = new Properties();
            try (InputStream in = new FileInputStream(WSServletUtils.getServletRWConfigPath() + "users.properties"))
            {
                users.load(in);
            }
            catch (IOException e)
            {
                // An unreadable users file leaves the table empty, so no credentials match.
                servlet.log("WSUIAccess.Login: " + e.getMessage());
            }
            // getProperty gives null for an unknown user, which never equals a String.
            if (iColon > 0 && strCred.substring(iColon + 1).equals(users.getProperty(strCred.substring(0, iColon))))
            {
                req.getSession().setAttribute(USER, strCred.substring(0, iColon));
                return 0;
            }
        }

        // The 401 status with this challenge makes the browser ask for credentials and retry.
        res.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
        res.setHeader("WWW-Authenticate", "Basic realm=\"WSUI\"");
        return 1;
    }

    public static boolean CheckLogin(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res)
    {
        // Passing false keeps the check from creating a session.
        HttpSession session = req.getSession(false);
        return session != null && session.getAttribute(USER) != null;
    }

    public static void Logoff(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res)
    {
        // Creates a session if none exists; the session stays and only the user is removed.
        req.getSession().removeAttribute(USER);
    }

    public static void setSessionTimeout(HttpServletRequest req, int iMilliseconds)
    {
        HttpSession session = req.getSession();
        // Only the first call saves the limit, so repeated changes still keep the original for the
        // reset.
        if (session.getAttribute(TIMEOUT) == null)
            session.setAttribute(TIMEOUT, session.getMaxInactiveInterval());
        // The servlet API counts seconds; for example, 1800000 ms becomes 1800 s.
        session.setMaxInactiveInterval(iMilliseconds / 1000);
    }

    public static void resetSessionTimeout(HttpServletRequest req)
    {
        HttpSession session = req.getSession();
        Integer iSeconds = (Integer) session.getAttribute(TIMEOUT);
        if (iSeconds != null)
        {
            session.setMaxInactiveInterval(iSeconds);
            // Removing the saved value lets a later setSessionTimeout save the restored limit
            // afresh.
            session.removeAttribute(TIMEOUT);
        }
    }
}
