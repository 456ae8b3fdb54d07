package unnamed;

/** An exception that contains details about the Content-Type of the server response */
public final class ContentTypeException extends SyncException {

    /**
     * Constructs this exception with the given Content-Type.
     *
     * @param contentType The Content-Type header sent by the server that was
     *        unexpected.
     */
    public ContentTypeException(String contentType) {
        // A null or empty type gives the missing-header message. Any other value is placed between
        // CRLF lines in the message.
        super((StringUtil.isEmpty(contentType) == true)
                ? "Server did not send Content-Type header"
                : ("Server responded with unexpected Content-Type header:\r\n" +
                contentType + "\r\nPlease ensure server settings are correct."), false);
    }

}
