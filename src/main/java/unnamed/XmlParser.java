/*
 * Event-driven XML parser. parse reads the Reader in blocks of up to 1023 characters into a buffer
 * ended by a 0xFFFF sentinel, maps each character to a class through charClassTable, and looks up
 * the next state in stateTable by state row and class. Each table value packs a state number above
 * bit 5 and an action code in the low 5 bits. A nonzero action calls step, which slices tokens out
 * of the buffer via begin and takeToken and fires the subclass callbacks. Open element names are
 * kept on a stack to match end tags, and input must end after the root element closes.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Hashtable;
import java.util.Vector;

public abstract class XmlParser
{

    /**
     * Drained by parse until read returns no characters; the parser does not close it.
     */
    private Reader reader;
    /**
     * Index just past the character being handled; parse sets it before each step, so that
     * character sits at position - 1.
     */
    private int position;
    /**
     * Characters consumed in earlier buffer passes, added to position in error reports.
     */
    private int bufferOffset;

    private String currentTag;

    /**
     * Attributes of the tag being read; a fresh table per start tag, handed to startElement.
     */
    private Hashtable attributes;

    private static final Hashtable entities;

    /**
     * Stack of the names of elements still open; end tags must match its top, and emptying it ends
     * the document.
     */
    private Vector openTags = new Vector();
    private String attributeName;

    /**
     * Indexed by (state number << 5) | character class, giving 128 state rows of 32 classes; each
     * value holds the next state number in bits 5 and up and an action code for step in bits 0-4.
     */
    private static final char[] stateTable = new char[256 * 16];

    /**
     * Two-level lookup by high byte, then low byte, of a character. Rows 1-254 share one all-zero
     * row, so characters from 0x100 up fall into class 0, except 0xFFFF, which row 255 puts in
     * class 31.
     */
    private static final byte[][] charClassTable = new byte[256][];
    // [A-Za-z] -> 1
    // [0-9] -> 2
    // 0xFFFF -> 31 (EOF)

    public void startDocument()
    {
        // Called on beginning of document to signal start of event stream.
    }

    /**
     * Called with the tag name and its attribute table when a start tag or an empty-element tag is
     * complete.
     */
    public abstract void startElement(String tag, Hashtable attributes);

    /**
     * Called when an end tag matches, and right after startElement for an empty-element tag; it
     * receives no name.
     */
    public abstract void endElement();

    public abstract void handleText(String text);

    static
    {
        int i;
        // Every transition defaults to the error state (1)
        for (i = 0; i < 256 * 16; i++)
        {
            stateTable[i] = 1;
        }

        // Packed transitions: two bytes of index, three bytes of target state
        byte[] stateDesc = {
            // before the root element
            3, 0, 0, 0, 0,  4, 0, 64, 0, 0,
            // '<' before the root
            76, 0, 96, 0, 0,  77, 0, 32, 1, 0,  65, 0, 2, 5, 0,
            // <? ... processing instruction (xml declaration)
            96, 0, 96, 0, 0,  108, 0, 0, 1, 0,
            // '?' in it
            0, 1, 96, 0, 0,  12, 1, 0, 1, 0,  5, 1, 0, 0, 0,
            // <!
            46, 1, 64, 1, 0,
            // <!-
            78, 1, 112, 1, 0,
            // <!-- comment before the root
            96, 1, 96, 1, 0,  110, 1, 0, 2, 0,
            // '-' in it
            0, 2, 96, 1, 0,  14, 2, 32, 2, 0,
            // '--' in it
            32, 2, 96, 1, 0,  46, 2, 32, 2, 0,  37, 2, 17, 0, 0,
            // element content
            64, 2, 9, 3, 0,  67, 2, 64, 2, 0,  68, 2, 96, 2, 0,  74, 2, 118, 7, 0,
            // text
            0, 3, 0, 3, 0,  4, 3, 104, 2, 0,  10, 3, 118, 7, 0,
            // '<' in content
            97, 2, 2, 5, 0,  102, 2, 32, 3, 0,  109, 2, 64, 3, 0,
            // </
            33, 3, 102, 3, 0,
            // end tag name
            97, 3, 96, 3, 0,  98, 3, 96, 3, 0,  110, 3, 96, 3, 0,  111, 3, 96, 3, 0,  101, 3, 71, 2, 0,
            // <! in content
            78, 3, 0, 4, 0,
            // <!- in content
            14, 4, 48, 4, 0,
            // <!-- comment in content
            32, 4, 32, 4, 0,  46, 4, 64, 4, 0,
            // '-' in it
            64, 4, 32, 4, 0,  78, 4, 96, 4, 0,
            // '--' in it
            96, 4, 32, 4, 0,  110, 4, 96, 4, 0,  101, 4, 81, 2, 0,
            // tag name
            1, 5, 0, 5, 0,  2, 5, 0, 5, 0,  14, 5, 0, 5, 0,  15, 5, 0, 5, 0,  3, 5, 35, 5, 0,  5, 5, 74, 2, 0,  6, 5, 67, 5, 0,
            // between attributes
            35, 5, 32, 5, 0,  33, 5, 107, 5, 0,  37, 5, 68, 2, 0,  38, 5, 64, 5, 0,
            // '/' of an empty element
            69, 5, 69, 2, 0,
            // attribute name
            97, 5, 96, 5, 0,  98, 5, 96, 5, 0,  110, 5, 96, 5, 0,  111, 5, 96, 5, 0,  103, 5, 44, 6, 0,  99, 5, 12, 6, 0,
            // space after it
            3, 6, 0, 6, 0,  7, 6, 32, 6, 0,
            // '=' and before the value
            35, 6, 32, 6, 0,  40, 6, 64, 6, 0,  41, 6, 0, 7, 0,
            // opening "
            64, 6, 109, 6, 0,  72, 6, 46, 5, 0,  74, 6, 118, 7, 0,
            // value in "
            96, 6, 96, 6, 0,  104, 6, 47, 5, 0,  106, 6, 118, 7, 0,
            // opening '
            0, 7, 45, 7, 0,  9, 7, 46, 5, 0,  10, 7, 118, 7, 0,
            // value in '
            32, 7, 32, 7, 0,  41, 7, 47, 5, 0,  42, 7, 118, 7, 0,
            // after the root element (state 30)
            67, 7, 64, 7, 0,
            // '&'
            97, 7, 18, 8, 0,
            // entity name
            1, 8, 0, 8, 0,  2, 8, 0, 8, 0,  11, 8, 19, 8, 0,
        };

        // Unpack description in stateTable
        for (i = 0; i < stateDesc.length; i += 5)
        {
            // Each entry is five 7-bit bytes: two form the table index (low + high * 128) and
            // three form the packed state (low + mid * 128 + high * 16384). For example, index
            // bytes (7, 2) give 7 + 256 = 263, which is state row 8, class 7.
            int ind = stateDesc[i] | (stateDesc[i + 1] << 7);
            int stat = stateDesc[i + 2] | (stateDesc[i + 3] << 7) | (stateDesc[i + 4] << 14);

            // An index whose class bits are zero is a row default that fills classes 0-30 and
            // leaves the EOF class alone. Later entries overwrite single classes, so a row's
            // default must come before its specific entries.
            if ((ind & 31) == 0)
                for (int j = 0; j < 31; j++)
                    stateTable[ind | j] = (char) stat;
            else
                stateTable[ind] = (char) stat;
        }

        // The EOF class leaves every state unchanged
        int stat;
        for (i = 0; i < 128; i++)
        {
            // Action 31 makes parse call step, whose default case keeps the state; the sentinel
            // then ends the inner loop so the buffer is refilled.
            stat = i << 5 | 31;
            stateTable[stat] = (char) stat;
        }

        charClassTable[0] = new byte[256];
        charClassTable[1] = new byte[256];
        charClassTable[255] = new byte[256];
        // Only 0xFFFF gets class 31; parse writes it after the last character read as the
        // end-of-buffer sentinel.
        charClassTable[255][255] = 31;

        for (i = 0; i <= 25; i++)
        {
            charClassTable[0][i + 'a'] = 1;
            charClassTable[0][i + 'A'] = 1;
        }

        for (i = 0; i <= 9; i++)
            charClassTable[0][i + '0'] = 2;

        // Rows 2-254 reuse row 1 instead of allocating their own arrays.
        for (i = 2; i < 255; i++)
            charClassTable[i] = charClassTable[1];

        // Pairs of (character, class) overriding the defaults above
        // blank 3, < 4, > 5, / 6, = 7, " 8, ' 9, & 10, ; 11, ? 12, ! 13, - 14, other name characters 15
        String tst = " \3\t\3\n\3\r\3<\4>\5/\6=\7\"\10'\11&\12;\13?\14!\15-\16_\17:\17.\17";
        // Each character is at an even index, and its class, written as an octal escape, is at the
        // next one.
        for (i = 0; i < tst.length(); i += 2)
            charClassTable[0][tst.charAt(i)] = (byte) tst.charAt(i + 1);

        // Only these five predefined entities resolve; step rejects any other name.
        entities = new Hashtable();
        entities.put("amp", new Character('&'));
        entities.put("lt", new Character('<'));
        entities.put("gt", new Character('>'));
        entities.put("quot", new Character('"'));
        entities.put("apos", new Character('\''));
    }

    protected XmlParser(Reader reader)
    {
        this.reader = reader;
    }

    private char[] buffer;

    public final void parse() throws IOException
    {
        startDocument();

        // 1Kb buffer
        buffer = new char[1024];
        bufferOffset = 0;
        // Parsing starts in state row 0.
        int state = 0;

        // EOF
        buffer[0] = (char) (-1);

        // Because the buffer starts with just the sentinel, the first inner pass stops at once and
        // the first real read happens in the refill code.
        byte[][] charClass = charClassTable;
        char[] stateTable = XmlParser.stateTable;

        while (true)
        {
            int ptr = 0;

            for (; ; )
            {
                int oldState = state;
                char c = buffer[ptr++];

                // Masking off the action bits leaves the state row, and or-ing in the character
                // class selects the column.
                int s2 = oldState & 0x3fe0;
                int stat = (state = stateTable[s2 | charClass[c >> 8][c & 255]]) & 31;

                // Action 0 is a plain transition; any other action, including the EOF class, goes
                // through step, which may replace state.
                if (stat != 0)
                {
                    position = ptr;
                    state = step(state, oldState, c);
                    ptr = position;

                    // The sentinel, or a real 0xFFFF in the input, ends this pass over the buffer.
                    if (c == 65535)
                        break;
                }
            }

            int nread, count;

            // ptr counts the sentinel slot as well.
            bufferOffset += ptr;

            // A token still open at the sentinel is moved into textBuffer, and tokenStart is reset
            // to 0 so the token continues at the start of the refilled buffer; takeToken later
            // appends the rest.
            if (tokenStart >= 0)
            {
                textBuffer.append(buffer, tokenStart, ptr - tokenStart - 1);
                tokenStart = 0;
            }

            count = 0;

            // Reads until 1023 characters are held or the reader is exhausted, keeping one slot
            // for the sentinel; once count reaches 1023 the requested length is 0, read returns 0
            // and the loop ends.
            while ((nread = reader.read(buffer, count, buffer.length - count - 1)) > 0)
            {
                count += nread;
            }

            buffer[count] = (char) (-1);

            if (count <= 0)
            {
                // Check that we have reached the end of the xml doc
                if ((state & 0x3fe0) != (30 << 5))
                    throw new PositionalException("Unexpected EOF", count);
                break;
            }

        }

    }

    /**
     * State in effect before an entity reference began, resumed when the entity ends.
     */
    private int savedState;
    /**
     * Collects the current token's characters, including any part carried over a buffer refill.
     */
    private StringBuffer textBuffer = new StringBuffer();
    /**
     * Text gathered before an entity reference, set aside while the entity name is collected.
     */
    private StringBuffer savedTextBuffer;

    /**
     * Buffer index where the current token begins.
     */
    private int tokenStart;

    /**
     * Performs the action in the low five bits of state for character c and returns the state
     * parse continues with: normally unchanged, but row 30 once the root closes, or the resumed
     * state after an entity.
     */
    private int step(int state, int oldState, char c)
    {
        switch (state & 31)
        {
            case 1:
                // Reports the character that led to the error state and its offset from the start
                // of input.
                throw new PositionalException(
                        "Unexpected character '" + c + "' in state " + state,
                        bufferOffset + position);

            case 2:
                begin();
                // A fresh table per tag, because the previous one has already been passed to
                // startElement.
                attributes = new Hashtable();
                break;

            case 10:
                // Takes the tag name and starts the element in one step, pushing it onto openTags.
                currentTag = takeToken();
                startElement(currentTag, attributes);

                openTags.addElement(currentTag);
                break;

            case 20:

            case 16:
                begin();
                break;

            case 3:
                // Only stores the tag name; actions 4 and 5 start the element with currentTag.
                currentTag = takeToken();
                break;

            case 8:
                // The text token may include characters resolved from entities.
                handleText(takeToken());
                break;

            case 22:
                // Entity begins: the text so far is flushed into textBuffer and set aside along
                // with the state before it, and a new buffer collects the entity name.
                textBuffer.append(buffer, tokenStart, position - tokenStart - 1);
                savedTextBuffer = textBuffer;
                textBuffer = new StringBuffer();
                savedState = oldState;
                break;

            case 21:

            case 19:
                // Entity ends: the name is resolved, the text buffer is restored, and the text
                // token restarts at the character that ended the name.
                String en = takeToken();
                textBuffer = savedTextBuffer;
                tokenStart = position - 1;

                Character entity = (Character) entities.get(en);
                // Only the five entries in entities resolve; any other name stops parsing.
                if (entity == null)
                    throw new PositionalException("Unknown entity: " + en, position);

                // Put the resolved character back into the buffer as part of the text
                buffer[tokenStart] = entity.charValue();

                // Resumes the saved state by taking its class-0 transition, running that
                // transition's action with character 0 if it has one.
                if (((state = stateTable[savedState & 0x3fe0]) & 31) != 0)
                {
                    state = step(state, savedState, (char) 0);
                }
                break;


            case 5:
                // Empty-element tag: start and end are reported back to back and the element is
                // never pushed, so a root such as <a/> leaves the stack empty and moves straight
                // to row 30.
                startElement(currentTag, attributes);
                endElement();

                if (openTags.size() == 0)
                {
                    // End of document
                    return (30 << 5);
                }

                break;

            case 4:
                // Start tag closed: the element is reported and pushed.
                startElement(currentTag, attributes);

                openTags.addElement(currentTag);
                break;

            case 7:
                currentTag = takeToken();
                // The name must equal the innermost open element; for example, <a><b></a> fails
                // here because 'a' is compared with 'b'.
                if (!(currentTag.equals(openTags.elementAt(openTags.size() - 1))))
                {
                    throw new PositionalException("unmached end tag", position);
                }

                openTags.removeElementAt(openTags.size() - 1);
                endElement();

                if (openTags.size() == 0)
                {
                    // End of document
                    return (30 << 5);
                }

                break;
            case 9:
                // This case and the other begin cases below mark the current character as the
                // start of a new token.
                begin();
                break;

            case 11:
                begin();
                break;

            case 13:
                begin();
                break;

            case 18:
                begin();
                break;

            case 17:
                textBuffer.append(buffer, tokenStart, position - tokenStart - 1);
                textBuffer.setLength(textBuffer.length() - 2);
                textBuffer.toString();
                break;

            case 6:
                begin();
                break;

            case 15:
                // Hashtable.put returns the previous value, so a repeated attribute name is
                // rejected.
                if (attributes.put(attributeName, takeToken()) != null)
                    throw new PositionalException("dublicate attribute", position);
                break;

            case 14:
                // Records attributeName with an empty string as its value.
                attributes.put(attributeName, "");
                break;

            case 12:
                // Kept until action 14 or 15 stores the attribute's value.
                attributeName = takeToken();
                break;

            case 0:
            // Action 0, the EOF action 31 and any code without a case leave the state unchanged.
            default:
                break;
        }

        return state;
    }

    private void begin()
    {
        // Clearing textBuffer discards the previous token, so begin must only run where a new
        // token starts.
        textBuffer.setLength(0);
        tokenStart = position - 1;
    }

    private String takeToken()
    {
        // Appends from tokenStart up to, but not including, the character at position - 1 that
        // fired the action, after anything carried over a refill. For example, tokenStart 3 and
        // position 7 add buffer[3..5].
        textBuffer.append(buffer, tokenStart, position - tokenStart - 1);
        return textBuffer.toString();
    }
}
