/*
 * Runs server commands for one account. Each method sets up a command with the account settings,
 * the cached server info and the listener list, executes it, and then reads its status or result.
 * Server info is loaded lazily from the "ServerInfo" key-value store and replaced by
 * fetchAndSaveServerInfo. The policy key lives in a "PolicyKey" store that sendProvisionCommand
 * writes and runCommand reads. runCommand runs commands one at a time per client, and both
 * fetchAndSaveServerInfo and parseSyncResponse go through it.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

/**
 * Client for the AirSync server commands.
 *
 */
public final class SyncClient
{
    private AccountSettings config;

    /**
     * Null until getServerInfo loads it or fetchAndSaveServerInfo sets it; once non-null it is not
     * reloaded from the store.
     */
    private ProtocolInfo serverInfo;
    /**
     * Created lazily by sendProvisionCommand or runCommand, and both open the same "PolicyKey"
     * store name.
     */
    private GenericKeyStore2 policyStore;

    /**
     * Holds UpdateObserver instances; the same vector is also handed to every command through
     * setConnectionParams.
     */
    private Vector listeners;

    protected SyncClient(AccountSettings config)
    {
        this.config = config;
        listeners = new Vector();
    }

    public final AccountSettings getConfig()
    {
        return config;
    }

    public final void setConfig(AccountSettings config)
    {
        this.config = config;
        // Changing the settings also resizes the shared mail store cache to the new capacity.
        MailStoreFactory.setCacheSize(config.messageStoreCapacity);
    }

    protected final void notifyStatus(String message, int max, int current)
    {
        // Forward events to all of our observers
        synchronized(listeners) {
            // Size is read once under the lock; add and remove take the same lock, so another
            // thread cannot change the list during the loop.
            int n = listeners.size();
            for (int i=0; i<n; i++) {
                ((UpdateObserver)listeners.elementAt(i)).onProgress(message, max,current);
            }
        }
    }

    /**
     * Each listener receives onDone; the updating argument is not passed on.
     */
    protected final void notifyStateChanged(boolean updating)
    {
        synchronized(listeners) {
            int n = listeners.size();
            for (int i=0; i<n; i++) {
                ((UpdateObserver)listeners.elementAt(i)).onDone();
            }
        }
    }

    protected final void notifyStarted()
    {
        // Forward events to all of our observers
        synchronized(listeners) {
            int n = listeners.size();
            for (int i=0; i<n; i++) {
                ((UpdateObserver)listeners.elementAt(i)).onConnecting();
            }
        }
    }

    protected final void notifyFinished()
    {
        // Forward events to all of our observers
        synchronized(listeners) {
            int n = listeners.size();
            for (int i=0; i<n; i++) {
                ((UpdateObserver)listeners.elementAt(i)).onIdle();
            }
        }
    }

    /**
     * Sent to listeners as onDone; the changed folder list is not passed on.
     */
    public final void notifyFoldersChanged(Vector changedFolders)
    {
        // Forward events to all of our observers
        synchronized(listeners) {
            int n = listeners.size();
            for (int i=0; i<n; i++)
            {
                ((UpdateObserver)listeners.elementAt(i)).onDone();
            }
        }
    }

    public final void addListener(UpdateObserver observer)
    {
        synchronized(listeners) {
            // contains compares with equals, so adding the same observer twice keeps one entry and
            // one callback per event.
            if (!listeners.contains(observer)) {
                listeners.addElement(observer);
            }
        }
    }

    public final void removeListener(UpdateObserver observer)
    {
        synchronized(listeners) {
            listeners.removeElement(observer);
        }
    }

    /**
     * Executes a ProvisionCommand directly, unlike runCommand: no policy key is set, no timeout is
     * given and the client lock is not taken. If the batch's flag is set after execution, the
     * account, server info, batch and response are packed into a RequestException instead of being
     * returned.
     */
    public final String sendCommand(ItemBatch itemBatch)
            throws RequestException
    {
        ProvisionCommand provisionCommand = new ProvisionCommand(itemBatch);
        provisionCommand.setAccount(config);
        provisionCommand.setServerInfo(getServerInfo());
        provisionCommand.setConnectionParams(listeners);
        provisionCommand.execute();
        String commandResponse = (String) provisionCommand.getResult();
        if (itemBatch.flag) {
            throw new RequestException(new Object[]{config, getServerInfo(), itemBatch, commandResponse});
        }
        return commandResponse;
    }


