package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base for commands that read or write WBXML. collectionId stays null unless a subclass sets it.
 */
public abstract class WbxmlCommand {
   
  protected String collectionId;
  
  public abstract void readWbxml(WbxmlReader wbxml);
  
  public abstract void writeWbxml(WbxmlWriter wbxml) throws IOException;
  
  public abstract void readStream(InputStream serverInputStream, int bodyLength) throws IOException;
  
  /**
   * Subclasses can override if they don't have a result to return. Default
   * implementation returns true. Returns true if getResult() may be called.
   * Returns false if there is no result.
   */
  public boolean hasResult() {
    // Callers check this before getResult, whose default returns null.
    return true;
  }
  
  /**
   * Subclasses can override if desired. Returns the result of
   * the command, or null if the command returned no result.
   */
  public Object getResult() {
    return null;
  }
  
  public final String getCollectionId() {
    return collectionId;
  }
}
