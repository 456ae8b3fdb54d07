package unnamed;

/**
 * Callback receiving a message together with its reader.
 */
public interface MessageHandler {

    /**
     * Called with the message text and the WbxmlReader for it.
     */
    public void handleMessage(String xml, WbxmlReader reader) throws SyncException;

}