    public final String sendProvisionCommand(ItemBatch itemBatch, String policyKey)
            throws RequestException
    {
        ProvisionCommand provisionCommand = new ProvisionCommand(itemBatch, policyKey);
        provisionCommand.setAccount(config);
        provisionCommand.setServerInfo(getServerInfo());
        provisionCommand.setConnectionParams(listeners);
        provisionCommand.execute();
        String commandResponse = (String) provisionCommand.getResult();
        if (itemBatch.flag) {
            throw new RequestException(new Object[]{config, getServerInfo(), itemBatch, commandResponse});
        }

        // The server's response becomes the stored policy key, so later runCommand calls send it
        // through setPolicyKey; the policyKey argument only shapes this request.
        policyKey = commandResponse;
        SyncClient me = this;
        if (me.policyStore == null) {
            me.policyStore = new GenericKeyStore2("PolicyKey");
        }

        me.policyStore.setKey(policyKey);

        return commandResponse;
    }


    public final void fetchAndSaveServerInfo()
        throws SyncException
    {
        MethodTrace tracer = new MethodTrace("AirSyncClient", "getAirSyncServerCapabilities");
        tracer.logEntry();
        try {
            GetOptionsCommand command = new GetOptionsCommand();
            command.setConnectionParams(listeners);
            // Goes through runCommand, so it carries the stored policy key and the 300000 timeout,
            // and it waits for any command already running on this client.
            runCommand(command);
            ProtocolInfo serverInfo = (ProtocolInfo)command.getResult();
            KeyValueStore kvStore = null;
            try {
                kvStore = new KeyValueStore("ServerInfo");

                // Each kind of store failure is turned into an IOException, so the single outer
                // handler logs it and reports a SyncException.
                kvStore.updateOrInsert("CurrentServerInfo", serverInfo);
            } catch (SerializationException x) {
                throw new IOException(x.getMessage());
            } catch (RecordStoreException x) {
                throw new IOException(x.getMessage());
            } catch (CryptoException x) {
                throw new IOException("Encryption problem: " + x.getMessage());
            } finally {
                if (kvStore != null) {
                    // The store is closed on every path, including after a failed write.
                    kvStore.close();
                }
            }

            // The cache is replaced only after the save succeeds, so a failed save leaves the
            // previous serverInfo in place.
            this.serverInfo = serverInfo;
        } catch (IOException x) {
            AppLog.logErrorWithThrowable("Exception saving server info", x);
            throw new SyncException("Couldn't save server info, exception was: " + x.getMessage(),
                                       false);
        }
        finally {
            tracer.exit();
        }
    }

    /**
     * If we have not retrieved the ProtocolInfo from the
     * server then read it from RMS.
     */
    public final ProtocolInfo getServerInfo()
    {
        // A missing key and every store error both cache an empty ProtocolInfo. Because serverInfo
        // is then non-null, the store is not read again until fetchAndSaveServerInfo replaces it.
        if (serverInfo == null) {
            KeyValueStore kvStore = null;
            try {
                kvStore = new KeyValueStore("ServerInfo");

                // If the key does not exist then we have to return an empty
                // ProtocolInfo instance
                if (kvStore.containsKey("CurrentServerInfo")) {
                    serverInfo = (ProtocolInfo)kvStore.retrieve("CurrentServerInfo");
                } else {
                    serverInfo = new ProtocolInfo();
                }
            } catch (SerializationException x) {
                AppLog.logErrorWithThrowable("Exception retrieving server info from RMS", x);
                serverInfo = new ProtocolInfo();
            } catch (RecordStoreException x) {
                AppLog.logErrorWithThrowable("Exception retrieving server info from RMS", x);
                serverInfo = new ProtocolInfo();
            } catch (CryptoException x) {
                AppLog.logErrorWithThrowable("Encryption Exception retrieving server info from RMS", x);
                serverInfo = new ProtocolInfo();
            } finally {
                if (kvStore != null) {
                    kvStore.close();
                }
            }
        }

        return serverInfo;
    }

