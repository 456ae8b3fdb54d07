package unnamed;

/**
 * ActiveSyncCommand that allows to send an e-mail, compose with the raw text +
 * additional parameters for a SmartReply or SmartForward.
 */
public final class SmartMailCommand extends MailCommand {
    
    private String method;
    private String itemId;
    private String collectionId;

    /**
     *
     * @param method SmartReply|SmartForward
     * @param itemId ServerId of original e-mail
     * @param collectionId Parent folder id of original e-mail
     * @param mailData Raw RFC 822 data of the e-mail to send.
     * @param saveToSent true to save to sent Items
     */
    public SmartMailCommand(byte[] mailData, String method, String itemId,
                            String collectionId,
                            boolean saveToSent) {
        super(mailData, saveToSent);
        // The method becomes the command name, so only these two values are accepted. A null
        // method throws NullPointerException.
        if (!(method.equals("SmartReply") ||
                method.equals("SmartForward"))) {
            throw new IllegalArgumentException("Unrecognized parameter method: " +
                                               method);
        }
        this.method = method;
        this.itemId = itemId;
        this.collectionId = collectionId;
    }

    public final String getCommandName() {
        return method;
    }

    protected final void appendExtraParams(StringBuffer params) {
        super.appendExtraParams(params);
        // Both ids are appended exactly as given, with no encoding applied.
        params.append("&ItemId=").append(this.itemId);
        params.append("&CollectionId=").append(this.collectionId);
    }
}
