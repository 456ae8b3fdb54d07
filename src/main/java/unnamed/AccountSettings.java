package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds the account settings for a synchronising account.
 *
 */
public final class AccountSettings implements StreamSerializable {

    /**
     * The connection timeout.
     */
    public int connectionTimeout = 300000;

    /**
     * The base URL of the gateway server.
     */
    public String serverUrl;
    /**
     * The username to use in the email account.  This may be of the form
     * USER@DOMAIN or of the qualified form DOMAIN\USER.
     */
    public String username;
    /**
     * The password for this account.
     */
    public String password;
    /**
     * The collections that this account contains.
     */
    public Vector collections;
    /**
     * The device id.
     */
    public String deviceId;
    /**
     * The device type.
     */
    public String deviceType;
    /**
     * The interval between checks for changes in the contact store.
     */
    public int contactStoreCheckChangesInterval;
    /**
     * The interval between checks for changes in the calendar store.
     */
    public int calendarStoreCheckChangesInterval;
    /**
     * The interval between synchronize attempts.
     */
    public int synchronizationInterval;
    /**
     * The cellular connection parameters.
     */
    public String cellularConnectionParameters;
    /**
     * The WiFi preference.
     */
    public int wifiPreference;
    /**
     * The diagnostic server host.
     */
    public String diagnosticServer;
    /**
     * The diagnostic case number.
     */
    public String diagnosticCaseNumber;
    /**
     * The diagnostic password.
     */
    public String diagnosticPassword;
    /**
     * The diagnostics flags.
     */
    public int diagnosticFlags;
    /**
     * Whether the diagnostic connection uses TLS.
     */
    public boolean diagnosticTls;
    /**
     * Whether the diagnostic connection uses WiFi.
     */
    public boolean diagnosticWifi;
    /**
     * Whether diagnostics are enabled on start.
     */
    public boolean diagnosticEnableOnStart;

    /**
     * Whether address lookup is enabled.
     */
    public boolean enableAddressLookup = true;

    /**
     * A number representing the alert method that the user desires when a new
     * message has arrived.
     */
    public int newMessageAlertMethod = 4;

    /**
     * A Boolean value of whether you want to display time in the mailbox view
     * in 24 hour format.
     */
    public boolean twentyFourHourDisplay = true;

    /**
     * The number of rows per message in the mailbox view, 1 (default) or 3.
     */
    public int messageRowDisplay = 1;
    /**
     * A Boolean value of whether you want to show your inbox when a new
     * message arrives. The default is false.
     */
    public boolean showInboxOnNewMessage = false;
    /**
     * A number representing the number of time the phone should vibrate when
     * a new message arrives. Defaults to one vibrate.
     */
    public int vibrateCount = 1;
    /**
     * A number representing the number of time the phone should play the
     * alert when a new message arrives. Defaults to one.
     */
    public int audioCount = 1;

    /**
     * The threshold for calendar deletions.
     */
    public int ignoreCalendarDeletionsThreshold = 10;
    /**
     * Whether to include contact categories when synchronizing contacts.
     */
    public boolean includeContactCategories = false;
    /**
     * The window size to use when fetching items from a collection.
     */
    public int windowSize = 50;
    /**
     * The sync schedule to use in the application.
     */
    public SyncSchedule syncSchedule = null;
    /**
     * Whether deletions are confirmed. Defaults to true, which is also the value readFrom falls
     * back to when the stream does not hold it.
     */
    public boolean confirmDeletions = true;
    /**
     * The server estimate limit.
     */
    public int serverEstimateLimit = 1000;

    /**
     * The email address.  Defaults to the qualified username.
     */
    public String emailAddress;

    /**
     * Whether the signature is enabled for this user.
     */
    public boolean signatureEnabled;
    /**
     * The user's signature.
     */
    public String signature;
    /**
     * A flag indicating whether HTML is enabled.
     */
    public boolean htmlEnabled;
    /**
     * The truncation size of plain text email bodies.
     */
    public int plainTextEmailTruncationSize = 7;
    /**
     * The truncation size of HTML email bodies.
     */
    public int htmlEmailTruncationSize = 6;