    /**
     * Returns the same object as getServerInfo, including its lazy load.
     */
    public final ProtocolInfo getProtocolInfo()
    {
        return getServerInfo();
    }

    /**
     * Also delegates to getServerInfo.
     */
    public final ProtocolInfo getStore()
    {
        return getServerInfo();
    }

    /**
     * Send a Ping command for the given folders.  On status 1 or 2 the
     * command's result is returned.
     *
     * @return SyncStatus object.  Will be null if the command failed with a
     * provisioning, content-type or retryable error.
     */
    public final SyncStatus ping(Vector folders)
    {
        try {
            // An empty list raises IllegalStateException, which none of the catches below handles,
            // so it reaches the caller.
            if (folders.size() == 0) {
                throw new IllegalStateException("No collections to sync");
            }

            String[][] idsAndClasses = new String[folders.size()][2];
            int n = folders.size();
            for(int i=0; i<n; i++) {
                // Each element must be a String[], and it replaces the preallocated row rather
                // than being copied into it.
                idsAndClasses[i] = (String[])folders.elementAt(i);
            }

            PingRequest catchup = new PingRequest(idsAndClasses);
            catchup.setAccount(config);
            catchup.setServerInfo(getServerInfo());
            catchup.setConnectionParams(listeners);
            catchup.executeWithTimeout(60000);

            int statusCode = catchup.getStatusCode();
            // Statuses 3, 4 and 8 build the SyncException with true, and unknown codes build it
            // with false. The handler below logs the exception and returns null when isRetryable
            // holds, and rethrows it otherwise.
            switch (statusCode) {
                case 1:
                case 2:
                    return (SyncStatus)catchup.getResult();
                case 5:
                    throw new TextEntry("Server does not accept required heartbeat " +
                                            "interval of 60 seconds.  DirectPush has been disabled and syncing set to " +
                                            "2 minute intervals.");
                case 6:
                    throw new TextEntry("Ping command requested more folders be monitored than " +
                                            "server will allow.  DirectPush has been disabled and " +
                                            "syncing set to 2 minute intervals.");
                case 7:
                    throw new InvalidCollectionException();
                case 3:
                case 4:
                case 8:
                    throw new SyncException("Ping command returned error status code "
                                                   + statusCode,
                                               true);
                default:
                    throw new SyncException("Unexpected status code "
                                                   + statusCode
                                                   + " returned to Ping command.",
                                               false);
            }
        } catch (ProvisionRequiredException x) {
            // Ignored.
        } catch (ContentTypeException x) {
            // Ignored.
        } catch (SyncException x) {
            if (x.isRetryable()) {
                AppLog.logWarnWithThrowable("Temporary SyncException during Ping command", x);
            } else {
                throw x;
            }
        }
        // Reached only after a swallowed provisioning failure, content-type failure or retryable
        // SyncException.
        return null;
    }

