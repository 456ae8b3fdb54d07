package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

/**
 * Keeps the cookies a server sets and sends them back with later requests,
 * for servers that use cookie based authentication. The cookie list holds
 * one "name=value" String per cookie; the caller guards it.
 */
public final class CookieJar
{
    private CookieJar()
    {
    }

    /**
     * Sets the Cookie header of a request from the saved cookies. Nothing is
     * set while no cookie is saved.
     *
     * @param connection    the request, not yet connected
     * @param cookies       saved "name=value" Strings
     * @throws IOException  when the header cannot be set
     */
    public static void addRequestCookies(HttpConnection connection, Vector cookies) throws IOException
    {
        if (cookies.size() == 0)
        {
            return;
        }
        StringBuffer header = new StringBuffer();
        for (int i = 0; i < cookies.size(); i++)
        {
            if (i > 0)
            {
                header.append("; ");
            }
            header.append((String)cookies.elementAt(i));
        }
        connection.setRequestProperty("Cookie", header.toString());
    }

    /**
     * Saves the cookies of every Set-Cookie header of a response. A cookie
     * replaces a saved one of the same name; one with an empty value or
     * Max-Age=0 removes it.
     *
     * @param connection    the response
     * @param cookies       saved "name=value" Strings, updated in place
     * @throws IOException  when the headers cannot be read
     */
    public static void saveResponseCookies(HttpConnection connection, Vector cookies) throws IOException
    {
        for (int i = 0; ; i++)
        {
            String key = connection.getHeaderFieldKey(i);
            if (key == null)
            {
                // Index 0 may be the status line, which has no key.
                if (i == 0)
                {
                    continue;
                }
                break;
            }
            if (key.equalsIgnoreCase("Set-Cookie"))
            {
                saveCookie(connection.getHeaderField(i), cookies);
            }
        }
    }

    /**
     * Saves one Set-Cookie header value.
     */
    private static void saveCookie(String header, Vector cookies)
    {
        if (header == null)
        {
            return;
        }
        int end = header.indexOf(';');
        String pair = (end == -1 ? header : header.substring(0, end)).trim();
        int eq = pair.indexOf('=');
        if (eq <= 0)
        {
            return;
        }
        String name = pair.substring(0, eq).trim();
        boolean remove = pair.substring(eq + 1).trim().length() == 0
                || header.toLowerCase().indexOf("max-age=0") != -1;

        for (int i = cookies.size() - 1; i >= 0; i--)
        {
            String saved = (String)cookies.elementAt(i);
            if (saved.startsWith(name + "="))
            {
                cookies.removeElementAt(i);
            }
        }
        if (!remove)
        {
            cookies.addElement(name + "=" + pair.substring(eq + 1).trim());
        }
    }
}
