/*
 * Pairs a connection-string suffix with the time it last failed, which stays null until a failure
 * is recorded.
 */
package unnamed;

import java.util.Date;

public final class ConnectionOption
{
    public String suffix;
    public Date failedAt;
    
    public ConnectionOption(String s)
    {
        suffix = s;
    }
}
