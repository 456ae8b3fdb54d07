/*
 * Downloads one attachment by name and copies the raw HTTP response body into the caller's
 * OutputStream without any WBXML handling, so the WBXML hooks and getResult throw
 * RuntimeException. performRequests opens a connection, lets checkResponse turn the status into
 * exceptions, then streams the body, closing the stream and the connection after every attempt.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.HttpConnection;

public final class GetAttachmentCommand extends ActiveSyncCommand
{
  private static String commandName = "GetAttachment";
  private String attachmentName;
  private OutputStream outputStream;

  public GetAttachmentCommand(String attachmentName, OutputStream outputStream)
  {
    this.attachmentName = attachmentName;
    this.outputStream = outputStream;
  }
  
  protected final void appendExtraParams(StringBuffer sb) {
    sb.append("&AttachmentName=");
    sb.append(attachmentName);
  }
  
  public final String getCommandName() {
    return commandName;
  }

  protected final String getContentType() {
    return null;
  }
  
  protected final void parseResponse(WbxmlReader wbxml) {
    throw new RuntimeException("GetAttachments command does not respond with wbxml");
  }
  
  protected final void writeBody(WbxmlWriter wbxml) {
    throw new RuntimeException("GetAttachments command does not write out wbxml");
  }
  
  public final Object getResult() {
    throw new RuntimeException("GetAttachments command does not have a result to return");
  }
  
  protected final void performRequests() {
    if (AppLog.isDebugLoggable()) {
      AppLog.logDebug("Running command: " + commandName);
    }
    // Counts connection attempts; redirects are followed while attempts < 3, so a third redirect
    // in a row ends with NetworkException instead of a fourth request.
    int attempts = 0;
    while (true) {
      boolean redirected = false;
      attempts++;
      HttpConnection     connection = null;
      InputStream inputStream = null;
      try {
        connection = openConnection();
        
        if (AppLog.isDebugLoggable()) {
          AppLog.logDebug(commandName + ": sending request");
        }
        
        if (AppLog.isDebugLoggable()) {
          AppLog.logDebug(commandName + ": reading response");
          AppLog.logDebug("Response message: " + connection.getResponseMessage());
        }
        // The body stream is opened before checkResponse, so an error status is raised with the
        // stream already open; the finally block closes it.
        inputStream = connection.openInputStream();

        // Do not do any syncstage processing on the returned body content
        // Simply write it out
        checkResponse(connection);

        // Copies in 1024-byte chunks and flushes after each one; the loop ends when read returns
        // -1 at end of stream, or 0.
        byte[] data = new byte[1024];
        int size = 0;

        while((size = inputStream.read(data, 0, data.length)) > 0)
        {
        	outputStream.write(data, 0, size);
        	outputStream.flush();
        }

        // Success leaves the retry loop, and the finally block still closes both resources.
        break;
      }
      catch (ResourceMovedException re) {
        
        AppLog.logInfo(re.getMessage());
        if (attempts < 3) {
          ActiveSyncCommand.handleRedirect(re.url);
          // Re-run the HTTP request
          redirected = true;
        }
        else {
          throw new NetworkException(new IOException("Server responded with too many HTTP redirects."));
        }
      }
      catch (RequestTooLargeException rte) {
        // A 413 status is reported as SyncException with false as its second argument and is not
        // retried.
        throw new SyncException("Server responded 413 Request Entity Too Large.", false);
      }
      catch (IOException ioex) {
        throw new NetworkException(ioex);
      }
      finally {
        if (inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException e) {
            AppLog.logErrorWithThrowable("Attempting to close inputstream", e);
          }
        }
        if (connection != null) {
          try {
            connection.close();
          } catch (IOException e) {
            AppLog.logErrorWithThrowable("Attempting to close HttpConnection", e);
          }
        }
      }
      // The loop repeats only when redirected is set; every other exit path breaks or throws.
      if (!redirected) {
        break;
      }
    }
  
  }

}
