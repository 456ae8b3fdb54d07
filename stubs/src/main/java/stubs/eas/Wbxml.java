/*
 * Stand-in for the Exchange ActiveSync server's WBXML layer (part of the stand-in EAS server).
 * Code pages and tag tokens follow the public MS-ASWBXML specification; the writer emits
 * header 03 01 6A 00 and inline strings (STR_I) only, never OPAQUE.
 */
package stubs.eas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** WBXML codec plus a tiny element tree. Names are "Page:Tag"; a child without a prefix is in its parent's page. */
final class Wbxml {
    private Wbxml() {}

    static final String[] PAGES = {"AirSync", "Contacts", "Email", "AirNotify", "Calendar", "Move", "GetItemEstimate",
        "FolderHierarchy", "MeetingResponse", "Tasks", "ResolveRecipients", "ValidateCert", "Contacts2", "Ping",
        "Provision", "Search", "GAL", "AirSyncBase", "Settings", "DocumentLibrary", "ItemOperations"};

    /** Tags of each page from token 0x05 on ("-" marks an unused token). */
    private static final String[] TAGS = {
        "Sync Responses Add Change Delete Fetch SyncKey ClientId ServerId Status Collection Class Version CollectionId GetChanges"
            + " MoreAvailable WindowSize Commands Options FilterType Truncation RtfTruncation Conflict Collections ApplicationData"
            + " DeletesAsMoves NotifyGUID Supported SoftDelete MIMESupport MIMETruncation Wait Limit Partial ConversationMode MaxItems HeartbeatInterval",
        "Anniversary AssistantName AssistantPhoneNumber Birthday Body BodySize BodyTruncated Business2PhoneNumber BusinessAddressCity"
            + " BusinessAddressCountry BusinessAddressPostalCode BusinessAddressState BusinessAddressStreet BusinessFaxNumber"
            + " BusinessPhoneNumber CarPhoneNumber Categories Category Children Child CompanyName Department Email1Address"
            + " Email2Address Email3Address FileAs FirstName Home2PhoneNumber HomeAddressCity HomeAddressCountry HomeAddressPostalCode"
            + " HomeAddressState HomeAddressStreet HomeFaxNumber HomePhoneNumber JobTitle LastName MiddleName MobilePhoneNumber"
            + " OfficeLocation OtherAddressCity OtherAddressCountry OtherAddressPostalCode OtherAddressState OtherAddressStreet"
            + " PagerNumber RadioPhoneNumber Spouse Suffix Title WebPage YomiCompanyName YomiFirstName YomiLastName CompressedRTF Picture Alias WeightedRank",
        "Attachment Attachments AttName AttSize Att0Id AttMethod AttRemoved Body BodySize BodyTruncated DateReceived DisplayName"
            + " DisplayTo Importance MessageClass Subject Read To Cc From ReplyTo AllDayEvent Categories Category DtStamp EndTime"
            + " InstanceType BusyStatus Location MeetingRequest Organizer RecurrenceId Reminder ResponseRequested Recurrences Recurrence"
            + " Recurrence_Type Recurrence_Until Recurrence_Occurrences Recurrence_Interval Recurrence_DayOfWeek Recurrence_DayOfMonth"
            + " Recurrence_WeekOfMonth Recurrence_MonthOfYear StartTime Sensitivity TimeZone GlobalObjId ThreadTopic MIMEData"
            + " MIMETruncated MIMESize InternetCPID Flag FlagStatus ContentClass FlagType CompleteTime DisallowNewTimeProposal",
        "Notify Notification Version Lifetime DeviceInfo Enable Folder ServerId DeviceAddress ValidCarrierProfiles CarrierProfile"
            + " Status Responses Devices Device Id Expiry NotifyGUID DeviceFriendlyName",
        "TimeZone AllDayEvent Attendees Attendee Email Name Body BodyTruncated BusyStatus Categories Category CompressedRTF DtStamp"
            + " EndTime Exception Exceptions Deleted ExceptionStartTime Location MeetingStatus OrganizerEmail OrganizerName Recurrence"
            + " Type Until Occurrences Interval DayOfWeek DayOfMonth WeekOfMonth MonthOfYear Reminder Sensitivity Subject StartTime UID"
            + " AttendeeStatus AttendeeType",
        "MoveItems Move SrcMsgId SrcFldId DstFldId Response Status DstMsgId",
        "GetItemEstimate Version Collections Collection Class CollectionId DateTime Estimate Response Status",
        "Folders Folder DisplayName ServerId ParentId Type Response Status ContentClass Changes Add Delete Update SyncKey"
            + " FolderCreate FolderDelete FolderUpdate FolderSync Count Version",
        "CalendarId CollectionId MeetingResponse RequestId Request Result Status UserResponse Version InstanceId",
        "Body BodySize BodyTruncated Categories Category Complete DateCompleted DueDate UtcDueDate Importance Recurrence Type Start"
            + " Until Occurrences Interval DayOfMonth DayOfWeek WeekOfMonth MonthOfYear Regenerate DeadOccur ReminderSet ReminderTime"
            + " Sensitivity StartDate UtcStartDate Subject CompressedRTF OrdinalDate SubOrdinalDate",
        "ResolveRecipients Response Status Type Recipient DisplayName EmailAddress Certificates Certificate MiniCertificate Options"
            + " To CertificateRetrieval RecipientCount MaxCertificates MaxAmbiguousRecipients CertificateCount",
        "ValidateCert Certificates Certificate CertificateChain CheckCRL Status",
        "CustomerId GovernmentId IMAddress IMAddress2 IMAddress3 ManagerName CompanyMainPhone AccountName NickName MMS",
        "Ping AutdState Status HeartbeatInterval Folders Folder Id Class MaxFolders",
        "Provision Policies Policy PolicyType PolicyKey Data Status RemoteWipe EASProvisionDoc DevicePasswordEnabled"
            + " AlphanumericDevicePasswordRequired RequireStorageCardEncryption PasswordRecoveryEnabled - AttachmentsEnabled"
            + " MinDevicePasswordLength MaxInactivityTimeDeviceLock MaxDevicePasswordFailedAttempts MaxAttachmentSize"
            + " AllowSimpleDevicePassword DevicePasswordExpiration DevicePasswordHistory AllowStorageCard AllowCamera RequireDeviceEncryption",
        "Search Stores Store Name Query Options Range Status Response Result Properties Total EqualTo Value And Or FreeText"
            + " - DeepTraversal LongId RebuildResults LessThan GreaterThan - - UserName Password ConversationId",
        "DisplayName Phone Office Title Company Alias FirstName LastName HomePhone MobilePhone EmailAddress",
        "BodyPreference Type TruncationSize AllOrNone - Body Data EstimatedDataSize Truncated Attachments Attachment DisplayName"
            + " FileReference Method ContentId ContentLocation IsInline NativeBodyType ContentType",
        "Settings Status Get Set Oof OofState StartTime EndTime OofMessage AppliesToInternal AppliesToExternalKnown"
            + " AppliesToExternalUnknown Enabled ReplyMessage BodyType DevicePassword Password DeviceInformation Model IMEI"
            + " FriendlyName OS OSLanguage PhoneNumber UserInformation EmailAddresses SmtpAddress",
        "LinkId DisplayName IsFolder CreationDate LastModifiedDate IsHidden ContentLength ContentType",
        "ItemOperations Fetch Store Options Range Total Properties Data Status Response Version Schema Part EmptyFolderContents"
            + " DeleteSubFolders UserName Password Move DstFldId ConversationId MoveAlways"};

