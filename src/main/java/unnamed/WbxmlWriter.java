package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;

/**
 * Writes WBXML tokens to the stream. With tracing on, it also builds a readable tag text.
 */
public final class WbxmlWriter {
   private String encoding;
   private int codePage;
   private OutputStream out;
   private boolean tracing = false;
   private StringBuffer trace;
   private Stack tagStack = null;
   private int depth = 0;

   public WbxmlWriter (final OutputStream out) throws IOException {
      this( out, false );
   }

   public WbxmlWriter (final OutputStream out, final boolean tracing) throws IOException {
       this( out, "UTF-8", tracing );
   }

   private WbxmlWriter(OutputStream stream, String str, boolean flag) throws IOException
   {
       out = stream;
       encoding = str;
       tracing = flag;
       if(tracing)
       {
           trace = new StringBuffer();
           tagStack = new Stack();
       }
       // Header: WBXML version 1.3, public id 1, charset 106 ('j', the IANA number for UTF-8),
       // string table length 0.
       stream.write(3);
       stream.write(1);
       if(encoding.equalsIgnoreCase("UTF8") || encoding.equalsIgnoreCase("UTF-8"))
       {
           stream.write('j');
           stream.write(0);
       } else
       {
           // The two header bytes are already written when this throws.
           throw new IllegalStateException((new StringBuffer()).append("Requested encoding format ").append(encoding).append(" is not supported.  Use utf-8 encoding.").toString());
       }
   }  
  
    private void writeCodePage(final int iCode)
            throws IOException
        {
            // The high byte of a code is its code page and the low byte its token. Example: 0x0105
            // is page 1, token 5. SWITCH_PAGE (0) is sent only on a change, and codePage starts at
            // 0.
            final byte iPage = (byte)(iCode >> 8);
            if(iPage != codePage)
            {
                out.write(0);
                out.write(iPage);
                codePage = iPage;
            }
        }

    /**
     * Writes a tag
     * @param iCode iCode
     * @throws IOException when writing fails
     */
    public final void writeToken(final int iCode)
            throws IOException
    {

        writeCodePage(iCode);
        // Written without the content bit, so no END follows and depth is unchanged.
        out.write((byte)iCode);
        if(tracing)
        {
            trace.append("<").append(Tags.getTagName(iCode)).append("/>");
        }
    }

    /**
     * Writes a numeric string.
     * @param tag tag
     * @param iValue value
     * @throws IOException when writing fails
     */
    public final void writeNumber(int tag, int iValue)
            throws IOException
    {
        writeString(tag, String.valueOf(iValue));
    }

    /**
     * Writes an element tag, its string value, and its ending tag.
     * @param tag tag
     * @param sContent String
     * @throws IOException when writing fails
     */
    public final void writeString(final int tag, final String sContent)
            throws IOException
    {
        startElement(tag);
        // STR_I inline string, terminated by 0. Empty or null content writes an empty string; the
        // trace then shows "null" for null.
        out.write(3);
        if (!StringUtil.isEmpty(sContent))
        {
            final byte abVal[] = sContent.getBytes(encoding);
            out.write(abVal);
        }
        out.write(0);
        if (tracing)
        {
            trace.append(sContent);
        }
        endElement();
    }

    /**
     * Writes a numeric value through {@link #writeOptionalString(int, String)}.
     * @param tag tag
     * @param iValue value
     * @throws IOException when writing fails
     */
    public final void writeNumberValue(int tag, int iValue)
            throws IOException
    {
        writeOptionalString(tag, String.valueOf(iValue));
    }

    /**
     * Writes an optional string value.  If the value is empty, no action is taken.
     * @param tag tag
     * @param sContent containing content
     * @throws IOException when writing fails
     */
    public final void writeOptionalString(final int tag, final String sContent)
            throws IOException
    {
        if (StringUtil.isEmpty(sContent))
        {
            return;
        } else
        {
            writeString(tag, sContent);
            return;
        }
    }

    /**
     * Starts a new element
     * @param tag the new element
     * @throws IOException when writing fails
     */
    public final void startElement(final int tag)
            throws IOException
    {
        writeCodePage(tag);
        // 0x40 marks the tag as having content, so a matching endElement must follow.
        out.write((byte)(tag & 0xff | 0x40));
        depth++;
        if (tracing)
        {
            trace.append("<").append(Tags.getTagName(tag)).append(">");
            tagStack.push(new Integer(tag));
        }
    }

    /**
     * Ends the most recent element
     * @throws IOException when writing fails
     */
    public final void endElement()
            throws IOException
    {
        if (depth <= 0)
        {
            // Checked before writing, so nothing is emitted for an unmatched end.
            throw new RuntimeException("Too many end elements");
        } else
        {
            depth--;
            // 1 is the WBXML END token.
            out.write(1);
            if (tracing)
            {
                trace.append("</").append(Tags.getTagName(((Integer)tagStack.pop()).intValue())).append(">");
            }
            return;
        }
    }

    /**
     * Gets the current trace buffer and resets it
     * @param resetOnGet not used; the buffer is always reset
     * @return the current trace buffer value
     */
    public final String getTrace(boolean resetOnGet)
    {
        // resetOnGet is ignored.
        if (!tracing)
        {
            return "Tracing not enabled";
        } else
        {
            final String sTrace = trace.toString();
            trace.setLength(0);
            return sTrace;
        }
    }
}
