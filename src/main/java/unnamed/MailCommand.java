/*
 * Sends one e-mail by posting its raw RFC 822 bytes as the whole HTTP request body, so the WBXML
 * body writing and response parsing of other commands are left empty here. performRequests opens a
 * connection, writes and flushes the bytes, checks the response, drains it and only then sets the
 * flag that getResult reports. A redirect updates the target through
 * ActiveSyncCommand.handleRedirect and the loop retries up to a fixed limit; other failures are
 * rethrown as NetworkException or SyncException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.HttpConnection;

/**
 * ActiveSyncCommand that allows to send an e-mail, compose with the raw data.
 */
public class MailCommand extends ActiveSyncCommand {
    
    protected MailCommand() {
    }
    
    /**
     * Set only after the response has been read to its end; stays false if any attempt throws.
     */
    private boolean sent = false;
    private boolean saveInSent;
    private byte[] mailData;
    
    /**
     *
     * @param mailData Raw RFC 822 data of the e-mail to send.
     * @param saveInSent true to save a copy in the sent items
     */
    public MailCommand(byte[] mailData, boolean saveInSent) {
        this.mailData = mailData;
        this.saveInSent = saveInSent;
    }
    
    protected final String getContentType() {
        return "message/rfc822";
    }
    
    public String getCommandName() {
        return "SendMail";
    }
    
    /**
     * Adds the flag only when saveInSent is true; SmartMailCommand calls this first and then
     * appends its own item and collection parameters.
     */
    protected void appendExtraParams(StringBuffer params) {
        if (saveInSent) {
            params.append("&SaveInSent=T");
        }
    }
    
    public final Object getResult() {
        return new Boolean(sent);
    }
    
    protected final void performRequests() {
        boolean retry;
        
        if (AppLog.isDebugLoggable()) {
            AppLog.logDebug(new StringBuffer()
                            .append("Running command: ")
                            .append(this.getCommandName()).toString());
        }
        // Counted before each attempt, so with the limit of 3 below at most two redirects are
        // followed and a third redirect throws NetworkException.
        int redirectRetries = 0;
        // Each pass opens its own streams and connection, and the finally block closes them before
        // the next pass starts.
        do {
            retry = false;
            redirectRetries++;
            
            // stream io vars
            DataOutputStream outputStream = null;
            DataInputStream inputStream = null;
            HttpConnection connection = null;
            try {
                connection = openConnection();
                // write out data
                outputStream = connection.openDataOutputStream();

                outputStream.write(mailData);
                if (AppLog.isDebugLoggable()) {
                    AppLog.logDebug(new StringBuffer().append(
                        this.getCommandName()).append(": sending request")
                        .toString());
                }
                outputStream.flush();
                if (AppLog.isDebugLoggable()) {
                    AppLog.logDebug(new StringBuffer().append(
                        this.getCommandName()).append(": reading response")
                        .toString());
                }

                inputStream = connection.openDataInputStream();

                // Runs after the request is flushed and the response stream opened; only if it
                // returns normally is the body drained and sent set to true.
                checkResponse(connection);
                
                int readByte = 0;

                // drain the response
                while (readByte != -1) {
                    readByte = inputStream.read();
                }
                sent = true;
            } catch (ResourceMovedException rme) {
                AppLog.logInfo(rme.getMessage());
                if (redirectRetries < 3) {
                    ActiveSyncCommand.handleRedirect(rme.url);
                    retry = true;
                } else {
                    throw new NetworkException(new IOException(
                        "Server responded with too many HTTP redirects."
                    ));
                }
            } catch (RequestTooLargeException e) {
                throw new SyncException("Server responded " +
                "413 Request Entity Too Large.", false);
            } catch (IOException e) {
                throw new NetworkException(e);
            } finally {
                // Each close is guarded on its own and only logs a failure, so one failing close
                // neither skips the others nor replaces an exception already leaving the try
                // block.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        AppLog.logErrorWithThrowable(
                            "SendMail::execute, attempting to close " +
                                "outputstream", e);
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        AppLog.logErrorWithThrowable(
                            "SendMail::execute, attempting to close " +
                                "inputstream", e);
                    }
                }
                if (connection != null) {
                    try {
                        connection.close();
                    } catch (IOException e) {
                        AppLog.logErrorWithThrowable(
                            "SendMail::execute, attempting to close " +
                                "HttpConnection", e);
                    }
                }
            }
        } while (retry);
    }
    
    /**
     * Empty because the body is the raw mail bytes written in performRequests.
     */
    protected final void writeBody(WbxmlWriter w) {
    }
    
    protected final void parseResponse(WbxmlReader r) {
    }
}