    private static final Map<String, Integer> CODES = new HashMap<>();
    private static final Map<Integer, String> NAMES = new HashMap<>();
    static {
        for (int p = 0; p < TAGS.length; p++) {
            String[] t = TAGS[p].split(" ");
            for (int i = 0; i < t.length; i++) {
                if (t[i].equals("-")) continue;
                CODES.put(PAGES[p] + ":" + t[i], (p << 8) | (i + 5));
                NAMES.put((p << 8) | (i + 5), PAGES[p] + ":" + t[i]);
            }
        }
    }

    /** One element: code = page << 8 | token; text is null for elements without inline text. */
    static final class Node {
        final int code;
        String text;
        final List<Node> kids = new ArrayList<>();

        Node(int code) { this.code = code; }

        Node(String qname) { this(code(qname, 0)); }

        String name() { String n = NAMES.get(code); return n == null ? "P" + (code >> 8) + ":" + (code & 0xff) : n; }

        String local() { String n = name(); return n.substring(n.indexOf(':') + 1); }

        /** Adds an element child, name resolved in this node's page unless it carries "Page:". */
        Node add(String name) { Node n = new Node(code(name, code >> 8)); kids.add(n); return n; }

        /** Adds a child with inline text (written even when empty); a null value adds nothing. */
        Node add(String name, Object value) {
            if (value == null) return this;
            add(name).text = String.valueOf(value);
            return this;
        }

        Node add(Node n) { kids.add(n); return this; }

        /** First child with this local (or "Page:"-qualified) name. */
        Node get(String name) {
            for (Node k : kids) if (name.indexOf(':') >= 0 ? k.name().equals(name) : k.local().equals(name)) return k;
            return null;
        }

        List<Node> all(String name) {
            List<Node> r = new ArrayList<>();
            for (Node k : kids) if (k.local().equals(name)) r.add(k);
            return r;
        }

        String text(String name) { Node n = get(name); return n == null ? null : n.text == null ? "" : n.text; }

        Node copy() {
            Node c = new Node(code);
            c.text = text;
            for (Node k : kids) c.kids.add(k.copy());
            return c;
        }

