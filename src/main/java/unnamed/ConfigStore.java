/*
 * Loads account settings from the "ClientConfig" key-value store under the key "config", or builds
 * a full set of defaults when nothing can be loaded. saveConfig validates the settings and then
 * writes them back. On a successful write it hands a copy to each registered
 * SettingsChangeListener. Callers read and edit the public config field directly and then call
 * saveConfig. Storage failures are logged and never thrown, but invalid settings make saveConfig
 * throw.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class ConfigStore {
    /**
     * Set true only when the constructor had to build defaults. The constructor does not save
     * those defaults.
     */
    public boolean configCreated = false;
    public AccountSettings config;
    /**
     * Created on the first addListener, so notifyListeners must allow for null.
     */
    private Vector listeners;

    /**
     * Every failure while loading is caught and logged, whether a missing store, a failed read or
     * any other Throwable. The only effect is that config stays null and the defaults below are
     * used.
     */
    public ConfigStore() {
        KeyValueStore store = null;
        try {
            store = new KeyValueStore("ClientConfig", true);
            AppLog.logInfo("Got ClientConfig store");
            if (store.getNumRecords() > 0) {
                this.config = (AccountSettings) store.retrieve("config");
                AppLog.logInfo("Got config");
                AppLog.logDebug(new StringBuffer().append("config: ").append(this.config.toString()).toString());
            } else {
                AppLog.logError("Client config record store has no records");
            }
        } catch (IllegalArgumentException e) {
            AppLog.logErrorWithThrowable("RMSClientConfig::load()1", e);
        } catch (Exception e) {
            AppLog.logErrorWithThrowable("RMSClientConfig::load()2", e);
        } catch (Throwable e) {
            AppLog.logErrorWithThrowable("RMSClientConfig::load()3", e);
        } finally {
            // The store is closed on every path, including after a failed read, so the next open
            // in saveConfig starts fresh.
            if (store != null) {
                store.close();
            }
        }
        // No stored config: build the defaults with a freshly generated device id
        if (this.config == null) {
            ConfigStore self = this;
            this.config = new AccountSettings();
            AccountSettings settings = self.config;
            StringBuffer buffer = new StringBuffer();
            Random random = new Random();
            // The device id seed is the current time in milliseconds followed by a random long,
            // both as decimal text. Its MD5 digest fills the 16-byte hash.
            buffer.append(new Long(System.currentTimeMillis()).toString());
            buffer.append(new Long(random.nextLong()).toString());
            MD5Digest digest = new MD5Digest();
            byte[] bytes = buffer.toString().getBytes();
            digest.update(bytes, 0, bytes.length);
            byte[] hash = new byte[16];
            digest.digest(hash);
            // The id is the fixed four-character prefix plus the first 28 characters of
            // StringUtil.toHex of the digest, so it is 32 characters long.
            settings.deviceId = new StringBuffer().append("MlSt").append(StringUtil.toHex(hash).substring(0, 28)).toString();
            AccountSettings defaultSettings = self.config;
            self.config.deviceType = "BlackBerry";
            defaultSettings.emailAddress = "";
            defaultSettings = self.config;
            String empty = "";
            self.config.username = empty;
            defaultSettings.password = empty;
            self.config.maxBodySize = 51200;
            self.config.messageStoreCapacity = 250;
            self.config.serverUrl = "https://";
            self.config.directPushEnabled = false;
            Vector vector = new Vector();
            SyncRecord emailRecord = new SyncRecord("Email", 0, 4);
            SyncRecord contactsRecord = new SyncRecord("Contacts", 1, 0);
            SyncRecord calendarRecord = new SyncRecord("Calendar", 2, 4);
            vector.addElement(emailRecord);
            vector.addElement(contactsRecord);
            vector.addElement(calendarRecord);
            self.config.collections = vector;
            self.config.savingInSent = true;
            self.config.synchronizationInterval = 300;
            self.config.contactStoreCheckChangesInterval = 1800;
            self.config.calendarStoreCheckChangesInterval = 1800;
            self.config.diagnosticServer = "www.mailbridge.example";
            defaultSettings = self.config;
            String diagnosticCase = "";
            self.config.diagnosticCaseNumber = diagnosticCase;
            defaultSettings.diagnosticPassword = diagnosticCase;
            self.config.diagnosticFlags = 0;
            self.config.diagnosticTls = true;
            self.config.diagnosticWifi = false;
            self.config.diagnosticEnableOnStart = false;
            self.config.enableAddressLookup = true;
            self.config.newMessageAlertMethod = 4;
            self.config.audioCount = 1;
            self.config.vibrateCount = 1;
            self.config.showInboxOnNewMessage = false;
            self.config.cellularConnectionParameters = "";
            self.config.wifiPreference = 0;
            self.config.signatureEnabled = true;
            defaultSettings = self.config;
            String defaultSignature = "------------------\r\nSent by MailBridge\r\nhttp://www.mailbridge.example";
            self.config.signature = defaultSignature;
            self.config.ignoreCalendarDeletionsThreshold = 10;
            self.config.includeContactCategories = true;
            SyncSchedule schedule = new SyncSchedule();
            defaultSettings = self.config;
            self.config.syncSchedule = schedule;
            // reset runs only after the schedule is attached, so it acts on the instance the
            // config holds.
            defaultSettings.syncSchedule.reset();
            self.config.confirmDeletions = true;
            self.config.syncEventAttendees = false;
            self.config.calendarListSelected = "";
            self.config.downloadPath = "store/home/user/";
            self.configCreated = true;
        }
    }

    /**
     * Synchronized, so two saves never open and write the store at the same time on one instance.
     */
    public final synchronized void saveConfig() {
        if (!isValid()) {
            AppLog.logDebug(new StringBuffer().append("Config is incomplete: ").append(this.config.toString()).toString());
            // Thrown before the store is opened and outside the try, so it reaches the caller and
            // no listener is notified.
            throw new IllegalArgumentException("Config is incomplete.");
        }
        KeyValueStore store = null;
        try {
            if (false) {
                throw (SerializationException) null;
            }
            if (false) {
                throw (CryptoException) null;
            }
            store = new KeyValueStore("ClientConfig", true);
            // An existing store gets its "config" entry updated or inserted. An empty store gets a
            // first named record.
            if (store.getNumRecords() > 0) {
                store.updateOrInsert("config", this.config);
            } else {
                store.storeNamed(this.config, "config");
            }
            // Listeners hear only about a completed write. Every storage error below is logged and
            // swallowed, so on failure the caller gets neither a notice nor an exception.
            notifyListeners();
        } catch (RecordStoreFullException e) {
            AppLog.logErrorWithThrowable("save", e);
        } catch (IllegalArgumentException e) {
            AppLog.logErrorWithThrowable("save", e);
        } catch (RecordStoreException e) {
            AppLog.logErrorWithThrowable("save", e);
        } catch (SerializationException e) {
            AppLog.logErrorWithThrowable("save", e);
        } catch (CryptoException e) {
            AppLog.logErrorWithThrowable("save", e);
        } finally {
            if (store != null) {
                store.close();
            }
        }
    }

    public final void addListener(SettingsChangeListener listener) {
        if (this.listeners == null) {
            this.listeners = new Vector();
        }
        this.listeners.addElement(listener);
    }

    private void notifyListeners() {
        if (this.listeners == null) {
            return;
        }
        // One copy is made and shared by all listeners, so a listener that edits it changes what
        // later listeners receive. The live config is never handed out.
        AccountSettings copy = this.config.copy();
        Enumeration enumeration = this.listeners.elements();
        while (enumeration.hasMoreElements()) {
            ((SettingsChangeListener) enumeration.nextElement()).settingsChanged(copy);
        }
    }

    /**
     * Requires a non-empty serverUrl that is longer than a bare scheme, plus a non-empty username
     * and password.
     */
    public final boolean isValid() {
        if (this.config.serverUrl == null || this.config.serverUrl.length() <= 0) {
            return false;
        }
        if (this.config.serverUrl.indexOf("http") > -1 && this.config.serverUrl.substring(3).length() <= 4) {
            return false;
        }
        if (this.config.serverUrl.indexOf("https://") > -1 && this.config.serverUrl.length() <= 8) {
            return false;
        }
        if (this.config.username == null || this.config.username.length() <= 0) {
            return false;
        }
        return this.config.password != null && this.config.password.length() > 0;
    }
}