    /**
     * Whether to synchronize event attendees.
     */
    public boolean syncEventAttendees = false;
    /**
     * The selected calendar list.
     */
    public String calendarListSelected = null;
    /**
     * The download path.
     */
    public String downloadPath = null;
    /**
     * The path to the alert tone to be used when a new message arrives.
     */
    public String alertTonePath = "";
    /**
     * The volume used when playing the alert tone.
     */
    public int alertVolume = 3;
    /**
     * A flag indicating whether the user is using a custom alert tone or not.
     */
    public boolean useCustomAlertTone = false;
    /**
     * Whether serious errors are advised to the user.
     */
    public boolean adviseOfSeriousErrors = true;
    /**
     * The device active delay frequency.
     */
    public int deviceActiveDelayFrequency = 25;
    /**
     * The device active delay duration in milliseconds.
     */
    public int deviceActiveDelayDurationInMillis = -1;
    /**
     * The device busy timeout in milliseconds.
     */
    public long deviceBusyTimeoutMillis = 120000;
    /**
     * Whether to warn the user of pushed changes.
     */
    public boolean warnUserOfPushedChanges = false;
    /**
     * Whether to synchronize in the background when the device is busy.
     */
    public boolean syncInBackgroundWhenDeviceBusy = true;
    /**
     * The size setting of the record store; -1 by default.
     */
    public int recordStoreSize = -1;
    /**
     * Whether autodiscovery is in use.
     */
    public boolean autoDiscoveryInUse = true;
    /**
     * Whether the collection should be reset if an invalid sync key occurs.
     */
    public boolean resetCollectionOnInvalidSyncKey = false;
    /**
     * Extra options.
     */
    public String extra = "";
    /**
     * The maximum size of the body of emails on this account.
     */
    public int maxBodySize;
    /**
     * The capacity of the message store.
     */
    public int messageStoreCapacity;
    /**
     * Whether direct push is enabled.
     */
    public boolean directPushEnabled;
    /**
     * Whether sent messages are saved in the sent items folder.
     */
    public boolean savingInSent;

    /**
     * Returns the username in the form USER@DOMAIN.  A username that contains
     * an @ sign, or no backslash, is returned as it is.
     * @return A qualified username.
     */
    public final String getQualifiedUsername() {
        // A name with an @, or with no backslash at all, is already in its final form, so only
        // DOMAIN\USER is rebuilt. For example "CORP\jsmith" gives "jsmith@CORP", while
        // "jsmith@corp" and "jsmith" come back unchanged.
        if ((this.username != null) &&
                ((this.username.indexOf('@') != -1) ||
                (this.username.indexOf('\\') == -1))) {
            return this.username;
        }
        return this.getUser() + '@' + this.getDomain();
    }

    /**
     * Parses the username for the given user.
     * @return The username portion.
     */
    public final String getUser() {
        // An empty username yields an empty user rather than a parse.
        if (StringUtil.isEmpty(this.username)) {
            return "";
        }
        // A backslash takes priority over an @. "CORP\j@x" gives "j@x", and "jsmith@corp" gives
        // "jsmith".
        if (this.username.indexOf('\\') == -1) {
            int idx = this.username.indexOf('@');
            return this.username.substring(0, idx);
        } else {
            int idx = this.username.indexOf('\\');
            return this.username.substring(idx + 1);
        }
    }

    /**
     * Parses the username for the given domain.
     * @return The domain portion.
     */
    public final String getDomain() {
        // An empty username yields an empty domain rather than a parse.
        if (StringUtil.isEmpty(this.username)) {
            return "";
        }
        // This mirrors getUser. "jsmith@corp" gives "corp", and "CORP\jsmith" gives "CORP".
        if (this.username.indexOf('\\') == -1) {
            int idx = this.username.indexOf('@');
            return this.username.substring(idx + 1);
        } else {
            int idx = this.username.indexOf('\\');
            return this.username.substring(0, idx);
        }
    }

