package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

 /**
  *  This class handles the auto-discovery process, i.e. retrieving the user's
  *  ActiveSync server URL.
  */
public final class AutoDiscoveryManager 
{
    /**
     * Shared by all instances. Filled only through addDiscoveryListener.
     */
    private static Vector discoveryListeners = new Vector();

    /**
     * Shared with the discovery thread. Every access here synchronizes on this vector.
     */
    private Vector discoveryTasks = new Vector();
    private AutoDiscoveryThread discoveryThread = null;
    private Lifecycle session = null;
    private ProtocolInfo config;

    /**
     *  Constructs an AutoDiscoveryManager
     *
     *  @param session the current session
     *  @param config the configuration handed to each request
     *  @see Lifecycle
     */
    public AutoDiscoveryManager( Lifecycle session, ProtocolInfo config )
    {
        this.session = session;
        this.config = config;
    }

    /**
     * Status 1 is counted as not done by applyFoundServer. Callers hold the discoveryTasks lock.
     */
    private void markAllPending()
    {
        for( Enumeration priorityIter = discoveryTasks.elements(); priorityIter.hasMoreElements(); )
        {
            ( ( AutoDiscoverRequest ) priorityIter.nextElement() ).status = 1;
        }
    }

    /**
     * Resets every request not at status 3 to 0, so it no longer counts as not done. Status 3
     * results keep their status. Callers hold the discoveryTasks lock.
     */
    private void clearPendingFlags()
    {
        for( Enumeration priorityIter = discoveryTasks.elements(); priorityIter.hasMoreElements(); )
        {
            AutoDiscoverRequest request = ( AutoDiscoverRequest ) priorityIter.nextElement();
            if( request.status != 3 )
            {
                request.status = 0;
            }
        }
    }

    /**
     *  Initiates the auto-discovery process using the given parameters
     *
     *  @param username the username of the id for which a mobile URL is being requested
     *  @param inEmailAddress the primary EmailAddress of the identity for which a mobile URL is being requested
     *  @param InputPassword the password for the given id
     *  @see #getResults
     */
    public final void startDiscovery( String username, String inEmailAddress, String InputPassword )
    {
        MethodTrace trace = new MethodTrace( "AutoDiscoveryManager", "start" );
        trace.logEntry();
        if( trace.isVerbose() )
        {
            // the password is masked so it never ends up in the log
            trace.logProperties( new String[]{ username, inEmailAddress, "********" } );
        }

        AppLog.logDebug( "Start autodiscovery with: " + username + ", " + inEmailAddress );

        try
        {
            // Locks are taken as this, then discoveryTasks. stop takes them in the same order.
            synchronized( this ) // ensures that the discovery thread isnt currently trying to add an email server url to the db
            {
                synchronized( discoveryTasks )
                {
                    // Old requests are reset before they are dropped, so any reference still held
                    // to one no longer reads as not done.
                    clearPendingFlags();

                    discoveryTasks.removeAllElements(); //this will clear out any tasks from the previous kill task.
                    // Three requests share the same credentials and config and differ only in the
                    // index 0, 1 or 2. All three are then set to status 1.
                    discoveryTasks.addElement( new AutoDiscoverRequest( username, inEmailAddress, InputPassword, 0, config ) );
                    discoveryTasks.addElement( new AutoDiscoverRequest( username, inEmailAddress, InputPassword, 1, config ) );
                    discoveryTasks.addElement( new AutoDiscoverRequest( username, inEmailAddress, InputPassword, 2, config ) );

                    markAllPending();
                }

                // A new thread is started when none exists or the current one was asked to stop.
                // Otherwise the existing thread is woken. notify needs the thread's monitor, hence
                // the inner lock.
                if( discoveryThread == null || discoveryThread.isStopRequested() )
                {
                    discoveryThread = new AutoDiscoveryThread( discoveryTasks, session );
                    discoveryThread.start();
                }
                else
                {
                    synchronized( discoveryThread )
                    {
                        discoveryThread.notify(); //notify it that there is a new task to do.
                    }
                }
            }
        }
        finally
        {
            trace.exit();
        }
    }

    /**
     *  Stops all pending discovery processes.
     */
    public final void stop()
    {
        MethodTrace trace = new MethodTrace( "AutoDiscoveryManager", "stop" );
        trace.logEntry();

        synchronized( this )
        {
            // Unfinished requests stop counting as not done.
            synchronized( discoveryTasks )
            {
                //these will stop being processed.
                clearPendingFlags();
            }

            if( discoveryThread != null )
            {
                // The reference is dropped so the next startDiscovery creates a fresh thread.
                discoveryThread.requestStop();
                discoveryThread = null;
            }
        }

        trace.exit();
    }

    /**
     *  Returns a copy of all of the pending discovery requests
     *
     *  @return a vector of AutoDiscoverRequests
     *  @see AutoDiscoverRequest
     */
    public final Vector getResults()
    {
        synchronized( discoveryTasks )
        {
            // A new Vector is built under the lock, so callers can't change the task list through
            // it.
            Vector results = new Vector();

            for( Enumeration exchangeServerEnum = discoveryTasks.elements(); exchangeServerEnum.hasMoreElements(); )
            {
                results.addElement( ( ( AutoDiscoverRequest ) exchangeServerEnum.nextElement() ).copy() );
            }

            return results;
        }
    }

