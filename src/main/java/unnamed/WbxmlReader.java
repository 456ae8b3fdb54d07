package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

/**
 * <P>
 * Helper class that reads a WBXML stream node by node and can trace the
 * nodes as readable XML text.
 * </P>
 */
public final class WbxmlReader
{
    /** Kind of node last parsed: 1 start tag, 2 attribute, 3 end tag, 4 inline string */
    private int nodeType = 0;
    private boolean hasAttributes;
    private boolean hasAttributeList;
    private boolean isEmptyElement;

    // token low 6 bits
    private int tagToken;
    private String textValue;

    private int depth;

    // code page, the high byte of the tag id
    private int tagExtension;
    private int publicId;
    private String charset;

    private int versionMajor;
    private int versionMinor;

    private InputStream inputStream;
    private Vector attributes = new Vector();

    private boolean tracing = false;
    private StringBuffer traceBuffer;

    // tag id of the last end tag, used for tracing
    private int lastTag = 0;

    /**
     * The stack is created only when tracing, and only the tracing branches use it.
     */
    private Stack tagStack = null;

    //-------------------------------------------------------------------------

    /**
     * Return current node type.
     *
     * @return Node type
     */
     public final int getNodeType()
     {
         return nodeType;
     }

    //-------------------------------------------------------------------------

    /**
     * Return node flag.
     *
     * @return Flag value
     */
     public final boolean hasAttributesFlag()
     {
         return hasAttributes;
     }
    //-------------------------------------------------------------------------

    /**
     * Return XML Tag IsEmpty flag.
     * Only valid for a start tag; true when neither of the tag's flag bits
     * is set.
     *
     * @return node flag
     */
     public final boolean isEmpty()
     {
         return isEmptyElement;
     }

    //-------------------------------------------------------------------------

    /**
     * Returns the tag id of the current node: the code page in the high
     * byte and the token in the low byte.
     */
     public final int getTagId()
     {
         // Page 1 with token 0x05 gives 0x105.
         return tagToken | (tagExtension << 8);
     }

    //-------------------------------------------------------------------------

    /**
     * Return node value.
     *
     * @return value
     */
     public final String getValue()
     {
         return textValue;
     }

    //-------------------------------------------------------------------------

    /**
     * Get Depth, adds 1 to depth if the node is an attribute node.
     *
     * @return the xml reader depth
     */
    public final int getDepth()
    {
        if (nodeType == 2)
        {
            return (depth + 1);
        }
        return depth;
    }
    //-------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param stream connection response stream
     *
     * @throws IOException error
     */
    public WbxmlReader(InputStream stream) throws IOException
    {
        this(stream, false);
    }
    //-------------------------------------------------------------------------

    /**
     * Constructor.
     *
     * @param stream connection response stream
     * @param bTraceNodes set true to collect a trace readable with getTrace()
     *
     * @throws IOException error
     */
    public WbxmlReader(InputStream stream, boolean bTraceNodes) throws IOException
    {
        inputStream = stream;

        tracing = bTraceNodes;
        if (tracing)
        {
            traceBuffer = new StringBuffer();

            tagStack = new Stack();
        }

        int iData = inputStream.read();
        if (iData == -1)
        {
            throw new EOFException("Unexpected end of stream");
        }

        // Header
        versionMajor = ((byte)iData >> 4) + 1;
        versionMinor = (byte)iData & 0x0f;

        // only support version 1.3
        if (versionMajor != 1 || versionMinor != 3)
        {
            // Wbxml version not supported
            throw new IllegalStateException("Decoder only supports Wbxml version 1.3, version was: " + versionMajor + "." + versionMinor);
        }

        publicId = inputStream.read();
        if (publicId == -1)
        {
            throw new EOFException("Unexpected end of stream");
        }

        // Character set. Only MIBenum 106 (UTF-8) is supported.
        int intCharSet = inputStream.read();
        switch (intCharSet)
        {
            case -1:
            {
                throw new EOFException("Unexpected end of stream");
            }
            case 106:
            {
                // This is Java's charset name for UTF-8, used by readInlineString().
                charset = "UTF8";
                break;
            }
            default:
                throw new IllegalStateException("MIBenum character set " + intCharSet + " is not supported");
        }

        // String tables are not supported, the table length must be 0.
        int intStringTableLen = readMultiByteInt(inputStream);
        // Any non-zero length throws, so a string table is never read.
        if (intStringTableLen != 0)
        {
            throw new IllegalStateException("Decoder does not support Wbxml streams with internal String tables.");
        }
    }

    //-------------------------------------------------------------------------

    /**
     * Read MultiByte Int.
     *
     * @param instream stream to read from
     *
     * @return MBI value
     *
     * @throws IOException error
     */
    private static int readMultiByteInt(InputStream instream)
                throws IOException
    {
        int iVal = 0;

        int iRead;
        do
        {
            iRead = instream.read();
            if (iRead == -1)
            {
                throw new EOFException("Unexpected end of stream.");
            }
            // Each byte adds seven bits, most significant first, and a set top bit means another
            // byte follows. For example, 0x81 0x20 gives (1 << 7) + 0x20 = 160. No byte limit is
            // enforced, so values beyond 32 bits lose their high bits.
            iVal = (iVal << 7) + ((byte)iRead & 0x7f);

        } while (((byte)iRead & 0x80) == 0x80);

        return iVal;
    }