    /**
     * Gets the sync record with the given id.
     * @param id The sync record id.
     * @return The sync record, or null if not found.
     */
    public final SyncRecord findCollectionByType(int id) {
        // A null collection list gives the same null as a list with no matching id.
        if (this.collections == null) {
            return null;
        }
        SyncRecord result = null;
        Enumeration thisEnum = this.collections.elements();
        // The scan is linear and stops at the first record with an equal id, so if ids repeat, the
        // later records are never returned.
        while (thisEnum.hasMoreElements()) {
            SyncRecord record = (SyncRecord) thisEnum.nextElement();
            int thisId = record.getId();
            if (thisId == id) {
                result = record;
                break;
            }
        }
        return result;
    }

    /**
     * The folders synced by the collection with the given id; empty if there
     * is no such collection.
     */
    public final Vector getList(int id) {
        SyncRecord record = findCollectionByType(id);
        if (record == null) {
            return new Vector();
        }
        return record.getListeners();
    }

    /**
     * Copies the AccountSettings object.
     * @return The copied AccountSettings object.
     */
    public final AccountSettings copy() {
        // Collections and the sync schedule are deep-copied, so edits to the copy's records or
        // schedule leave this object untouched. Strings are immutable and are shared.
        AccountSettings as2 = new AccountSettings();
        as2.serverUrl = this.serverUrl;
        as2.username = this.username;
        as2.emailAddress = this.emailAddress;
        as2.password = this.password;
        as2.maxBodySize = this.maxBodySize;
        as2.messageStoreCapacity = this.messageStoreCapacity;

        Vector as2Collections = new Vector();
        // collections must be non-null here, or this throws NullPointerException.
        Enumeration e = this.collections.elements();
        while (e.hasMoreElements()) {
            SyncRecord record = (SyncRecord) e.nextElement();
            SyncRecord copy = record.copy();
            as2Collections.addElement(copy);
        }
        as2.collections = as2Collections;


        as2.deviceId = this.deviceId;
        as2.deviceType = this.deviceType;
        as2.directPushEnabled = this.directPushEnabled;
        as2.savingInSent = this.savingInSent;
        as2.contactStoreCheckChangesInterval =
                this.contactStoreCheckChangesInterval;
        as2.calendarStoreCheckChangesInterval =
                this.calendarStoreCheckChangesInterval;
        as2.synchronizationInterval = this.synchronizationInterval;
        as2.cellularConnectionParameters = this.cellularConnectionParameters;
        as2.wifiPreference = this.wifiPreference;
        as2.diagnosticServer = this.diagnosticServer;
        as2.diagnosticCaseNumber = this.diagnosticCaseNumber;
        as2.diagnosticPassword = this.diagnosticPassword;
        as2.diagnosticFlags = this.diagnosticFlags;
        as2.diagnosticTls = this.diagnosticTls;
        as2.diagnosticWifi = this.diagnosticWifi;
        as2.diagnosticEnableOnStart = this.diagnosticEnableOnStart;
        as2.enableAddressLookup = this.enableAddressLookup;
        as2.newMessageAlertMethod = this.newMessageAlertMethod;
        as2.twentyFourHourDisplay = this.twentyFourHourDisplay;
        as2.messageRowDisplay = this.messageRowDisplay;
        as2.showInboxOnNewMessage = this.showInboxOnNewMessage;
        as2.vibrateCount = this.vibrateCount;
        as2.audioCount = this.audioCount;
        as2.signatureEnabled = this.signatureEnabled;
        as2.signature = this.signature;
        as2.htmlEnabled = this.htmlEnabled;
        as2.ignoreCalendarDeletionsThreshold =
                this.ignoreCalendarDeletionsThreshold;
        as2.windowSize = this.windowSize;
        // readFrom always leaves syncSchedule non-null, but an object filled in by hand must set
        // it before copying.
        as2.syncSchedule = this.syncSchedule.copy();
        as2.confirmDeletions = this.confirmDeletions;
        as2.serverEstimateLimit = this.serverEstimateLimit;
        as2.includeContactCategories = this.includeContactCategories;
        as2.syncEventAttendees = this.syncEventAttendees;
        as2.calendarListSelected = this.calendarListSelected;
        as2.downloadPath = this.downloadPath;
        as2.alertTonePath = this.alertTonePath;
        as2.alertVolume = this.alertVolume;
        as2.useCustomAlertTone = this.useCustomAlertTone;
        as2.adviseOfSeriousErrors = this.adviseOfSeriousErrors;
        as2.deviceActiveDelayDurationInMillis = this.deviceActiveDelayDurationInMillis;
        as2.deviceActiveDelayFrequency = this.deviceActiveDelayFrequency;
        as2.deviceBusyTimeoutMillis = this.deviceBusyTimeoutMillis;
        as2.warnUserOfPushedChanges = this.warnUserOfPushedChanges;
        as2.syncInBackgroundWhenDeviceBusy = this.syncInBackgroundWhenDeviceBusy;
        as2.plainTextEmailTruncationSize = this.plainTextEmailTruncationSize;
        as2.htmlEmailTruncationSize = this.htmlEmailTruncationSize;
        as2.recordStoreSize = this.recordStoreSize;
        as2.autoDiscoveryInUse = this.autoDiscoveryInUse;
        as2.resetCollectionOnInvalidSyncKey = this.resetCollectionOnInvalidSyncKey;
        as2.extra = this.extra;
        return as2;
    }