        @Override public String toString() {
            StringBuilder sb = new StringBuilder();
            xml(sb, "");
            return sb.toString();
        }

        private void xml(StringBuilder sb, String ind) {
            sb.append(ind).append('<').append(name());
            if (text == null && kids.isEmpty()) { sb.append("/>\n"); return; }
            sb.append('>');
            if (text != null) sb.append(text.length() > 200 ? text.substring(0, 200) + "..." : text);
            if (!kids.isEmpty()) {
                sb.append('\n');
                for (Node k : kids) k.xml(sb, ind + "  ");
                sb.append(ind);
            }
            sb.append("</").append(name()).append(">\n");
        }
    }

    static int code(String name, int page) {
        Integer c = CODES.get(name.indexOf(':') >= 0 ? name : PAGES[page] + ":" + name);
        if (c == null) throw new IllegalArgumentException("unknown tag " + name + " in page " + PAGES[page]);
        return c;
    }

    static byte[] encode(Node root) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(3); out.write(1); out.write(0x6A); out.write(0);
        write(out, root, new int[] {0});
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, Node n, int[] page) {
        if ((n.code >> 8) != page[0]) {
            page[0] = n.code >> 8;
            out.write(0);
            out.write(page[0]);
        }
        boolean content = n.text != null || !n.kids.isEmpty();
        out.write((n.code & 0x3f) | (content ? 0x40 : 0));
        if (!content) return;
        if (n.text != null) {
            out.write(3);
            byte[] b = n.text.getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
            out.write(0);
        }
        for (Node k : n.kids) write(out, k, page);
        out.write(1);
    }

    static Node decode(byte[] data) throws IOException {
        Reader r = new Reader(data);
        if (data.length == 0) return null;
        r.in.read(); // version
        // WBXML follows a public id of 0 with a string-table index, which this reader does not
        // read, so with such a header the charset and string-table length are taken from the bytes
        // one place early.
        r.mb(); // public id
        r.mb(); // charset (UTF-8 assumed)
        // The string table is skipped rather than kept: WBXML lets STR_T (0x83) and literal tags
        // point into it, but here those tokens throw in element and content.
        r.in.skip(r.mb()); // string table
        return r.element();
    }

    private static final class Reader {
        final java.io.ByteArrayInputStream in;
        int page;

        Reader(byte[] d) { in = new java.io.ByteArrayInputStream(d); }

        int mb() throws IOException {
            int v = 0, b;
            do {
                if ((b = in.read()) < 0) throw new IOException("truncated WBXML");
                v = (v << 7) | (b & 0x7f);
            } while ((b & 0x80) != 0);
            return v;
        }

        /** Reads tokens up to the next tag and returns its element (null at END or end of data). */
        Node element() throws IOException {
            for (int b; (b = in.read()) >= 0; ) {
                if (b == 0) { page = in.read(); continue; }
                if (b == 1) return null;
                // Before the root, only END (giving null), SWITCH_PAGE and tag tokens are read;
                // any other global token throws, including a PI, which WBXML allows ahead of the
                // root element.
                if ((b & 0x3f) < 5) throw new IOException("unexpected WBXML token " + b);
                Node n = new Node((page << 8) | (b & 0x3f));
                // Attributes are discarded by skipping to the next 0, 1 or end of data, so the 0
                // that ends an inline attribute string, or a SWITCH_PAGE in the list, also stops
                // the skip; WBXML ends an attribute list only at END.
                if ((b & 0x80) != 0) while (in.read() > 1) { /* attributes are not used by EAS */ }
                if ((b & 0x40) != 0) content(n);
                return n;
            }
            return null;
        }

        void content(Node n) throws IOException {
            for (int b; (b = in.read()) >= 0; ) {
                if (b == 1) return;
                if (b == 0) { page = in.read(); continue; }
                if (b == 3) { n.text = (n.text == null ? "" : n.text) + str(); continue; }
                if (b == 0xC3) { // OPAQUE: kept as ISO-8859-1 so the bytes survive
                    byte[] d = new byte[mb()];
                    in.read(d, 0, d.length);
                    n.text = (n.text == null ? "" : n.text) + new String(d, StandardCharsets.ISO_8859_1);
                    continue;
                }
                // ENTITY, PI, STR_T, the LITERAL forms and the EXT tokens all throw here, though
                // WBXML defines them; content reads only STR_I, OPAQUE, SWITCH_PAGE, END and tag
                // tokens.
                if ((b & 0x3f) < 5) throw new IOException("unsupported WBXML token " + b);
                Node k = new Node((page << 8) | (b & 0x3f));
                if ((b & 0x80) != 0) while (in.read() > 1) { /* attributes */ }
                if ((b & 0x40) != 0) content(k);
                n.kids.add(k);
            }
        }

        String str() throws IOException {
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != 0; ) {
                if (b < 0) throw new IOException("unterminated string");
                s.write(b);
            }
            return new String(s.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
