/*
 * Builds a request that names one attachment by its path, and handles the reply. readStream copies
 * a given number of raw bytes to the output stream. readWbxml walks the response tree, keeping one
 * value in the inherited collectionId field and checking another.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class BodyPartHandler
extends WbxmlCommand
{
  private FileAttachment body = null;
  private OutputStream outputStream;

  public BodyPartHandler(FileAttachment body, OutputStream outputStream)
  {
    this.body = body;
    this.outputStream = outputStream;
  }

  public final void readStream(InputStream is, int bytesLeft)
  throws IOException
  {
    // Copies exactly bytesLeft bytes in chunks of up to 10240; for 25000 bytes with full reads,
    // the chunks are 10240, 10240 and 4520. A stream that ends early throws EOFException rather
    // than leaving a short copy.
    byte[] buf = new byte[10 * 1024];
    int len;
    while(bytesLeft > 0)
    {
      len = is.read(buf, 0, Math.min(buf.length, bytesLeft));
      if(len < 0)
        throw new EOFException();

      outputStream.write(buf, 0, len);

      bytesLeft -= len;
    }

    outputStream.flush();
  }

  public final void readWbxml(WbxmlReader root)
  {
    check:
    while(root.advance())
    {
      if(root.getNodeType() != 1) // not a start tag
        continue;

      switch(root.getTagId())
      {
        // A top-level 5133 start tag stores the text that follows it in the inherited collectionId
        // field.
        case 5133:
        {
          root.advance();
          collectionId = root.getValue();

          continue;
        }
        // Inside 5134 only a 5126 child is examined; any other child ends the 5134 handling and
        // the outer loop resumes.
        case 5134:
        {
          for(int depth = root.getDepth(); root.hasNextAtDepth(depth); )
          {
            if(root.getNodeType() != 1)
              continue;

            switch(root.getTagId())
            {
              case 5126:
              {
                for(int depth2 = root.getDepth();
                    root.hasNextAtDepth(depth2); )
                {
                  if(root.getNodeType() != 1)
                    continue;

                  // the first nested start tag ends handling of this element
                  switch(root.getTagId())
                  {
                    // A 4369 tag is stepped over and its value is not kept.
                    case 4369:
                    {
                      root.advance();
                      continue check;
                    }
                    case 5133:
                    {
                      root.advance();
                      // This local shadows the field, so the value is only checked, not stored.
                      String collectionId = root.getValue();

                      // Any value other than "1" aborts with a SyncException; "1" lets the scan go
                      // on.
                      if(!collectionId.equals("1"))
                      {
                        throw new SyncException("ItemOperations fetch returned status " + collectionId, false);
                      }

                      continue check;
                    }
                    default:
                      continue check;
                  }
                }

                continue check;
              }
              default:
                continue check;
            }
          }

          continue;
        }
        default:
          continue;
      }
    }
  }

  /**
   * Writes 5125 wrapping one 5126 element, with 5127 set to Mailbox and 4369 set to the attachment
   * path; both elements are closed before returning.
   */
  public final void writeWbxml(WbxmlWriter root) throws IOException
  {
    root.startElement(5125);

    root.startElement(5126);
    root.writeString(5127, "Mailbox");
    root.writeString(4369, this.body.getPath());
    root.endElement();

    root.endElement();
  }
}