    /**
     * Lists only collection names, each followed by a comma, rather than the whole records.
     */
    public final String toString() {
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("serverUrl: ").append(this.serverUrl);
        sbuf.append(", username :").append(this.username);
        sbuf.append(", emailAddress: ").append(this.emailAddress);
        sbuf.append(", maxBodySize: ").append(this.maxBodySize);
        sbuf.append(", messageStoreCapacity: ").
                append(this.messageStoreCapacity);


        sbuf.append(", collections: ");
        Enumeration e = this.collections.elements();
        while (e.hasMoreElements()) {
            SyncRecord record = (SyncRecord) e.nextElement();
            sbuf.append(record.getName()).append(",");
        }

        sbuf.append(", deviceId: ").append(this.deviceId);
        sbuf.append(", deviceType: ").append(this.deviceType);
        sbuf.append(", isDirectPushEnabled: ").append(this.directPushEnabled);
        sbuf.append(", isSavingInSent: ").append(this.savingInSent);
        sbuf.append(", contactStoreCheckChangesInterval: ").
                append(this.contactStoreCheckChangesInterval);
        sbuf.append(", calendarStoreCheckChangesInterval: ").
                append(this.calendarStoreCheckChangesInterval);
        sbuf.append(", synchronizationInterval: ").
                append(this.synchronizationInterval);
        sbuf.append(", cellularConnectionParameters: ").
                append(this.cellularConnectionParameters);
        sbuf.append(", wifiPreference: ").append(this.wifiPreference);
        sbuf.append(", diagnosticServer: ").append(this.diagnosticServer);
        sbuf.append(", diagnosticCaseNumber: ").
                append(this.diagnosticCaseNumber);
        sbuf.append(", diagnosticPassword: ").append(this.diagnosticPassword);
        sbuf.append(", diagnosticFlags: ").append(this.diagnosticFlags);
        sbuf.append(", diagnosticTls: ").append(this.diagnosticTls);
        sbuf.append(", diagnosticWifi: ").append(this.diagnosticWifi);
        sbuf.append(", diagnosticEnableOnStart: ").
                append(this.diagnosticEnableOnStart);
        sbuf.append(", enableAddressLookup: ").append(this.enableAddressLookup);
        sbuf.append(", newMessageAlertMethod: ").
                append(this.newMessageAlertMethod);
        sbuf.append(", twentyFourHourDisplay: ").
                append(this.twentyFourHourDisplay);
        sbuf.append(", messageRowDisplay: ").
                append(this.messageRowDisplay);
        sbuf.append(", showInboxOnNewMessage: ").
                append(this.showInboxOnNewMessage);
        sbuf.append(", vibrateCount: ").append(this.vibrateCount);
        sbuf.append(", audioCount: ").append(this.audioCount);
        sbuf.append(", signatureEnabled: ").append(this.signatureEnabled);
        sbuf.append(", htmlEnabled: ").append(this.htmlEnabled);
        sbuf.append(", ignoreCalendarDeletionsThreshold: ").
                append(this.ignoreCalendarDeletionsThreshold);
        sbuf.append(", windowSize: ").append(this.windowSize);
        sbuf.append(", syncSchedule: ");
        if (this.syncSchedule != null) {
            sbuf.append(this.syncSchedule.toString());
        } else {
            sbuf.append("null");
        }
        sbuf.append(", confirmDeletions: ").append(this.confirmDeletions);
        sbuf.append(", serverEstimateLimit: ").
                append(this.serverEstimateLimit);
        sbuf.append(", includeContactCategories: ").
                append(this.includeContactCategories);
        sbuf.append(", syncEventAttendees: ").
                append(this.syncEventAttendees);
        sbuf.append(", calendarListSelected: ").
                append(this.calendarListSelected);
        sbuf.append(", downloadPath: ").
                append(this.downloadPath);
        sbuf.append(", alertTonePath: ").
                append(this.alertTonePath);
        sbuf.append(", alertVolume: ").
                append(this.alertVolume);
        sbuf.append(", useCustomAlertTone: ").
                append(this.useCustomAlertTone);
        sbuf.append(", adviseOfSeriousErrors: ").
                append(this.adviseOfSeriousErrors);
        sbuf.append(", deviceActiveDelayDurationInMillis: ").
                append(this.deviceActiveDelayDurationInMillis);
        sbuf.append(", deviceActiveDelayFrequency: ").
                append(this.deviceActiveDelayFrequency);
        sbuf.append(", deviceBusyTimeoutMillis: ").
                append(this.deviceBusyTimeoutMillis);
        sbuf.append(", warnUserOfPushedChanges: ").
                append(this.warnUserOfPushedChanges);
        sbuf.append(", syncInBackgroundWhenDeviceBusy: ").
                append(this.syncInBackgroundWhenDeviceBusy);
        sbuf.append(", plainTextEmailTruncationSize: ").
                append(this.plainTextEmailTruncationSize);
        sbuf.append(", htmlEmailTruncationSize: ").
                append(this.htmlEmailTruncationSize);
        // The raw value is not shown. Only 0 prints as "50kB", so the default of -1 prints as
        // "500kB".
        sbuf.append(", RecordStoreSize: ").
                append((this.recordStoreSize == 0) ? "50kB" : "500kB");
        sbuf.append(", autoDiscoveryInUse: ").
                append(this.autoDiscoveryInUse);
        sbuf.append(", resetCollectionOnInvalidSyncKey: ").
                append(this.resetCollectionOnInvalidSyncKey);
        return sbuf.toString();
    }

