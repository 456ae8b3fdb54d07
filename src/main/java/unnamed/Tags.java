/*
 * Turns a 16-bit WBXML tag id into readable text for tracing, using two tables indexed by code
 * page. PAGE_NAMES gives the page's name and TAGS that page's tag names, so both arrays must keep
 * the same 21 positions, with null at the same unused pages. getTagName splits the id, looks up
 * the page row and the token's slot, and falls back to hex whenever a page, slot or name is
 * missing, so it never throws for any int.
 */
package unnamed;

/**
 * Names of the ActiveSync WBXML tags, by code page, for the trace text of
 * WbxmlReader and WbxmlWriter. A tag id is the code page in the high byte
 * and the token in the low byte, e.g. 0x0712 is FolderHierarchy:SyncKey.
 * Names and numbers follow the MS-ASWBXML code pages; pages the client
 * does not use are left out.
 */
public final class Tags
{
    /** Code page names, by page number; null for pages not listed. */
    private static final String[] PAGE_NAMES =
    {
        "AirSync", "Contacts", "Email", null, "Calendar", "Move",
        "GetItemEstimate", "FolderHierarchy", "MeetingResponse", null, null,
        null, "Contacts2", "Ping", "Provision", "Search", "GAL", "AirSyncBase",
        "Settings", null, "ItemOperations"
    };

    /** Tag names of each code page, starting at token 0x05. */
    private static final String[][] TAGS =
    {
        // 0 AirSync
        {
            "Sync", "Responses", "Add", "Change", "Delete", "Fetch", "SyncKey",
            "ClientId", "ServerId", "Status", "Collection", "Class", "Version",
            "CollectionId", "GetChanges", "MoreAvailable", "WindowSize",
            "Commands", "Options", "FilterType", "Truncation", "RTFTruncation",
            "Conflict", "Collections", "ApplicationData", "DeletesAsMoves",
            "NotifyGUID", "Supported", "SoftDelete", "MIMESupport",
            "MIMETruncation", "Wait", "Limit", "Partial"
        },
        // 1 Contacts
        {
            "Anniversary", "AssistantName", "AssistantPhoneNumber", "Birthday",
            "Body", "BodySize", "BodyTruncated", "Business2PhoneNumber",
            "BusinessAddressCity", "BusinessAddressCountry",
            "BusinessAddressPostalCode", "BusinessAddressState",
            "BusinessAddressStreet", "BusinessFaxNumber", "BusinessPhoneNumber",
            "CarPhoneNumber", "Categories", "Category", "Children", "Child",
            "CompanyName", "Department", "Email1Address", "Email2Address",
            "Email3Address", "FileAs", "FirstName", "Home2PhoneNumber",
            "HomeAddressCity", "HomeAddressCountry", "HomeAddressPostalCode",
            "HomeAddressState", "HomeAddressStreet", "HomeFaxNumber",
            "HomePhoneNumber", "JobTitle", "LastName", "MiddleName",
            "MobilePhoneNumber", "OfficeLocation", "OtherAddressCity",
            "OtherAddressCountry", "OtherAddressPostalCode", "OtherAddressState",
            "OtherAddressStreet", "PagerNumber", "RadioPhoneNumber", "Spouse",
            "Suffix", "Title", "WebPage", "YomiCompanyName", "YomiFirstName",
            "YomiLastName", "CompressedRTF", "Picture"
        },
        // 2 Email
        {
            "Attachment", "Attachments", "AttName", "AttSize", "AttOid",
            "AttMethod", "AttRemoved", "Body", "BodySize", "BodyTruncated",
            "DateReceived", "DisplayName", "DisplayTo", "Importance",
            "MessageClass", "Subject", "Read", "To", "Cc", "From", "ReplyTo",
            "AllDayEvent", "Categories", "Category", "DTStamp", "EndTime",
            "InstanceType", "BusyStatus", "Location", "MeetingRequest",
            "Organizer", "RecurrenceId", "Reminder", "ResponseRequested",
            "Recurrences", "Recurrence", "Type", "Until", "Occurrences",
            "Interval", "DayOfWeek", "DayOfMonth", "WeekOfMonth", "MonthOfYear",
            "StartTime", "Sensitivity", "TimeZone", "GlobalObjId",
            "ThreadTopic", "MIMEData", "MIMETruncated", "MIMESize",
            "InternetCPID", "Flag", "FlagStatus", "ContentClass", "FlagType",
            "CompleteTime", "DisallowNewTimeProposal"
        },
        null,
        // 4 Calendar
        {
            "TimeZone", "AllDayEvent", "Attendees", "Attendee", "Email", "Name",
            "Body", "BodyTruncated", "BusyStatus", "Categories", "Category",
            "CompressedRTF", "DTStamp", "EndTime", "Exception", "Exceptions",
            "Deleted", "ExceptionStartTime", "Location", "MeetingStatus",
            "OrganizerEmail", "OrganizerName", "Recurrence", "Type", "Until",
            "Occurrences", "Interval", "DayOfWeek", "DayOfMonth", "WeekOfMonth",
            "MonthOfYear", "Reminder", "Sensitivity", "Subject", "StartTime",
            "UID", "AttendeeStatus", "AttendeeType"
        },
        // 5 Move
        {
            "MoveItems", "Move", "SrcMsgId", "SrcFldId", "DstFldId", "Response",
            "Status", "DstMsgId"
        },
        // 6 GetItemEstimate
        {
            "GetItemEstimate", "Version", "Collections", "Collection", "Class",
            "CollectionId", "DateTime", "Estimate", "Response", "Status"
        },
        // 7 FolderHierarchy
        {
            "Folders", "Folder", "DisplayName", "ServerId", "ParentId", "Type",
            "Response", "Status", "ContentClass", "Changes", "Add", "Delete",
            "Update", "SyncKey", "FolderCreate", "FolderDelete", "FolderUpdate",
            "FolderSync", "Count", "Version"
        },
        // 8 MeetingResponse
        {
            "CalendarId", "CollectionId", "MeetingResponse", "RequestId",
            "Request", "Result", "Status", "UserResponse", "Version",
            "InstanceId"
        },
        null,
        null,
        null,
        // 12 Contacts2
        {
            "CustomerId", "GovernmentId", "IMAddress", "IMAddress2",
            "IMAddress3", "ManagerName", "CompanyMainPhone", "AccountName",
            "NickName", "MMS"
        },
        // 13 Ping
        {
            "Ping", "AutdState", "Status", "HeartbeatInterval", "Folders",
            "Folder", "Id", "Class", "MaxFolders"
        },
        // 14 Provision
        {
            "Provision", "Policies", "Policy", "PolicyType", "PolicyKey", "Data",
            "Status", "RemoteWipe", "EASProvisionDoc", "DevicePasswordEnabled",
            "AlphanumericDevicePasswordRequired", "DeviceEncryptionEnabled",
            "PasswordRecoveryEnabled", "DocumentBrowseEnabled",
            "AttachmentsEnabled", "MinDevicePasswordLength",
            "MaxInactivityTimeDeviceLock", "MaxDevicePasswordFailedAttempts",
            "MaxAttachmentSize", "AllowSimpleDevicePassword",
            "DevicePasswordExpiration", "DevicePasswordHistory",
            "AllowStorageCard", "AllowCamera", "RequireDeviceEncryption"
        },
        // 15 Search
        {
            "Search", "Stores", "Store", "Name", "Query", "Options", "Range",
            "Status", "Response", "Result", "Properties", "Total", "EqualTo",
            "Value", "And", "Or", "FreeText", "SubstringOp", "DeepTraversal",
            "LongId", "RebuildResults", "LessThan", "GreaterThan"
        },
        // 16 GAL
        {
            "DisplayName", "Phone", "Office", "Title", "Company", "Alias",
            "FirstName", "LastName", "HomePhone", "MobilePhone", "EmailAddress"
        },
        // 17 AirSyncBase
        {
            "BodyPreference", "Type", "TruncationSize", "AllOrNone", null,
            "Body", "Data", "EstimatedDataSize", "Truncated", "Attachments",
            "Attachment", "DisplayName", "FileReference", "Method",
            "ContentLocation", "ContentId", "IsInline", "NativeBodyType",
            "ContentType"
        },
        // 18 Settings
        {
            "Settings", "Status", "Get", "Set", "Oof", "OofState", "StartTime",
            "EndTime", "OofMessage", "AppliesToInternal",
            "AppliesToExternalKnown", "AppliesToExternalUnknown", "Enabled",
            "ReplyMessage", "BodyType", "DevicePassword", "Password",
            "DeviceInformation", "Model", "IMEI", "FriendlyName", "OS",
            "OSLanguage", "PhoneNumber", "UserInformation", "EmailAddresses",
            "SmtpAddress"
        },
        null,
        // 20 ItemOperations
        {
            "ItemOperations", "Fetch", "Store", "Options", "Range", "Total",
            "Properties", "Data", "Status", "Response", "Version", "Schema",
            "Part", "EmptyFolderContents", "DeleteSubFolders", "UserName",
            "Password", "Move", "DstFldId"
        }
    };