    //-------------------------------------------------------------------------

    /**
     * Read the next node. IOExceptions of the stream are passed on
     * undeclared.
     *
     * @return false at the end of the stream or when no node can follow
     */
    public final boolean advance()
    {
        try
        {
            int iData = inputStream.read();
            if (iData == -1)
            {
                // no more elements
                return false;
            }

            byte highBits = (byte)(iData >> 4);
            // Bytes with a low nibble of 0 to 4 and a high nibble of 0, 4, 8 or 12 go to handleGlobal,
            // which handles only 0x00 to 0x03 and throws for the rest. Every other byte is read as
            // a tag token.
            if ((byte)(iData & 0x0f) <= 4 &&
                (highBits == 0 || highBits == 4 || highBits == 8 || highBits == 12))
            {
                return handleGlobal((byte)iData);
            }
            return handleTag((byte)iData);
        }
        catch (IOException e)
        {
            // The exception is rethrown as is, without a throws clause. A caller can catch it only
            // through Exception or Throwable, because a catch of IOException around advance()
            // alone is rejected as unreachable.
            throw rethrowUnchecked(e);
        }
    }

    //-------------------------------------------------------------------------

    /**
     * Quick function to determine that the next node is within a certain
     * set of nodes.
     *
     * @param nDepth compare this depth
     *
     * @return whether there is another node within the depth range
     */
     public final boolean hasNextAtDepth(int nDepth)
     {
         // get the next element
         if (!advance())
         {
             // no more elements
             return false;
         }

         // An end tag has the depth of its start tag, so this stops at the end of the element
         // opened at nDepth. After <A> at depth d, hasNextAtDepth(d) yields <B> and its content at
         // d + 1 and returns false at </A>.
         if (nodeType == 3 && nDepth == getDepth())
         {
             // end of depth range
             return false;
         }
         if (nDepth > getDepth())
         {
             // out of depth range
             return false;
         }

         return true;
     }

    //-------------------------------------------------------------------------

    /**
     * Append the current node to the trace.
     */
    private void traceNode()
    {
        if (!tracing)
        {
            return;
        }

        traceBuffer.append(this.toString());
    }

    //-------------------------------------------------------------------------

    /**
     * Return the current trace data and clear the trace buffer.
     *
     * @param bReset not used, the trace buffer is always cleared
     *
     * @return trace data
     */
    public final String getTrace(boolean bReset)
    {
        if (!tracing)
        {
            return "Tracing not enabled";
        }

        String strTrace = traceBuffer.toString();
        // Every call clears the buffer, so each call returns only the nodes traced since the
        // previous call.
        traceBuffer.setLength(0);

        return strTrace;
    }

    //-------------------------------------------------------------------------

    /**
     * Translate the current node to a string.
     * @return Current node txt.
     * @see java.lang.Object#toString()
     */
    public final String toString()
    {
        switch (nodeType)
        {
            case 1:
            {
                if (isEmptyElement)
                {
                    // Put out a self-closing tag.
                    return "<" + Tags.getTagName(getTagId()) + "/>";
                }
                else if (hasAttributeList)
                {
                    // Attributes are not traced, so the tag is closed here. Without content it
                    // gets no END, so it is self-closing.
                    return "<" + Tags.getTagName(getTagId()) + (hasAttributes ? ">" : "/>");
                }
                return "<" + Tags.getTagName(getTagId()) + ">";

            }
            case 2:
                return Tags.getTagName(getTagId()) + "=\"" + textValue + "\" ";
            case 3:
                // lastTag is updated only while tracing, so without tracing the name shown here is
                // stale.
                return "</" + Tags.getTagName(lastTag) + ">";
            case 4:
                return textValue;
            default:
                // This is reached for node type 0, before any node has been read.
                throw new RuntimeException("Unexpected value of "+ nodeType +" for m_NodeType");
        }
    }

    //-------------------------------------------------------------------------
    // Private Methods
    //-------------------------------------------------------------------------

