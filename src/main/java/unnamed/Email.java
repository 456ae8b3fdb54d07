/*
 * Turns a mail item from a WBXML token stream into an integer-keyed property map, an attachment
 * vector and an optional meeting request, then copies those values onto a BaseMessage or writes
 * read and flag state back out. readTokens clears earlier state and dispatches on tag ids, handing
 * nested subtrees to readFields, readFlagStatus, Attachment and MeetingRequestParser, each of
 * which reads up to the subtree's closing node. A MIME body goes through extractMimeText, which
 * picks an HTML or plain-text part, decodes quoted-printable or base64, and falls back to the raw
 * source. Boundary positions live in static fields that extractMimeText resets and locateBoundary
 * fills. writeTo2 reads only what readTokens stored, so it is meaningful after a parse.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

public final class Email extends TokenHandler{
    /**
     * Set by setTag and reset to empty at the start of each readTokens; getTag and toString read
     * it.
     */
    private String serverId = "";
    /**
     * Parsed values keyed by small ints, Strings unless noted: 1 to, 2 cc, 3 from, 4 subject, 5
     * received date, 7 read as Boolean, 9 content, 10 truncated as Boolean, 11 body type as
     * Integer, 12 fallback body type as Integer, 14 message class, 16 priority, 17 flag status.
     */
    private IntKeyedMap properties = new IntKeyedMap();
    private Vector attachments = new Vector();
    private MeetingRequestParser meetingRequest;
    /**
     * Shared by all instances: extractMimeText clears these three at the start of each call and
     * locateBoundary fills them, after which boundaryEnd marks where later Content-Type searches
     * begin.
     */
    private static int boundaryEnd = -1;
    private static int boundaryStart = -1;
    private static String boundary ="";

    /**
     * A missing key reads as the empty string, so callers can compare or parse the result without
     * a null check.
     */
    private String getValue(int index) {
        String s = (String) properties.getValue(index);
        if(s == null) {
            s = "";
        }
        return s;
    }

    public final String getTag()  {
        return serverId;
    }

    public final void setTag(String tag) {
        serverId = tag;
    }

    /**
     * Null when no read element was parsed; writeTo2 and readEntries both treat null as unread.
     */
    public final Boolean getRead() {
        return (Boolean)properties.getValue(7);
    }

    public final void setValue(String value) {
        properties.put(9, value);
    }

    private void setBodyType(int bodyType) {
        properties.put(11, new Integer(bodyType));
    }

    private void setBodyTypeFallback(int bodyType) {
        properties.put(12, new Integer(bodyType));
    }

    /**
     * An absent priority becomes "1" so that writeTo2 never hands empty text to Byte.parseByte; a
     * parsed "2" is returned unchanged.
     */
    public final String getPriority() {
        String s = getValue(16);
        return (
                s.equals("") ?
                "1" : s
        );
    }

    private void setFlag(String flagType) {
        properties.put(17, flagType);
    }

    /**
     * A stored "2" gives Short 2, and an absent or empty value gives null. Text that is not a
     * number makes Short.parseShort throw NumberFormatException.
     */
    public final Short getFlag() {
        String flag = getValue(17);

        if(!StringUtil.isEmpty(flag)) {
            short shortFlag = Short.parseShort(flag);
            return new Short(shortFlag);
        }
        else {
            return null;
        }
    }

    /**
     * Reads a body subtree from its opening tag and stores the content (key 9), body type (key 11)
     * and truncation (key 10) into element.
     */
    private static void readFields(WbxmlReader reader, Email element) {
        int wbxmlVersion14depth = reader.getDepth();
        int i = wbxmlVersion14depth;
        // Runs while tokens remain and stops on an end node (type 3) back at the starting depth or
        // once the depth drops below the start; only start nodes (type 1) are dispatched.
        while(reader.advance()
                        && !(reader.getNodeType() == 3 && i == reader.getDepth())
                        && i <= reader.getDepth()) {
            if(reader.getNodeType() == 1) {
                switch(reader.getTagId()) {
                    case 4363:
                        // Each case advances once to reach the text node that holds the element's
                        // value.
                        reader.advance();
                        element.setValue(reader.getValue());
                        break;

                    case 4358:
                        reader.advance();
                        String bodyType1 = reader.getValue();

                        try {
                            element.setBodyType(Integer.parseInt(bodyType1));
                        } catch (NumberFormatException nfex) {
                            // A body type that is not a number is logged and stored as 0 instead
                            // of ending the parse.
                            AppLog.logWarnWithThrowable("Invalid body type found: " + bodyType1, nfex); //$NON-NLS-1$
                            element.setBodyType(0);
                        }
                        break;

                    case 4365:
                        reader.advance();
                        element.setTruncated(reader.getValue().equals("1")); //$NON-NLS-1$
                }
            }
        }

    }

    /**
     * Clears everything from any earlier parse so one instance can be reused, then walks the
     * item's subtree with the same depth-bounded loop as readFields. Each recognised start tag is
     * stored into properties or into the attachment, flag or meeting request fields, and unknown
     * tags are skipped.
     */
    public final void readTokens(WbxmlReader reader) throws IOException {
        serverId = "";
        if(properties == null) {
            properties = new IntKeyedMap();
        } else {
            properties.clear();
        }

        if(attachments == null) {
            attachments = new Vector();
        } else {
            attachments.removeAllElements();
        }

        meetingRequest = null;

        int depth = reader.getDepth();
        int i = depth;
        while (reader.advance()
                        && !(reader.getNodeType() == 3 && i == reader.getDepth())
                        && i <= reader.getDepth()) {
            if (reader.getNodeType() == 1) {
                String value = null;

                switch(reader.getTagId()) {

                    case 518:
                    case 4366:
                        // Each case checks isEmpty before advancing, so an empty element stores
                        // nothing and its key stays absent.
                        if (!reader.isEmpty()) {
                            // The parsed vector replaces the one cleared above instead of being
                            // appended to it.
                            attachments = Attachment.parseAttachments(reader);
                        }
                        break;

                    case 524:
                        if (!reader.isEmpty()) {
                            reader.advance();
                            setValue(reader.getValue());
                        }
                        break;

                    case 526:
                        if(!reader.isEmpty()) {
                            reader.advance();
                            setTruncated(reader.getValue().equals("1")); //$NON-NLS-1$
                        }
                        break;

                    case 2055:

                        if (!reader.isEmpty()) {
                            reader.advance();
                            short s = Short.parseShort(reader.getValue());
                        }
                        break;

                    case 566:
                        if (!reader.isEmpty()) {
                            reader.advance();
                            // extractMimeText reduces the raw MIME text to one decoded part, and
                            // the body type is then fixed at 2.
                            setValue(extractMimeText(reader.getValue()));
                            setBodyType(2);
                        }
                        break;
                    case 531:
                        if (!reader.isEmpty()) {
                            reader.advance();
                            value = reader.getValue();
                            properties.put(14, value);
                        }
                        break;
                    case 530:
                        if (!reader.isEmpty()) {
                            reader.advance();
                            value = reader.getValue();
                            properties.put(16, value); // priority
                        }
                        break;
                    case 4362:
                        if (!reader.isEmpty()) {
                            // readFields consumes the nested body subtree up to its closing node,
                            // so this loop resumes after it.
                            readFields(reader, this);
                        }
                        break;
                    case 567:
                        if(!reader.isEmpty()) {
                            reader.advance();
                            setTruncated(reader.getValue().equals("1")); //$NON-NLS-1$
                        }
                        break;
                    // This body type goes to key 12, which is separate from key 11 set by
                    // readFields and the MIME case; writeTo2 reads only key 11.
                    case 4374:
                        if (!reader.isEmpty()) {
                            reader.advance();
                            String bodyType = reader.getValue();

                            try {
                                setBodyTypeFallback(Integer.parseInt(bodyType));
                            } catch (NumberFormatException nfe) {
                                AppLog.logWarnWithThrowable("Invalid body type found: " + bodyType, nfe); //$NON-NLS-1$
                                setBodyTypeFallback(0);
                            }
                        }
                        break;
                    case 570:

                        if (!reader.isEmpty()) {
                            // A flag element with children yields its status through
                            // readFlagStatus. Both a missing status and an empty flag element
                            // store "0", so getFlag then returns 0 rather than null.
                            setFlag(readFlagStatus(reader));
                        }
                        else {
                            setFlag("0");//reset
                        }
                        break;
                    case 534: // to
                        if (!reader.isEmpty()) {
                            reader.advance();
                            value = reader.getValue();
                            properties.put(1, value);
                        }
                        break;

                    case 535: // cc
                        if (!reader.isEmpty()) {
                            reader.advance();
                            value = reader.getValue();
                            properties.put(2, value);
                        }
                        break;

                    case 536: // from
                        if (!reader.isEmpty()) {
                            reader.advance();
                            value = reader.getValue();
                            properties.put(3, value);
                        }
                        break;

                    case 532: // subject
                        if (!reader.isEmpty()) {
                            reader.advance();
                            value = reader.getValue();
                            properties.put(4, value);
                        }
                        break;

                    case 527: // received date
                        if (!reader.isEmpty()) {
                            reader.advance();
                            value = reader.getValue();
                            properties.put(5, value);
                        }
                        break;

                    case 529:
                        if (!reader.isEmpty()) {
                            reader.advance();
                            value = reader.getValue();
                            properties.put(6, value);
                        }
                        break;

                    case 565:
                        if (!reader.isEmpty()) {
                            reader.advance();
                            value = reader.getValue();
                            properties.put(8, value);
                        }
                        break;

                    case 569:
                        if (!reader.isEmpty()) {
                            reader.advance();
                            value = reader.getValue();
                            properties.put(13, value);
                        }
                        break;

                    case 572:
                        if (!reader.isEmpty()) {
                            reader.advance();
                            value = reader.getValue();
                            properties.put(15, value);
                        }
                        break;

                    case 533: // read
                        if (!reader.isEmpty()) {
                            reader.advance();
                            value = reader.getValue();
                            // "1" is stored as Boolean true and any other text as false, which
                            // getRead casts back.
                            properties.put(7, new Boolean(value.equals("1"))); //$NON-NLS-1$
                        }
                        break;
                    case 546:
                        if (!reader.isEmpty()) {
                            // MeetingRequestParser consumes this subtree. writeTo2 applies the
                            // result only if the target message already carries a meeting request.
                            meetingRequest = MeetingRequestParser.parse(reader);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the decoded body of one text part of a raw MIME message. When a multipart header
     * exists, the search starts after its boundary, HTML is preferred over plain text, and the
     * part ends at the next boundary marker; otherwise the first text header is used and its part
     * runs to the end of the input. Any exception discards partial output and returns a notice
     * followed by at most 25000 characters of the source.
     */
    private static String extractMimeText(String value) {
        StringBuffer mimeTextBuffer = new StringBuffer();
        // Clears the shared boundary state left by the previous call; the multipart branch reads
        // it only after locateBoundary has set it.
        boundaryEnd = -1;
        boundaryStart = -1;
        boundary ="";

        try {
            int multipartStart = -1;

            // Multipart types are tried in the order alternative, mixed, related, and the first
            // one found sets multipartStart.
            if ((multipartStart = value.indexOf("Content-Type: multipart/alternative")) < 0) { //$NON-NLS-1$
                    multipartStart = value.indexOf("Content-Type: multipart/mixed"); //$NON-NLS-1$
            }
            if(multipartStart < 0) {
                multipartStart = value.indexOf("Content-Type: multipart/related"); //$NON-NLS-1$
            }
            int headerStart;
            if (multipartStart >= 0) {
                locateBoundary(multipartStart, value);

                int nestedMultipartIndex =
                    value.indexOf("Content-Type: multipart/related", boundaryEnd);

                // A multipart/related header after the outer boundary may wrap the text part. Its
                // end is taken one character before the next outer boundary marker; if no marker
                // follows, indexOf gives -1 and the end becomes -2, so the range check below
                // fails.
                if(nestedMultipartIndex >= 0) {
                    // Found nested multipart/related
                    int nestedMultipartEnd = value.indexOf("--" + boundary, nestedMultipartIndex) - 1; //$NON-NLS-1$
                    int nestedMIMETypeIndex = value.indexOf("Content-Type: text/html", nestedMultipartIndex); //$NON-NLS-1$
                    // Plain text is looked for only when no HTML header lies inside the nested
                    // part.
                    if(nestedMIMETypeIndex < 0 || nestedMIMETypeIndex >= nestedMultipartEnd) {
                        nestedMIMETypeIndex = value.indexOf("Content-Type: text/plain", nestedMultipartIndex); //$NON-NLS-1$
                    }
                    if(nestedMIMETypeIndex >= 0 && nestedMIMETypeIndex < nestedMultipartEnd) {
                        // The nested part holds a text type before the outer boundary,
                        // so use the nested boundary for the text search.
                        locateBoundary(nestedMultipartIndex, value);
                        nestedMultipartIndex =
                            value.indexOf("Content-Type: multipart/related", boundaryEnd); //$NON-NLS-1$
                        // Only one level of nesting is handled here: a further multipart/related
                        // throws, and the catch below turns that into the raw-source fallback.
                        if(nestedMultipartIndex >= 0) {
                            throw new IllegalArgumentException("Nested Content-Type: multipart/related."); //$NON-NLS-1$
                        }
                    }
                }

                // Text headers are searched from boundaryEnd, which is the end of the outer or the
                // nested boundary. For example, with a boundary ending at 120, an HTML header at
                // 80 is passed over and one at 200 is used.
                headerStart = value.indexOf("Content-Type: text/html", boundaryEnd); //$NON-NLS-1$
                if (headerStart < 0) { // if we can't find html we use text
                    headerStart = value.indexOf("Content-Type: text/plain", boundaryEnd); //$NON-NLS-1$
                }
            }
            else {
                headerStart = value.indexOf("Content-Type: text/html"); //$NON-NLS-1$

                if (headerStart < 0) { // if we can't find html we use text
                    headerStart = value.indexOf("Content-Type: text/plain"); //$NON-NLS-1$
                }
            }

            char[] buffer = value.toCharArray();

            if(headerStart >= 0) {
                int headerEnd;

                // Without multipart the part runs to the last index of the input. With multipart
                // it ends one character before the next --boundary marker.
                if(multipartStart < 0) {
                    headerEnd = buffer.length - 1;
                } else {
                    headerEnd = value.indexOf("--" + boundary, headerStart); //$NON-NLS-1$
                    // indexOf gives -1 when no marker follows, so a non-positive result falls back
                    // to the last index of the input.
                    if (headerEnd > 0) {
                        headerEnd--;
                    } else {
                        headerEnd = buffer.length - 1;
                    }
                }

                // An encoding header counts only if it lies at or before headerEnd, that is inside
                // the chosen part. Quoted-printable is checked before base64, and with neither the
                // text after the part's headers is copied as it stands.
                int transferEncoding = value.indexOf("Content-Transfer-Encoding: quoted-printable", headerStart); //$NON-NLS-1$
                int base64Index = value.indexOf("Content-Transfer-Encoding: base64", headerStart); //$NON-NLS-1$

                if(transferEncoding >= 0 && transferEncoding <= headerEnd) {
                    QuotedPrintableInputStream qpis = null;

                    // The content starts after the first blank line that follows the encoding
                    // header.
                    int index = findHeaderEnd(buffer, transferEncoding);
                    qpis = new QuotedPrintableInputStream(
                            new ByteArrayInputStream(value.substring(index, headerEnd).getBytes("UTF-8"))); //$NON-NLS-1$
                    // The text is encoded as UTF-8 for the stream, and each value the stream
                    // returns is appended as one char until it returns -1.
                    for (int mappedEntry = qpis.read(); mappedEntry > -1; mappedEntry = qpis.read()) {
                        mimeTextBuffer.append((char) mappedEntry);
                    }
                } else if(base64Index >= 0 && base64Index <= headerEnd) {
                    int index = findHeaderEnd(buffer, base64Index);

                    String encodedData = value.substring(index, headerEnd);
                    String cleandEncodedData = encodedData;
                    byte[] decoded = Base64.decode(cleandEncodedData);
                    // new String(byte[]) decodes the bytes with the platform default charset.
                    mimeTextBuffer.append(new String(decoded));
                } else {
                    int index = findHeaderEnd(buffer, headerStart);
                    mimeTextBuffer.append(value.substring(index, headerEnd));
                }
            } else {
                // No text header was found. If a blank line ends the headers at a positive offset
                // and fewer than 25000 characters follow it, those characters are the body.
                // Otherwise a notice is prepended to the source cut to 25000 characters; for
                // example, a 30000-character source with no blank line yields the notice plus
                // characters 0 to 24999.
                int offset = 0;
                if ((offset = findHeaderEnd(buffer, 0)) > 0
                        && value.length() - offset < 25000) {
                    mimeTextBuffer.append(value.substring(offset, value.length()));
                } else {
                    mimeTextBuffer.append("Mailpost could not determine content type of email. \nDefaulting to the message source.\n -------------------------------\n"); //$NON-NLS-1$
                    if(value.length() > 25000) {
                        mimeTextBuffer.append(value.substring(0, 25000));
                    } else {
                        mimeTextBuffer.append(value);
                    }
                }
            }
        } catch(Exception ex) {
            // Partial output is discarded so that the result holds only the notice and the capped
            // source; the exception is then logged.
            mimeTextBuffer = new StringBuffer();
            mimeTextBuffer.append("Mailpost encountered an error reading the email MIME data. \nDefaulting to the message source.\n -------------------------------\n"); //$NON-NLS-1$
            if(value.length() > 25000) {
                mimeTextBuffer.append(value.substring(0, 25000));
            } else {
                mimeTextBuffer.append(value);
            }
            AppLog.logErrorWithThrowable("Reading the email MIME data.", ex); //$NON-NLS-1$
        }

        return mimeTextBuffer.toString();
    }

    /**
     * Fills the shared boundary fields from the first boundary= parameter at or after headerStart.
     * For boundary="abc" the opening quote is skipped and the value ends at the closing quote; for
     * boundary=abc it ends at whichever of ; or CRLF comes first. The value is trimmed, and if no
     * end delimiter is found substring throws, which extractMimeText catches.
     */
    private static void locateBoundary(int headerStart, String value) {
        boundaryStart = value.indexOf("boundary=", headerStart) + 9; //$NON-NLS-1$
        if(value.charAt(boundaryStart) == '\"') {
            boundaryStart += 1;
            boundaryEnd = value.indexOf("\"", boundaryStart); //$NON-NLS-1$
        }
        else {
            int semicolon = value.indexOf(";", boundaryStart); //$NON-NLS-1$
            int lineEnd = value.indexOf("\r\n", boundaryStart); //$NON-NLS-1$
            // A delimiter that is not found must not win the minimum
            boundaryEnd = semicolon < 0 ? lineEnd : lineEnd < 0 ? semicolon : Math.min(semicolon, lineEnd);
        }
        boundary = value.substring(boundaryStart, boundaryEnd);
        boundary    = boundary.trim();
    }

    /**
     * Returns the index just after the first blank line at or after headerStart, or -1 if there is
     * none. A CRLF pair counts as one break, and two breaks in a row end the headers; any other
     * character between them resets foundReturn. For example, in A, CRLF, CRLF, B scanned from 0,
     * the first pair sets foundReturn at index 2 and the second returns 5, the index of B.
     */
    private static int findHeaderEnd(char[] buffer, int headerStart) {
        boolean foundReturn = false;
        for(int index = headerStart; index < buffer.length; index++) {
            char currentChar = buffer[index];

            if(currentChar == '\r' || currentChar == '\n') {
                // Treat CRLF as a single line break
                if(currentChar == '\r' && index+1 < buffer.length) {
                    if(buffer[index+1] == '\n') {
                        index++;
                    }
                }
                if(foundReturn) {
                    return index + 1;
                } else {
                    foundReturn = true;
                }
            } else {
                foundReturn = false;
            }
        }
        return -1;
    }

    /**
     * Returns the value of the last 571 child in the flag subtree, reading up to the subtree's
     * closing node; "0" stands in when no value or only empty text was read.
     */
    private static String readFlagStatus(WbxmlReader reader) {
        int wbxmlVersion14depth = reader.getDepth();
        String returnValue = "";
        int i = wbxmlVersion14depth;
        while(reader.advance()
                        && !(reader.getNodeType() == 3 && i == reader.getDepth())
                        && i <= reader.getDepth()) {
            if(reader.getNodeType() == 1) {
                switch(reader.getTagId()) {

                    case 571:
                        reader.advance();
                        returnValue = reader.getValue();
                        break;
                }

            }
        }
        if(returnValue.equals("")) {
            returnValue = "0";
        }
        return returnValue;
    }


    /**
     * Copies the parsed fields onto message. Each address header is parsed in its own try, so a
     * bad From, To or Cc is logged while the others are still applied. An unparsable received date
     * is logged and left unset.
     */
    public final void writeTo2(BaseMessage message) {
        try {
            Address from = Address.parseAddress2(getValue(3));
            message.setFrom(from);
        } catch(ParseException pex) {
            AppLog.logErrorWithThrowable("ASEmail::writeTo(Message) parsing From address", pex); //$NON-NLS-1$
        }
        try {
            Vector to = Address.parseAddressList(getValue(1));// TO
            message.setRecipients(0, to); //$NON-NLS-1$
        } catch(ParseException pex) {
            AppLog.logErrorWithThrowable("ASEmail::writeTo(Message) parsing To addresses", pex); //$NON-NLS-1$
        }
        try {
            Vector cc = Address.parseAddressList(getValue(2));//CC
            message.setRecipients(1, cc); //$NON-NLS-1$
        } catch(ParseException pex) {
            AppLog.logErrorWithThrowable("ASEmail::writeTo(Message) parsing Cc addresses", pex); //$NON-NLS-1$
        }

        // A missing read value counts as unread.
        message.setFlag(1, getRead() == null ? false : getRead().booleanValue());
        message.setSubject(getValue(4));//subj

        try {
                message.setReceivedDate(DateUtil.parseRfcDate(getValue(5)));//date recieved
        } catch (ValueException e) {
            AppLog.logWarnWithThrowable("Parsing received date: " + getValue(5), e); //$NON-NLS-1$
        }

        // The stored priority must be a decimal byte for Byte.parseByte; getPriority supplies "1"
        // when none was parsed.
        message.setPriority(Byte.parseByte(getPriority()));

        message.setTruncated(isTruncated());

        writeContent(message);

        // Only key 11 sets the content type, defaulting to 0; the key 12 value is not consulted.
        Integer bodyTypeInt = (Integer)properties.getValue(11);
        message.contentType = bodyTypeInt == null ? 0 : bodyTypeInt.intValue();

        // Any attachment sets flag 64 once, and each parsed attachment is then copied into its own
        // new FileAttachment on the message.
        int attachmentsSize = attachments.size();
        if(attachmentsSize > 0) {
            message.setFlag(64, true);
        }

        for(int i = 0; i < attachmentsSize; i++) {
            Attachment attachment = (Attachment) attachments.elementAt(i);
            FileAttachment messageAttachment = new FileAttachment();
            attachment.applyTo(messageAttachment);
            message.addAttachment(messageAttachment);
        }



        message.setStatus(6);

        message.setMessageClass(getValue(14));

        // The parsed meeting data only updates a meeting request the message already has; none is
        // created here.
        if (meetingRequest != null) {

            if (message.getMeetingRequest() != null) {
                meetingRequest.populate(message.getMeetingRequest());
            } else {
                AppLog.logError("Couldn't update meeting request for message: " + message.getUid());  //$NON-NLS-1$
            }
        }
        // setFlags is called only when a flag status was parsed.
        if(getFlag() != null) {
            message.setFlags(getFlag().shortValue());
        }
    }

    public final void writeTo(BaseMessage message) {
        writeTo2(message);
    }

    public final void writeContent(BaseMessage message) {
        message.setContent(getValue(9));
    }


    /**
     * Inside element 29, writes the read state and, unless protocolVersion is 1, the flag subtree.
     * Elements close in reverse order: 570 first, then 29.
     */
    public final void readEntries(WbxmlWriter writer, ProtocolInfo protocolInfo)
                    throws IOException {
        writer.startElement(29);

        Boolean read = getRead();
        writer.writeOptionalString(533, read != null && read.booleanValue() ? "1" : "0"); //$NON-NLS-1$ //$NON-NLS-2$

        if(protocolInfo.protocolVersion != 1) {
            writer.startElement(570);
            // An absent flag is written as "0". Status "2" adds the fixed text under 573, status
            // "1" adds the current time under 574, and any other value adds nothing.
            String flagValue = getFlag() == null ? "0" : String.valueOf(getFlag()); //$NON-NLS-1$
            writer.writeOptionalString(571, flagValue);

            if(flagValue.equals("2")) { //$NON-NLS-1$
                writer.writeString(573, "for follow-up"); //$NON-NLS-1$
            }
            else if(flagValue.equals("1")) { //$NON-NLS-1$
                writer.writeString(574, DateUtil.format(
                        new Date(), "yyyy-MM-ddTHH:mm:ss.000Z")); //$NON-NLS-1$
            }

            writer.endElement();
        }

        writer.endElement();


    }

    /**
     * Missing strings print as empty and a missing read value prints as null.
     */
    public final String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("\nFrom: " + getValue(3)); //$NON-NLS-1$
        buffer.append("\nTo: " + getValue(1)); //$NON-NLS-1$
        buffer.append("\nDate: " + getValue(5)); //$NON-NLS-1$
        buffer.append("\nSubject: " + getValue(4)); //$NON-NLS-1$
        buffer.append("\nServerID: " + serverId); //$NON-NLS-1$
        buffer.append("\nRead: " + getRead()); //$NON-NLS-1$
        buffer.append("\nTruncated: " + isTruncated()); //$NON-NLS-1$
        return buffer.toString();
    }

    /**
     * Absent truncation data reads as false.
     */
    private boolean isTruncated() {
        Boolean isT = (Boolean) properties.getValue(10);
        if (isT == null) {
            return false;
        } else {
            return isT.booleanValue();
        }
    }

    private void setTruncated(boolean truncated) {
        properties.put(10, new Boolean(truncated));
    }

}