    /**
     * These are static, so every instance shares them, and neither copy nor writeTo carries them.
     */
    public static String[] calendarNames;
    public static boolean logEnabled = false;

    /**
     * Reads must stay in the same order as writeTo. Each call's version bounds decide whether the
     * field is taken from the stream or set to the given default. An older stream therefore still
     * yields a complete object while skipping fields it never held.
     */
    public final void readFrom(DataInputStream dis, int version)
            throws IOException {
        VersionedReader vr = new VersionedReader(dis, version);
        this.serverUrl = vr.readString("https://", 1, Integer.MAX_VALUE);
        this.username = vr.readString("", 1, Integer.MAX_VALUE);
        this.password = vr.readString("", 1, Integer.MAX_VALUE);
        this.maxBodySize = vr.readInt(2048, 1, Integer.MAX_VALUE);
        this.messageStoreCapacity = vr.readInt(250, 1, Integer.MAX_VALUE);
        this.collections = vr.readVector(new Vector(), Integer.MAX_VALUE);

        this.deviceId = vr.readString("MlStUnknown", 1, Integer.MAX_VALUE);
        this.deviceType = vr.readString("BlackBerry", 1, Integer.MAX_VALUE);
        this.directPushEnabled = vr.readBoolean(false, 1, Integer.MAX_VALUE);
        this.savingInSent = vr.readBoolean(true, 1, Integer.MAX_VALUE);
        this.contactStoreCheckChangesInterval = vr.readInt(1800, 1,
                Integer.MAX_VALUE);
        this.calendarStoreCheckChangesInterval =
                vr.readInt(1800, 1, Integer.MAX_VALUE);
        this.synchronizationInterval =
                vr.readInt(300, 1, Integer.MAX_VALUE);
        // Older streams kept WiFi use as a boolean. It maps to preference 2 or 0 here, and from
        // version 302 the int read below overrides it, using this value as its default.
        this.wifiPreference =
                (vr.readBoolean(false, 2, 302)) ?
                2 :
                0;
        this.diagnosticServer =
                vr.readString("www.mailbridge.example", 2, Integer.MAX_VALUE);
        this.diagnosticCaseNumber = vr.readString("", 2, Integer.MAX_VALUE);
        if (this.diagnosticCaseNumber.length() > 10) {
            this.diagnosticCaseNumber = this.diagnosticCaseNumber.substring(0, 10);
        }
        this.diagnosticPassword = vr.readString("", 2, Integer.MAX_VALUE);
        this.diagnosticFlags = vr.readInt(0, 2, Integer.MAX_VALUE);

        this.diagnosticTls = vr.readBoolean(false, 2, Integer.MAX_VALUE);
        this.diagnosticWifi = vr.readBoolean(false, 2, Integer.MAX_VALUE);
        this.diagnosticEnableOnStart = vr.readBoolean(false, 2,
                Integer.MAX_VALUE);
        // From here on, the lower bounds rise with the version, so an old stream ends early and
        // every later field takes its default.
        this.enableAddressLookup = vr.readBoolean(true, 4, Integer.MAX_VALUE);
        this.newMessageAlertMethod = vr.readInt(4, 7, Integer.MAX_VALUE);
        this.twentyFourHourDisplay = vr.readBoolean(true, 9, Integer.MAX_VALUE);

        // Before version 309 the row count was a boolean meaning 3 rows or 1. From 309 it is
        // stored as an int, and the boolean result becomes that read's default.
        this.messageRowDisplay = vr.readBoolean(false, 302, 309) ? 3 : 1 ;
        this.messageRowDisplay = vr.readInt(this.messageRowDisplay, 309, Integer.MAX_VALUE);

        this.showInboxOnNewMessage = vr.readBoolean(false, 9, Integer.MAX_VALUE);
        this.vibrateCount = vr.readInt(1, 9, Integer.MAX_VALUE);
        this.audioCount = vr.readInt(1, 9, Integer.MAX_VALUE);
        // Older streams held the domain separately. It is read here even when unused, so the
        // stream stays aligned.
        String domain = vr.readString("", 1, 104);
        // The legacy domain is folded into the username as DOMAIN\USER, but only when the name has
        // no @. For example, domain "CORP" and user "jsmith" become "CORP\jsmith".
        if (version < 104) {
            if (this.username.indexOf('@') == -1) {
                if (!StringUtil.isEmpty(domain)) {
                    this.username = domain + '\\' + this.username;
                }
            }
        }
        // This legacy flag is read only to advance past it, and the value is dropped.
        vr.readBoolean(false, 102, 104);
        this.cellularConnectionParameters =
                vr.readString("", 105, Integer.MAX_VALUE);
        // Older names could use a slash as the separator. It becomes a backslash, so "CORP/jsmith"
        // becomes "CORP\jsmith". This must run before the email default below, which parses the
        // username.
        if (version < 109) {
            if (this.username.indexOf('/') > -1) {
                this.username = this.username.replace('/', '\\');
            }
        }
        // For streams without a stored address, the default is the qualified username derived from
        // the fixed-up name above.
        this.emailAddress =
                vr.readString(this.getQualifiedUsername(), 109, Integer.MAX_VALUE);
        this.signatureEnabled = vr.readBoolean(true, 110, Integer.MAX_VALUE);
        this.ignoreCalendarDeletionsThreshold =
                vr.readInt(10, 110, Integer.MAX_VALUE);
        this.signature = vr.readString(
                "------------------\r\nSent by MailBridge\r\n" +
                "http://www.mailbridge.example", 117, Integer.MAX_VALUE);
        this.windowSize = vr.readInt(50, 200, Integer.MAX_VALUE);
        // The schedule is read with no lower version bound. A null is replaced with a freshly
        // reset schedule, so copy() and writeTo always have one.
        this.syncSchedule = (SyncSchedule) vr.readObject(Integer.MAX_VALUE);
        if (this.syncSchedule == null) {
            this.syncSchedule = new SyncSchedule();
            this.syncSchedule.reset();
        }
        this.confirmDeletions = vr.readBoolean(true, 202, Integer.MAX_VALUE);
        // The value derived from the legacy boolean serves as the default, so an upgraded stream
        // keeps the user's earlier choice.
        this.wifiPreference = vr.readInt(this.wifiPreference, 302, Integer.MAX_VALUE);
        this.serverEstimateLimit = vr.readInt(this.serverEstimateLimit,
                400,Integer.MAX_VALUE);
        this.includeContactCategories =
                vr.readBoolean(false, 408, Integer.MAX_VALUE);
        // Streams in versions 319 to 399 and 402 to 410 get true as the default here, and all
        // others get false. From 411 the stored value replaces the default.
        if ((version >= 319 && version < 400) ||
                (version >= 402 && version < 411)) {
            this.syncEventAttendees = true;
        } else {
            this.syncEventAttendees = false;
        }
        this.syncEventAttendees =
                vr.readBoolean(this.syncEventAttendees, 411, Integer.MAX_VALUE);
        // The layout of these two strings depends on the version. Versions 418 to 499 store only
        // the calendar list, and 500 to 502 store only the download path. Anything else reads
        // both, calendar list first, and those too old for either get "" and "store/home/user/".
        if (version >= 418 && version < 500) {
            this.calendarListSelected = vr.readString("", 418, Integer.MAX_VALUE);
            this.downloadPath = "store/home/user/";
        } else if (version >= 500 && version < 503) {
            this.calendarListSelected = "";
            this.downloadPath =
                    vr.readString("store/home/user/", 500, Integer.MAX_VALUE);
        } else  {
            this.calendarListSelected= vr.readString("", 503, Integer.MAX_VALUE);
            this.downloadPath =
                    vr.readString("store/home/user/", 500, Integer.MAX_VALUE);
        }

        this.htmlEnabled = vr.readBoolean(false, 504 , Integer.MAX_VALUE);
        this.alertTonePath = vr.readString("", 513, Integer.MAX_VALUE);
        // Defaults here come from the field initialisers, so changing an initialiser also changes
        // what older streams load.
        this.alertVolume = vr.readInt(this.alertVolume, 513, Integer.MAX_VALUE);
        this.useCustomAlertTone =
                vr.readBoolean(this.useCustomAlertTone, 513, Integer.MAX_VALUE);
        this.adviseOfSeriousErrors =
                vr.readBoolean(true, 528, Integer.MAX_VALUE);
        this.deviceActiveDelayDurationInMillis =
                vr.readInt(this.deviceActiveDelayDurationInMillis, 607,
                Integer.MAX_VALUE);
        this.deviceActiveDelayFrequency =
                vr.readInt(this.deviceActiveDelayFrequency, 607, Integer.MAX_VALUE);
        this.deviceBusyTimeoutMillis =
                vr.readLong(this.deviceBusyTimeoutMillis, 607, Integer.MAX_VALUE);
        // This flag, stored only from version 607 up to 610, is skipped to keep alignment.
        vr.readBoolean(true, 607, 610);
        this.warnUserOfPushedChanges =
                vr.readBoolean(
                this.warnUserOfPushedChanges, 610, Integer.MAX_VALUE);
        this.syncInBackgroundWhenDeviceBusy =
                vr.readBoolean(this.syncInBackgroundWhenDeviceBusy, 610,
                Integer.MAX_VALUE);
        this.plainTextEmailTruncationSize =
                vr.readInt(this.plainTextEmailTruncationSize, 704, Integer.MAX_VALUE);
        this.htmlEmailTruncationSize =
                vr.readInt(this.htmlEmailTruncationSize, 704, Integer.MAX_VALUE);
        this.recordStoreSize =
                vr.readInt(this.recordStoreSize, 704, Integer.MAX_VALUE);
        this.autoDiscoveryInUse =
                vr.readBoolean(this.autoDiscoveryInUse, 704, Integer.MAX_VALUE);
        this.resetCollectionOnInvalidSyncKey =
                vr.readBoolean(this.resetCollectionOnInvalidSyncKey, 714, Integer.MAX_VALUE);
    }

