/*
 * Builds one WBXML Sync request for a single collection and turns the server's reply into a
 * SessionState. writeRequest emits the sync key and collection id, the id list on an initial sync,
 * a request for server changes with a window size, per-class options once a key exists, and the
 * client's ChangeRecords as commands. parseResponse reads the new key and status, hands server
 * adds, changes and deletes to the ItemSink, records client-to-server id pairs from responses and
 * passes fetched item data to the MessageHandler. account and serverInfo must be set before
 * writing, and the sink before a reply with items is parsed.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class SyncRequest extends ActiveSyncCommand {
    
    private String className;
    private String syncKey;
    private String collectionId;
    private static String commandName = "Sync";
    private SessionState result;
    /**
     * Must be set before a response holding server items is parsed; it receives each added,
     * changed or deleted item.
     */
    private ItemSink itemSink;
    /**
     * May stay null, in which case fetched item data is not handed to anyone.
     */
    private MessageHandler listener;
    private boolean fetchServerChanges = true;
    /**
     * ChangeRecords to send; null or empty means no commands element is written.
     */
    private Vector clientChanges;
    /**
     * -1 means unset; writeRequest then copies the account's window size into it.
     */
    private int windowSize = -1;
    /**
     * Written as-is into the options element, including -1 if the caller passes it.
     */
    private int filterType = -1;
    /**
     * Written as tokens on an initial sync; every element must be an Integer or the cast in
     * writeRequest fails.
     */
    private Vector syncIds;
    
    public SyncRequest(String className, String syncKey, String collectionId,
                       boolean fetchServerChanges, Vector clientChanges,
                       int filterType) {
        this.className = className;
        this.syncKey = syncKey;
        this.collectionId = collectionId;
        this.fetchServerChanges = fetchServerChanges;
        this.clientChanges = clientChanges;
        this.filterType = filterType;
    }
    
    public final void setSyncIds(Vector syncIds) {
        this.syncIds = syncIds;
    }
    
    public final void setItemSink(ItemSink itemSink) {
        this.itemSink = itemSink;
    }
    
    public final void setListener(MessageHandler handler) {
        listener = handler;
    }
    
    public final String getCommandName() {
        return commandName;
    }
    
    public final Object getResult() {
        return result;
    }
    
    /**
     * Passes the account's window size; writeRequest writes whatever size it is given.
     */
    protected final void writeBody(WbxmlWriter writer) throws IOException {
        writeRequest(writer, account.windowSize);
    }
    
    protected final void writeRequest(WbxmlWriter w, int collectionWindowSize)
        throws IOException {
        // All preconditions are checked before the first element is written, so a failure leaves
        // the writer untouched.
        if (w == null) {
            throw new NullPointerException("writer is null in writeRequest");
        }
        if (account == null) {
            throw new IllegalStateException("config not set prior to calling "
                                            + "writeRequest");
        }
        if (this.syncKey == null) {
            throw new IllegalStateException("syncKey not set prior to calling "
                                            + "writeRequest");
        }
        if (serverInfo == null) {
            throw new IllegalStateException("serverInfo not set prior to "
                                            + "calling writeRequest");
        }
        if (windowSize == -1) {
            windowSize = account.windowSize;
        }
        // The three elements opened here are closed by the three endElement calls at the end of
        // the method.
        w.startElement(5);
        w.startElement(28);
        w.startElement(15);
        
        // className is sent only for protocol versions up to 2; token 30 below has the same limit.
        if (serverInfo.protocolVersion <= 2) {
            w.writeString(16, this.className);
        }
        w.writeString(11, this.syncKey);
        w.writeString(18, this.collectionId);
        
        // Example: protocolVersion 3, fetchServerChanges true, syncKey "0" and two ids write
        // element 32 with two tokens; syncKey "5", an empty syncIds, or version 3 with
        // fetchServerChanges false skip the block.
        if (((serverInfo.protocolVersion == 2) ||
                (serverInfo.protocolVersion >= 3
                 && fetchServerChanges)
            )
                && syncIds != null && syncIds.size() > 0
                && syncKey.equals("0")
           ) {
            if (AppLog.isDebugLoggable()) {
                AppLog.logDebug("Initial sync");
            }
            w.startElement(32);
            for (int i = 0; i < syncIds.size(); i++) {
                w.writeToken(((Integer) syncIds.elementAt(i)).intValue());
            }
            w.endElement();
        }
        
        if (serverInfo.protocolVersion <= 2) {
            w.writeToken(30);
        }
        
        // Both branches send the collection window size under 21; they differ only in whether 19
        // carries the value "1" or is a bare token, and the string form is chosen only for a
        // version strictly between 2 and 3.
        if (fetchServerChanges) {
            if (AppLog.isDebugLoggable()) {
                AppLog.logDebug("Requesting server changes");
            }
            if ((serverInfo.protocolVersion > 2) &&
                    (serverInfo.protocolVersion < 3)) {
                w.writeString(19, "1");
                w.writeNumber(21, collectionWindowSize);
            } else {
                w.writeToken(19);
                w.writeNumber(21, collectionWindowSize);
            }
        }
        
        // options are only sent once a sync key has been obtained
        if (!syncKey.equals("0")) {
            w.startElement(23);
            w.writeNumber(24, filterType);
            
            // Example for protocolVersion 1 and class "email": HTML on writes the HTML truncation
            // setting under 35 and "2" under 34, HTML off writes the plain-text setting under 25
            // and "0" under 34; any other class writes "5" under 25 and "0" under 34.
            if (serverInfo.protocolVersion == 1) {
                if (!className.equalsIgnoreCase("email")) {
                    w.writeString(25, "5");
                } else {
                    if(account.htmlEnabled) {
                        w.writeNumber(35, account.htmlEmailTruncationSize);
                    } else {
                        w.writeNumber(25, account.plainTextEmailTruncationSize);
                    }
                }
                if (account.htmlEnabled
                                && className.equalsIgnoreCase("email")) {
                    w.writeString(34, "2");
                } else {
                    w.writeString(34, "0");
                }
            } else {
                // Later versions nest the body preferences in 4357: 4358 is 2 for HTML email and 1
                // otherwise, and 4359 is a limit in bytes.
                w.startElement(4357);
                
                if (account.htmlEnabled
                                && className.equalsIgnoreCase("email")) {
                    w.writeNumber(4358, 2);
                } else {
                    w.writeNumber(4358, 1);
                }
                // truncate non-email items to 10K, and emails according
                // to the account setting, or 50K by default
                if (!className.equalsIgnoreCase("email")) {
                    w.writeNumber(4359, 10240);
                } else {
                    // Setting codes map to bytes differently per format: HTML 6, 7, 8 and plain
                    // text 7, 8, 9 give 51200, 102400 and 512000. Example: plain text with 8 gives
                    // 102400, HTML with 8 gives 512000, any unlisted code gives 51200.
                    int sizeToTruncate;
                    if (account.htmlEnabled) {
                        switch (account.htmlEmailTruncationSize) {
                            case 6:
                                sizeToTruncate = 51200;
                                break;
                            case 7:
                                sizeToTruncate = 102400;
                                break;
                            case 8:
                                sizeToTruncate = 512000;
                                break;
                            default:
                                sizeToTruncate = 51200;
                        }
                    } else {
                        switch (account.plainTextEmailTruncationSize) {
                            case 7:
                                sizeToTruncate = 51200;
                                break;
                            case 8:
                                sizeToTruncate = 102400;
                                break;
                            case 9:
                                sizeToTruncate = 512000;
                                break;
                            default:
                                sizeToTruncate = 51200;
                        }
                    }
                    
                    w.writeNumber(4359, sizeToTruncate);
                }
                
                w.endElement();
            }
            w.writeString(27, "1");
            w.endElement(); // options
        }
        
        if (clientChanges != null && clientChanges.size() > 0) {
            if (AppLog.isDebugLoggable()) {
                AppLog.logDebug(
                    "Writing "
                    + clientChanges.size()
                    + "client changes"
                );
            }
            // The commands element is opened lazily by the first record that writes anything, so a
            // list whose records are all null, lack data or have an unknown state yields no empty
            // commands element.
            boolean commandsBlockStarted = false;
            boolean needEndElement;
            for (Enumeration e = clientChanges.elements();
                    e.hasMoreElements();) {
                // Reset per record so only a record that opened its own element gets it closed,
                // and only add or update data is asked to write item content.
                needEndElement = false;
                TokenHandler writer = null;
                ChangeRecord cr = (ChangeRecord)e.nextElement();
                // A null entry is logged and skipped; the loop carries on with the next record.
                if (cr == null) {
                    AppLog.logError("Error syncing client changes.  "
                                    + "ChangeRecord is null");
                    continue;
                }
                switch (cr.getState()) {
                    // The data of an add must be a TokenHandler or the cast throws
                    // ClassCastException; the record's key goes under 12 and the handler writes
                    // the item body below.
                    case 1: {
                        if (AppLog.isDebugLoggable()) {
                            AppLog.logDebug(
                                "Writing new record: "
                                + cr.toString()
                            );
                        }
                        Object crData = cr.getData();
                        if (crData != null) {
                            if (!commandsBlockStarted) {
                                w.startElement(22);
                                commandsBlockStarted = true;
                            }
                            writer = (TokenHandler) crData;
                            
                            w.startElement(7);
                            w.writeString(12, cr.getKey());
                            needEndElement = true;
                        } else {
                            AppLog.logError(
                                "ChangeRecord for add has "
                                + "no data."
                            );
                        }
                    }
                    break;
                    // For an update the id under 13 comes from the handler's getTag, not from the
                    // record's key, and the handler then writes the item content.
                    case 0: {
                        if (AppLog.isDebugLoggable()) {
                            AppLog.logDebug(
                                "Writing updated record: "
                                + cr.toString()
                            );
                        }
                        Object crData = cr.getData();
                        if (crData != null) {
                            if (!commandsBlockStarted) {
                                w.startElement(22);
                                commandsBlockStarted = true;
                            }
                            writer = (TokenHandler) crData;
                            
                            w.startElement(8);
                            w.writeString(13, writer.getTag());
                            needEndElement = true;
                        } else {
                            AppLog.logError(
                                "ChangeRecord for update "
                                + "has no data."
                            );
                        }
                    }
                    break;
                    // Delete and fetch write only the data's string form under 13 and no item
                    // body, because writer stays null for them.
                    case 2: {
                        if (AppLog.isDebugLoggable()) {
                            AppLog.logDebug(
                                "Writing deleted record: "
                                + cr.toString()
                            );
                        }
                        Object crData = cr.getData();
                        if (crData != null) {
                            if (!commandsBlockStarted) {
                                w.startElement(22);
                                commandsBlockStarted = true;
                            }
                            w.startElement(9);
                            w.writeString(13, crData.toString());
                            needEndElement = true;
                        } else {
                            AppLog.logError(
                                "ChangeRecord for delete has "
                                + "no data."
                            );
                        }
                    }
                    break;
                    case 4: {
                        if (AppLog.isDebugLoggable()) {
                            AppLog.logDebug(
                                "Fetching record: "
                                + cr.toString()
                            );
                        }
                        if (cr.getData() != null) {
                            if (!commandsBlockStarted) {
                                w.startElement(22);
                                commandsBlockStarted = true;
                            }
                            w.startElement(10);
                            w.writeString(
                                13,
                                cr.getData().toString()
                            );
                            needEndElement = true;
                        } else {
                            AppLog.logError(
                                "ChangeRecord for fetch "
                                + "has no data."
                            );
                        }
                    }
                    break;
                    default:
                        AppLog.logError(
                            "Unexpected ChangeRecordState "
                            + cr.getState()
                        );
                }
                // Runs before the record's element is closed, so the item content ends up nested
                // inside it.
                if (writer != null) {
                    writer.readEntries(w, serverInfo);
                }
                if (needEndElement) {
                    w.endElement();
                }
            }
            // Closes the commands element only if some record opened it.
            if (commandsBlockStarted) {
                w.endElement();
            }
        }
        w.endElement();
        w.endElement();
        w.endElement();
    }
    
    /**
     * Makes the result a fresh SessionState whose token is the current sync key, so getResult
     * returns a value without any parsed response.
     */
    protected final void requireContentLength() {
        SessionState ss = new SessionState();
        ss.setToken(syncKey);
        result = ss;
    }
    
    protected final void parseResponse(WbxmlReader reader) throws SyncException {
        int br;
        SessionState ss = new SessionState();
        Hashtable editedClientToServerIdMap = ss.getEntries();
        String serverId;
        String clientId;
        SyncException error = null;
        
        // Only nodes of type 1 are examined; for tags 11 and 14 the value is read from the node
        // after the tag.
        while (reader.advance()) {
            if (reader.getNodeType() == 1) {
                switch (reader.getTagId()) {
                    case 11:
                        reader.advance();
                        ss.setToken(reader.getValue());
                        break;
                    case 14:
                        reader.advance();
                        setStatus(reader.getValue());
                        break;
                    case 22:
                        // The recorded depth bounds the inner loop to this element's children;
                        // child tags other than those below are passed over.
                        br = reader.getDepth();
                        while (reader.hasNextAtDepth(br)) {
                            if (reader.getNodeType() == 1) {
                                switch (reader.getTagId()) {
                                    // Two advances reach the server id value and one more leaves
                                    // the reader where the sink reads the item's data.
                                    case 7: {
                                        reader.advance();
                                        reader.advance();
                                        String id = reader.getValue();
                                        reader.advance();
                                        // A failing item is logged and remembered rather than
                                        // thrown, so later items are still applied; only the last
                                        // such error is rethrown after parsing.
                                        try {
                                            itemSink.handleAdded(id, reader);
                                        } catch (SyncException e) {
                                            AppLog.logError(
                                                "Error adding item with serverId "
                                                + id
                                                + ". "
                                                + e.getMessage()
                                            );
                                            error = e;
                                        }
                                    }
                                    break;
                                    case 8: {
                                        reader.advance();
                                        reader.advance();
                                        String id = reader.getValue();
                                        reader.advance();
                                        try {
                                            itemSink.handleModified(id, reader);
                                        } catch (SyncException e) {
                                            AppLog.logError(
                                                "Error modifying item with serverId "
                                                + id
                                                + ". "
                                                + e.getMessage()
                                            );
                                            error = e;
                                        }
                                    }
                                    break;
                                    // Two tags are handled as deletes; no third advance is made
                                    // because the sink receives only the id.
                                    case 9:
                                    case 33: {
                                        reader.advance();
                                        reader.advance(); // server id
                                        String id = reader.getValue();
                                        try {
                                            itemSink.handleDeleted(id);
                                        } catch (SyncException e) {
                                            AppLog.logError(
                                                "Error "
                                                + "deleting item with "
                                                + "serverId "
                                                + id
                                                + "."
                                                + e.getMessage()
                                            );
                                            error = e;
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    // Each child tagged 7, like the add command written above, yields a
                    // client-to-server id pair, and each child tagged 10, like the fetch command,
                    // passes its data to the listener.
                    case 6:
                        br = reader.getDepth();
                        while (reader.hasNextAtDepth(br)) {
                            if (reader.getNodeType() == 1) {
                                int responseTag = reader.getTagId();
                                // Reset per child so an id from one response is never carried into
                                // the next.
                                serverId = null;
                                if (responseTag == 7) {
                                    // -1 stands for a missing status and leads, like a missing id,
                                    // to the warning below.
                                    int status = -1;
                                    clientId = null;
                                    int rer = reader.getDepth();
                                    while (reader.hasNextAtDepth(rer)) {
                                        if (reader.getNodeType() == 1) {
                                            switch (reader.getTagId()) {
                                                case 12: {
                                                    reader.advance();
                                                    clientId =
                                                        reader.getValue();
                                                }
                                                break;
                                                case 14: {
                                                    reader.advance();
                                                    // A non-numeric status makes Integer.parseInt throw
                                                    // NumberFormatException, which is not caught in this
                                                    // method.
                                                    status = Integer.parseInt(
                                                        reader.getValue());
                                                }
                                                break;
                                                case 13: {
                                                    reader.advance();
                                                    serverId =
                                                        reader.getValue();
                                                }
                                                break;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                    // Example: status 1, client id "n1" and server id "42" map n1
                                    // to 42; status 8 or a missing server id only logs a warning
                                    // and leaves the table unchanged.
                                    if (
                                        (status != 1)
                                        || (StringUtil.isEmpty(serverId))
                                        || (StringUtil.isEmpty(clientId))) {
                                        StringBuffer message =
                                            new StringBuffer(
                                            "Unexpected content in "
                                            + "<Responses>:"
                                        );
                                        message.append("\nStatus: "
                                                        + status);
                                        message.append("\nServerID: "
                                                        + serverId);
                                        message.append("\nClientID: "
                                                        + clientId);
                                        AppLog.logWarn(
                                            message.toString());
                                    } else {
                                        editedClientToServerIdMap.put(
                                            clientId,
                                            serverId
                                        );
                                    }
                                } else if (responseTag == 10) {
                                    int rer = reader.getDepth();
                                    while (reader.hasNextAtDepth(rer)) {
                                        if (reader.getNodeType() == 1) {
                                            switch (reader.getTagId()) {
                                                case 14: {
                                                    reader.advance();
                                                    Integer.parseInt(
                                                        reader.getValue());
                                                }
                                                break;
                                                case 13: {
                                                    reader.advance();
                                                    serverId =
                                                        reader.getValue();
                                                }
                                                break;
                                                // The listener gets the server id read so far in
                                                // this response, so 13 must come before 29 or the
                                                // listener is given null.
                                                case 29: {
                                                    if (listener != null) {
                                                        listener.handleMessage(
                                                            serverId,
                                                            reader
                                                        );
                                                    }
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    case 20:
                        ss.close();
                        break;
                }
            }
        }
        // result is set before a stored item error is thrown, so getResult still returns the new
        // key and id table when parsing fails this way.
        result = ss;
        if (error != null) {
            throw error;
        }
    }
}