    /**
     * Only the static lookup is used; no instances are made.
     */
    private Tags()
    {
    }

    /**
     * Returns the name of a tag as "Page:Name", e.g. "FolderHierarchy:SyncKey"
     * for 0x0712. A tag not in the tables is shown by its page and token in
     * hex, e.g. "0x13:0x05".
     *
     * @param tagId code page in the high byte, token in the low byte
     * @return the tag name
     */
    public static String getTagName(int tagId)
    {
        // Bits above the low 16 are ignored; 0x0712 gives page 7.
        int page = (tagId >> 8) & 0xff;
        // Only the low six bits are kept, so a token carrying the WBXML content bit 0x40 or
        // attribute bit 0x80 maps to the same name: 0x0752 and 0x0712 both give token 0x12.
        int token = tagId & 0x3f;
        // Pages 21 to 255, and the null rows 3, 9, 10, 11 and 19, skip the lookup and go to the
        // hex form.
        if (page < TAGS.length && TAGS[page] != null)
        {
            String[] names = TAGS[page];
            // Tokens 0x00 to 0x04 are WBXML global tokens, which is why each row starts at 0x05;
            // token 0x12 is index 13, "SyncKey" in the FolderHierarchy row.
            int index = token - 5;
            // Tokens below 5, tokens past the row's end and null slots inside a row (AirSyncBase
            // index 4, token 0x09) all fall through to the hex form.
            if (index >= 0 && index < names.length && names[index] != null)
            {
                // PAGE_NAMES[page] is not null here, since every non-null TAGS row has a name at
                // the same position.
                return PAGE_NAMES[page] + ":" + names[index];
            }
        }
        // Page and token are printed after masking, without padding: 0x1345 gives "0x13:0x5" and
        // 0x1109 gives "0x11:0x9".
        return "0x" + Integer.toHexString(page) + ":0x" + Integer.toHexString(token);
    }
}