    /**
     * Verify the credentials in the given account settings by running an
     * options command.  Returns the server info, or null if none was returned.
     * If the server lists addresses in its user settings and none of them
     * matches the configured e-mail address, an EmailMismatchException is
     * thrown.
     */
    public static ProtocolInfo verifyCredentials(AccountSettings config)
        throws EmailMismatchException
    {
        if (config == null) {
            throw new NullPointerException("config must not be null in verifyCredentials");
        }

        GetOptionsCommand gpCommand = new GetOptionsCommand();
        gpCommand.setAccount(config);
        // A fresh ProtocolInfo is used because no server info is known yet; this static method
        // touches no client state and no stored policy key.
        gpCommand.setServerInfo(new ProtocolInfo());
        gpCommand.execute();
        Object serverInfo = gpCommand.getResult();

        // A result that is not a ProtocolInfo, including null, makes the method return null.
        if ((serverInfo instanceof ProtocolInfo) == false) {
            return null;
        }

        ProtocolInfo si = (ProtocolInfo)serverInfo;
        // The user-settings address check is skipped when the server reports protocol version 1.
        if (si.protocolVersion != 1) {
            try {
                SettingsParser settingsParser = new SettingsParser();
                settingsParser.setAccount(config);
                settingsParser.setServerInfo(si);
                settingsParser.execute();
                Object o = settingsParser.getResult();

                // A missing, non-Vector or empty address list skips the check; otherwise the loop
                // stops at the first address that equals the configured one, ignoring case.
                if ((o instanceof Vector) && ((Vector)o).size() > 0) {
                    boolean found = false;
                    Enumeration e = ((Vector)o).elements();

                    while (!found && e.hasMoreElements()) {
                        String email = (String)e.nextElement();
                        if (email.equalsIgnoreCase(config.emailAddress)) {
                            found = true;
                        }
                    }

                    if (!found) {
                        throw new EmailMismatchException(config.emailAddress, (Vector)o);
                    }
                }
            } catch (Exception x) {
                // The broad catch also catches the mismatch thrown above, so it is rethrown here;
                // any other failure is only logged, and the server info is still returned.
                if (x instanceof EmailMismatchException) {
                    throw (EmailMismatchException)x;
                }
                AppLog.logWarnWithThrowable("Retrieving user settings.", x);
            }
        }

        return (ProtocolInfo)serverInfo;
    }

    protected final void runCommand(ActiveSyncCommand command)
    {
        MethodTrace tracer = new MethodTrace("AirSyncClient","runCommand");
        tracer.logEntry();
        // Locking on the client makes its commands run one at a time. The trace starts before the
        // lock is taken, so the traced duration includes any wait for the lock.
        synchronized (this) {
            try {
                command.setAccount(config);
                SyncClient me = this;
                if (me.policyStore == null) {
                    me.policyStore = new GenericKeyStore2("PolicyKey");
                }
                // Sends whatever key the shared store holds, as last set by sendProvisionCommand
                // on this client.
                command.setPolicyKey(me.policyStore.getKey());
                command.setServerInfo(getServerInfo());
                command.setConnectionParams(listeners);
                command.executeWithTimeout(300000);
            }
            finally {
                tracer.exit();
            }
        }
    }

    protected final SessionState parseSyncResponse(SyncRequest request, SyncCollection collection)
        throws SyncException
    {
        runCommand(request);

        // The status is read after runCommand returns. Status 1 returns the session state,
        // statuses 3, 8 and 12 throw collection-specific exceptions, and every other code builds a
        // message. For example, status 5 on a collection named Inbox gives "Failed to sync Inbox,
        // server responded: Server error." followed by the suggestion.
        int statusCode = request.getStatusCode();
        String error = null;
        String suggestion = null;

        switch (statusCode) {
            case 1:
                break;
            case 2:
                error = "Protocol version mismatch.";
                suggestion = "contact support.";
                break;
            case 3:
                throw new InvalidSyncKeyException(collection);
            case 4:
                error = "Protocol error.";
                suggestion = "contact support.";
                break;
            case 5:
                error = "Server error.";
                suggestion = "try again later or contact support if problem persists. Likely a server-side issue.";
                break;
            case 8:
            case 12:
                throw new InvalidCollectionException(collection);
            case 16:
                error = "Indeterminate state.";
                suggestion = "retry sync.";
                break;
            default:
                error = "Unknown response code: " + statusCode;
                suggestion = "contact support.";
                break;
        }

        if (error != null) {
            throw new SyncException("Failed to sync " + collection.getName() +
                                           ", server responded: " + error + "\r\n\r\nThe suggested action to take is: " +
                                           suggestion,
                                       false);
        }

        // Reached only for status 1, and the command result is cast to SessionState.
        return (SessionState)request.getResult();
    }
}