    /**
     *  This checks the pending requests for success reports. Once no request is
     *  pending anymore, the listeners get the found server URL, discovery is
     *  stopped and the URL is returned.
     *
     *  @return the found server URL, or null while requests are pending or when none succeeded
     */
    public final synchronized String applyFoundServer()
    {
        MethodTrace mt = new MethodTrace( "AutoDiscoveryManager", "updateConfigWithResult" );

        mt.logEntry();

        synchronized( discoveryTasks )
        {
            int numNotDone = 0;
            String foundUrl = null;
            for( Enumeration iter = discoveryTasks.elements(); iter.hasMoreElements(); )
            {
                AutoDiscoverRequest request = ( AutoDiscoverRequest ) iter.nextElement();
                // The first status 3 request with a URL wins, in task order. Status 1 and 2 count
                // as not done. Status 0 is ignored.
                if( request.status == 3 )
                {
                    if( request.resolvedUrl != null && foundUrl == null )
                    {
                        foundUrl = request.resolvedUrl;
                    }

                }
                else if( request.status == 1 || request.status == 2 )
                {
                    numNotDone++;
                }
            }

            // Null is returned both while requests are outstanding and when all finished without a
            // URL. The return value alone can't tell these apart.
            if( numNotDone == 0 )
            {
                if( foundUrl != null )
                {
                    String key = "SERVER";
                    // AppController.discoveredValue is called once per registered listener. The
                    // listener element itself is not passed.
                    for( Enumeration listenerIter = discoveryListeners.elements(); listenerIter.hasMoreElements(); )
                    {
                        listenerIter.nextElement();
                        AppController.applyServerSetting( key, foundUrl );
                    }
                }

                // stop synchronizes on discoveryTasks again, which Java allows because monitors
                // are reentrant.
                stop(); //all requests are done, so the thread gets stopped.
                return foundUrl;
            }

            return null;
        }
    }

    /**
     *  Returns the server URL provided in the given XML.
     *
     *  @param xmlApp the XML containing the ActiveSync server's mobile URL
     *  @return the URL of the ActiveSync server for the given ID
     *  @see #getRedirectEmailFromXml
     */
    public static String getServerUrlFromXml( String xmlApp )
    { //this is the responce to the inital autodiscovery request
        MethodTrace trace = new MethodTrace( "AutoDiscoveryManager", "getServerUrlFromXml" );

        trace.logEntry();
        if( trace.isVerbose() )
        {
            trace.logProperties( new String[]{ xmlApp } );
        }

        // Null input returns null without parsing. The trace is closed here because the
        // try/finally below is not reached.
        if( xmlApp == null )
        { //this really shouldent happen.
            trace.exit();

            return null;
        }

        try
        {
            Element xmlData = parseXml( xmlApp );
            if( xmlData == null )
            {
                return null;
            }

            return findNewServerUrl( xmlData );
        }
        finally
        {
            trace.exit();
        }
    }

    /**
     *  Gets the redirect email from the XML sent to this user from the server
     *  which they attempted to use autodiscovery on.
     *
     *  @param xmlApp the xmlApp sent to this user from the server
     *  @return the redirect email address
     */
    public static String getRedirectEmailFromXml( String xmlApp )
    {
        MethodTrace trace = new MethodTrace( "AutoDiscoveryManager", "getRedirectEmailAddressFromXml" );

        trace.logEntry();
        // Null input returns null before the XML is logged.
        if( xmlApp == null )
        { //this really shouldent happen.
            return null;
        }

        if( trace.isVerbose() )
        {
            trace.logProperties( new String[]{ xmlApp } );
        }

        try
        {
            Element xmlData = parseXml( xmlApp );
            if( xmlData == null )
            {
                return null;
            }

            // Redirect is looked up among the children of Autodiscover, Response and Action.
            return find( xmlData, new String[]{
                        "Autodiscover", "Response", "Action" }, "Redirect" );
        }
        finally
        {
            trace.exit();
        }
    }

    /**
     *  Parses the given xml into an Element
     *
     *  @param xmlApp the xmlApp
     *  @return an Element containing the data from the given xmlApp
     */
    private static Element parseXml( String xmlApp )
    {
        MethodTrace mt = new MethodTrace( "AutoDiscoveryManager", "parse" );

        mt.logEntry();

        try
        {
            //strip off the XML header
            int headerStart = xmlApp.indexOf( "<?" );
            int headerEnd = xmlApp.indexOf( "?>" );

            // The declaration is cut only when "<?" comes before "?>". Everything up to and
            // including "?>" is removed and the rest trimmed.
            if( headerStart >= 0 && headerEnd > headerStart )
            {
                xmlApp = xmlApp.substring( headerEnd + 2 ).trim();
            }

            // The string becomes bytes in the platform default encoding and is read back with the
            // same default.
            XmlTreeBuilder builder = new XmlTreeBuilder( new InputStreamReader( new ByteArrayInputStream( xmlApp.getBytes() ) ) );

            try
            {
                // Parse and I/O failures are logged and give null, which callers treat like a
                // missing value.
                builder.parse();
            }
            catch( PositionalException pe )
            {
                AppLog.logWarnWithThrowable( "AutoDiscoveryManager", pe );
                return null;
            }
            catch( IOException e )
            {
                AppLog.logWarnWithThrowable( "AutoDiscoveryManager", e );
                return null;
            }
            return builder.getRoot();
        }
        finally
        {
            mt.exit();
        }
    }