    /**
     * Read the next attribute of a tag. Its token and value are skipped.
     *
     * @return the next attribute for a tag, null if no more attributes
     *
     * @throws IOException error
     */
    private NameValuePair readAttribute() throws IOException
    {
        int iData = 0;
        while (true)
        {
            iData = inputStream.read();
            if (iData == -1)
            {
                throw new EOFException("Unexpected end of stream.");
            }
            if (iData == 1) // END OF ATTRIBUTE LIST FOR TAG
            {
                return null;
            }
            if (iData != 0)
            {
                break;
            }
            // SWITCH PAGE CODE, the page is skipped
            if (inputStream.read() == -1)
            {
                throw new EOFException("Unexpected end of stream.");
            }
        }

        NameValuePair attribute = new NameValuePair();

        // Read the attribute value
        while (true)
        {
            iData = inputStream.read();
            if (iData == -1)
            {
                throw new EOFException("Unexpected end of stream.");
            }
            if (iData == 1) // END OF ATTRIBUTE LIST FOR TAG
            {
                return null;
            }
            if (iData != 0)
            {
                break;
            }
            // SWITCH PAGE CODE, the page is skipped
            if (inputStream.read() == -1)
            {
                throw new EOFException("Unexpected end of stream.");
            }
        }

        // Only inline string values are accepted. The attribute token and value are read past and
        // not stored.
        if (iData != 3)
        {
            throw new RuntimeException("Inline String token expected.");
        }
        readInlineString();
        return attribute;
    }

    //-------------------------------------------------------------------------

    /**
     * Read string value
     *
     * @throws IOException error
     *
     * @return string value
     */
    private String readInlineString() throws IOException
    {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        int iData;
        // Bytes are read up to the 0 terminator, which is consumed and not included. End of stream
        // before the terminator throws.
        while ((iData = inputStream.read()) != 0)
        {
            if (iData == -1)
            {
                throw new EOFException("Unexpected end of stream.");
            }
            outStream.write((byte)iData);
        }
        return new String(outStream.toByteArray(), charset);
    }

    //-------------------------------------------------------------------------

    /**
     * Handle a global token: switch page, end, entity or inline string.
     */
    private boolean handleGlobal(byte globalToken) throws IOException
    {
        if (globalToken == 0)
        {
            // switch code page
            int iData = inputStream.read();
            if (iData == -1)
            {
                throw new EOFException("Unexpected end of stream.");
            }
            tagExtension = iData;
            // The node after the page switch is what this call returns. Consecutive switches
            // recurse.
            return advance();
        }
        if (globalToken == 1)
        {
            // After a start tag or an inline string, an END lowers depth only when the last start
            // tag had no 0x40 flag. This balances a flagless tag, which has no END of its own.
            // After another END, it closes the parent.
            if (nodeType == 1 || nodeType == 4)
            {
                if (!hasAttributes)
                {
                    depth--;
                }
            }
            else if (nodeType == 3)
            {
                depth--;
            }
            else
            {
                throw new RuntimeException("Unexpected END token");
            }

            nodeType = 3;
            if (tracing)
            {
                // This pops the id pushed by readStartTag. Only 0x40 tags are pushed, and those
                // are the tags that get an END.
                lastTag = ((Integer)tagStack.pop()).intValue();
                traceNode();
            }
            return true;
        }
        if (globalToken == 2)
        {
            throw new IllegalStateException("ENTITY tag is not yet supported");
        }
        if (globalToken == 3)
        {
            if (nodeType == 1 && !hasAttributes)
            {
                depth--;
            }

            nodeType = 4;
            textValue = readInlineString();
            traceNode();
            return true;
        }
        throw new IllegalStateException("Unsupported global token " + String.valueOf(globalToken));
    }

    //-------------------------------------------------------------------------

    /**
     * Handle a tag token. The depth grows after an inline string and after a
     * start tag with its 0x40 flag set.
     */
    private boolean handleTag(byte token) throws IOException
    {
        if (nodeType != 3 && nodeType != 0)
        {
            if (nodeType == 4)
            {
                // A tag after text is a child, one level deeper.
                depth++;
                readStartTag(token);
                return true;
            }
            if (nodeType == 1)
            {
                // A sibling of a flagless tag keeps the same depth, while a child of a 0x40 tag
                // goes one level deeper.
                if (hasAttributes)
                {
                    depth++;
                }
                readStartTag(token);
                return true;
            }
            return false;
        }
        readStartTag(token);
        return true;
    }

    //-------------------------------------------------------------------------

    /**
     * Store a start tag and read its attribute list.
     */
    private void readStartTag(byte token) throws IOException
    {
        nodeType = 1;
        // The low six bits are the token, and bits 0x40 and 0x80 are flags. In WBXML, 0x40 marks
        // content and 0x80 an attribute list, and only a tag with 0x40 set is followed by an END.
        tagToken = token & 0x3f;
        hasAttributes = (token & 0x40) == 0x40;
        hasAttributeList = (token & 0x80) == 0x80;
        isEmptyElement = !(hasAttributes) && !(hasAttributeList);
        if (hasAttributeList)
        {
            // The Vector is cleared only when a list follows. Otherwise it still holds the
            // previous tag's attributes.
            attributes.removeAllElements();
            for (NameValuePair attribute = readAttribute(); attribute != null; attribute = readAttribute())
            {
                attributes.addElement(attribute);
            }
        }
        if (tracing)
        {
            if (hasAttributes)
            {
                // remembered for the trace of the matching end tag
                tagStack.push(new Integer(getTagId()));
            }
            traceNode();
        }
    }

    //-------------------------------------------------------------------------

    /**
     * Throw a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // The generic cast is unchecked, so the original exception object is thrown unchanged.
        throw (T) thrown;
    }
}