    /**
     * This always writes the newest layout in readFrom's order. The legacy domain, the skipped
     * flags and the boolean forms of WiFi and row count are not written, so adding a field means
     * appending it here and to readFrom with a new lower version.
     */
    public final void writeTo(DataOutputStream dos)
            throws IOException, SerializationException {
        writeString(this.serverUrl, dos);
        writeString(this.username, dos);
        writeString(this.password, dos);
        dos.writeInt(this.maxBodySize);
        dos.writeInt(this.messageStoreCapacity);
        RecordSerializer.writeVector(this.collections, dos);
        writeString(this.deviceId, dos);
        writeString(this.deviceType, dos);
        dos.writeBoolean(this.directPushEnabled);
        dos.writeBoolean(this.savingInSent);
        dos.writeInt(this.contactStoreCheckChangesInterval);
        dos.writeInt(this.calendarStoreCheckChangesInterval);
        dos.writeInt(this.synchronizationInterval);
        writeString(this.diagnosticServer, dos);
        writeString(this.diagnosticCaseNumber, dos);
        writeString(this.diagnosticPassword, dos);
        dos.writeInt(this.diagnosticFlags);
        dos.writeBoolean(this.diagnosticTls);
        dos.writeBoolean(this.diagnosticWifi);
        dos.writeBoolean(this.diagnosticEnableOnStart);
        dos.writeBoolean(this.enableAddressLookup);
        dos.writeInt(this.newMessageAlertMethod);
        dos.writeBoolean(this.twentyFourHourDisplay);
        // This is written as an int, which matches the read from version 309.
        dos.writeInt(this.messageRowDisplay);
        dos.writeBoolean(this.showInboxOnNewMessage);
        dos.writeInt(this.vibrateCount);
        dos.writeInt(this.audioCount);
        writeString(this.cellularConnectionParameters, dos);
        writeString(this.emailAddress, dos);
        dos.writeBoolean(this.signatureEnabled);
        dos.writeInt(this.ignoreCalendarDeletionsThreshold);
        writeString(this.signature, dos);
        dos.writeInt(this.windowSize);
        RecordSerializer.writeObject(this.syncSchedule, dos);
        dos.writeBoolean(this.confirmDeletions);
        // WiFi preference goes out as an int at this position, not where the legacy boolean used
        // to sit.
        dos.writeInt(this.wifiPreference);
        dos.writeInt(this.serverEstimateLimit);
        dos.writeBoolean(this.includeContactCategories);
        dos.writeBoolean(this.syncEventAttendees);
        writeString(this.calendarListSelected, dos);
        writeString(this.downloadPath, dos);
        dos.writeBoolean(this.htmlEnabled);
        writeString(this.alertTonePath, dos);
        dos.writeInt(this.alertVolume);
        dos.writeBoolean(this.useCustomAlertTone);
        dos.writeBoolean(this.adviseOfSeriousErrors);
        dos.writeInt(this.deviceActiveDelayDurationInMillis);
        dos.writeInt(this.deviceActiveDelayFrequency);
        dos.writeLong(this.deviceBusyTimeoutMillis);
        dos.writeBoolean(this.warnUserOfPushedChanges);
        dos.writeBoolean(this.syncInBackgroundWhenDeviceBusy);
        dos.writeInt(this.plainTextEmailTruncationSize);
        dos.writeInt(this.htmlEmailTruncationSize);
        dos.writeInt(this.recordStoreSize);
        dos.writeBoolean(this.autoDiscoveryInUse);
        dos.writeBoolean(this.resetCollectionOnInvalidSyncKey);
    }

    /**
     * Writes a string to the given output stream, writing an empty string
     * in place of null.
     * @param _value The value to write.
     * @param _dos The DataOutputStream to write to.
     */
    private static void writeString(String _value, DataOutputStream _dos)
            throws IOException {
        // A null is stored as "", so after a round trip these fields read back as empty rather
        // than null. writeUTF throws if the encoded string exceeds 65535 bytes.
        if (_value == null) {
            _dos.writeUTF("");
        } else {
            _dos.writeUTF(_value);
        }
    }

}