    /**
     *  Extracts the first instance of a Server URL from the given data
     *
     *  @param xmlData the parsed XML
     *  @return the Url, WITHOUT the Microsoft-Server-ActiveSync extension 
     *  @see #parseXml
     */
    private static String findNewServerUrl( Element xmlData )
    {
        MethodTrace mt = new MethodTrace( "AutoDiscoveryManager", "findNewServerUrl" );

        mt.logEntry();

        try
        {
            String xmlApp = find( xmlData, new String[]{ "Autodiscover", "Response", "Action", "Settings", "Server" }, "Url" );
            if( xmlApp == null )
            {
                return null;
            }

            // A Url ending in /Microsoft-Server-ActiveSync is returned with that suffix and
            // everything after it removed.
            int dropFrom = xmlApp.indexOf( "/Microsoft-Server-ActiveSync" );
            AppLog.logDebug( "serverUrl: " + xmlApp.substring( 0, dropFrom ) );
            return xmlApp.substring( 0, dropFrom );
        }
        finally
        {
            mt.exit();
        }
    }

    /**
     *  Finds a specific field in the data parsed from an Exchange Autodiscover Response
     *
     *  @param xmlData data parsed from a Microsoft Exchange Autodiscover Response
     *  @param chain a list of element names that may be followed
     *  @param searchedForChild the child element whose text is desired
     *  @throws IllegalArgumentException thrown if the specified element has multiple children or its child is not text
     *  @return text for the given field, or null if it was not found
     *  @see #getServerUrlFromXml
     */
    private static String find( Element xmlData, String[] chain, String searchedForChild )
    {
        // Walks the tree recursively. The first child whose name equals any chain entry
        // (case-sensitive, at any depth) is followed, and its result is returned even when null,
        // so later siblings are not searched.
        MethodTrace mt = new MethodTrace( "AutoDiscoveryManager", "find" );

        mt.logEntry();
        if( mt.isVerbose() )
        {
            String[] properties = new String[ chain.length + 2 ];

            properties[ 0 ] = xmlData.getName();
            System.arraycopy( chain, 0, properties, 1, chain.length );
            properties[ chain.length + 1 ] = searchedForChild;

            mt.logProperties( properties );
        }

        try
        {
            for( Enumeration childIter = xmlData.getChildren().elements(); childIter.hasMoreElements(); )
            { //for each node in the path.

                Element check = ( Element ) childIter.nextElement();
                String name = check.getName();

                // The searchedForChild test sits inside this loop. With an empty chain nothing is
                // matched and null is returned.
                for( int i = 0; i < chain.length; i++ ) //search for the correct path to follow
                {
                    if( name.equals( chain[ i ] ) )
                    {
                        return find( check, chain, searchedForChild ); //yup, we are supposed to follow this one.
                    }

                    if( name.equalsIgnoreCase( searchedForChild ) )
                    {
                        //yea, we are trying to get text out of this one.
                        Vector checkChildren = check.getChildren();
                        // The match must have exactly one child. Otherwise
                        // IllegalArgumentException is thrown, which the public callers let
                        // propagate.
                        if( checkChildren.size() != 1 )
                        {
                            throw new IllegalArgumentException( "searchedForChild: " + searchedForChild + ", had multiple children" );
                        }
                        Element get = ( Element ) checkChildren.elementAt( 0 );
                        if( get.getType() != 0 ) // 0 marks a text node
                        {
                            throw new IllegalArgumentException( "searchedForChild: " + searchedForChild + ", it's child was not text" );
                        }

                        // The text of a text node is read through getName.
                        return get.getName();
                    }
                }
            }

            return null; //not found
        }
        finally
        {
            mt.exit();
        }
    }

    /**
     *  Notifies once per registered listener that collections have been received
     *
     *  @param statuses the received collections
     *  @see #addDiscoveryListener
     */
    public static void notifyCollections( Vector statuses )
    {
        Vector myStatus = statuses;
        String string = "COLLECTIONS";

        // discoveredCollection is called once per registered listener, each time with the same
        // vector.
        for( Enumeration iter = discoveryListeners.elements(); iter.hasMoreElements(); )
        {
            iter.nextElement();
            AppController.applyCollectionsSetting( string, myStatus );
        }

    }

    /**
     *  Adds the specified listener to receive notifications once data has been received
     *
     *  @param listener the listener to add
     *  @see #notifyCollections
     *  @see #applyFoundServer
     */
    public static void addDiscoveryListener( AppController listener )
    {
        // There is no duplicate check. A listener added twice causes each notification to be sent
        // twice.
        discoveryListeners.addElement( listener );
    }

}
