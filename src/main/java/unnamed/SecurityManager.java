package unnamed;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class SecurityManager {
	private static SecurityManager instance;
    private SecurityConfig config = null;

    // creates instance
    static {
        instance = new SecurityManager();
        KeyValueStore rs = null;

        // try to load saved data
        try {
            rs = new KeyValueStore("SecurityConfig", true);
            if (rs.getNumRecords() > 0) {
                instance.config = (SecurityConfig) rs.get("config");
            }
        } catch (IllegalArgumentException iae) {
            // no records available
        } catch (CryptoException ce) {
            AppLog.logError("SecurityManager::loadConfig decryption error: " + ce.getMessage());
        } catch (Exception e) {
            AppLog.logErrorWithThrowable("SecurityConfig::loadConfig", e);
        } finally {
            if (rs != null) {
                rs.close();
            }
        }

        // set default values if they weren't loaded from the rms
        if (instance.config == null) {
            instance.config = new SecurityConfig();
        }

        // apply the stored cipher setting
        CipherUtil.setEnabled(instance.config.flagged);
    } // end instance

    private SecurityManager() {
    } // end constructor

    public static SecurityManager getInstance() {
        return instance;
    } // end getInstance


    private void saveConfig() {
        // save the password data.
        KeyValueStore rs = null;
        try {
            // now write out.
            rs = new KeyValueStore("SecurityConfig", true);
            if (rs.getNumRecords() > 0) {
                rs.put("config", config);
            } else {
                rs.add(config, "config");
            }
        } catch (RecordStoreFullException e) {
            AppLog.logErrorWithThrowable("SecurityManager::saveConfig", e);
            return;
        } catch (IllegalArgumentException ire) {
            AppLog.logErrorWithThrowable("SecurityManager::saveConfig", ire);
            return;
        } catch (RecordStoreException e) {
            AppLog.logErrorWithThrowable("SecurityManager::saveConfig", e);
            return;
        } catch (RecordSerializationException se) {
            AppLog.logErrorWithThrowable("SecurityManager::saveConfig", se);
            return;
        } catch (CryptoException ce) {
            AppLog.logErrorWithThrowable("SecurityManager::saveConfig encryption error:", ce);
            return;
        } finally {
	        // if valid, close the table
	        if (rs != null) {
            	rs.close();
        	}
        }
    } // end saveConfig

    public final synchronized void checkDeviceIdle() throws MultiCodeException {
        // returns if no inactivity timeout is set
        if (config.sessionStart == 0) {
            return;
        }

        if (config.sessionStart < getIdleTime()) {
            throw new MultiCodeException("Device idle too long", 4);
        }
    } // checkDeviceIdle

    public final synchronized long getIdleTime() {
        return DeviceInfo.getIdleTime();
    }

    public final synchronized void resetIdleTimer() {
        DeviceInfo.markActivity();
    } // end resetIdleTimer

    public final LongAdjuster createIdleTask(long trigger, long expire) {
        return new TimeoutLimit(this, trigger, expire);
    } // end createIdleTask

    // applies the server policy and saves it.
    // throws mce stating device not compliant
    public final synchronized void updatePolicy(ItemBatch lc) throws MultiCodeException {
        if (lc == null) {
            throw new NullPointerException("policy argument null in SecurityManager::updatePolicy");
        }

        // iterate over each element
        Vector errorCodes = new Vector();
        for (Enumeration e = lc.items.elements(); e.hasMoreElements();) {
            OrderedItem rec = (OrderedItem) e.nextElement();
            switch (rec.order) {
                case 1:
                    boolean deviceLock = ((FlaggedItem) rec).selected;
                    if (deviceLock) {
                        // enable it
                        config.enabled = true;
                    } else {
                        // disable
                        config.enabled = false;
                    }

                    // lock required but not enabled: not compliant
                    if (config.enabled && !config.locked) {
                        errorCodes.addElement(new Integer(0));
                    }
                    break;
                case 2:
                    boolean isPasswordComplex = ((FlaggedItem) rec).selected;

                    if (isPasswordComplex) {
                        config.autoSync = true;
                    } else {
                        config.autoSync = false;
                    }

                    // error if complex passwords are required and the current one isn't alphanumeric
                    if (config.autoSync && !config.notifyOnChange) {
                        errorCodes.addElement(new Integer(9));
                    }

                    break;
                case 3:
                    IndexedEntry pl = (IndexedEntry) rec;
                    if (pl.index >= 1) {
                        // set the password length
                        config.version = pl.index;
                    } else {
                        // at least 1
                        config.version = 1;
                    }
                    break;
                case 4:
                    IndexedEntry it = (IndexedEntry) rec;
                    if (it.index > 0 && it.index < 9999) {
                        config.sessionEnd = (long) it.index * 1000;
                    } else {
                        // no limit
                        config.sessionEnd = 0;
                    }

                    // if 0, then no idle timeout limit
                    if (config.sessionEnd != 0) {
                        if (config.sessionStart == 0) {
                            // no timeout set yet; use the max allowed time
                            config.sessionStart = config.sessionEnd;
                        } else {
                            // reduce the timeout if the limit is smaller
                            config.sessionStart = Math.min(config.sessionStart, config.sessionEnd);
                        }
                    }
                    break;
                case 5:
                    IndexedEntry lo = (IndexedEntry) rec;
                    if (lo.index > 0) {
                        config.counter = lo.index;
                    } else {
                        // 0 means unlimited retries
                        config.counter = 0;
                    }

                    // check failed attempts against the max
                    if (config.counter != 0 && config.flags >= config.counter) {
                        errorCodes.addElement(new Integer(1));
                    }
                    break;
                case 6: {
                    IndexedEntry pr = (IndexedEntry) rec;
                    if (pr.index > 0) {
                        // in days
                        config.lastUpdate = (long) pr.index * 24 * 60 * 60 * 1000;

                        // check the password age if the lock is enabled
                        if (config.locked) {
                            Date current = new Date();
                            long elapsed = current.getTime() - config.timestamp;

                            if (config.lastUpdate < elapsed) {
                                errorCodes.addElement(new Integer(5));
                            }
                        }
                    } else {
                        config.lastUpdate = 0;
                    }
                }
                break;
                case 7: {
                    IndexedEntry cc = (IndexedEntry) rec;
                    if (cc.index >= 1) {
                        config.retryCount = cc.index;
                    } else {
                        config.retryCount = 0;
                    }

                    // trim the password history to the allowed size
                    int size = 1;
                    if (config.retryCount != 0) {
                        size = config.retryCount;
                    }
                    while (config.entries.size() > size) {
                        config.entries.removeElementAt(0);
                    }
                }
                break;
                case 8: {
                    FlaggedItem cf = (FlaggedItem) rec;
                    config.flagged = cf.selected;
                    if (config.flagged != CipherUtil.isEnabled()) {
                        // not in compliance
                        if (CipherUtil.isEnabled()) {
                            errorCodes.addElement(new Integer(11));
                        } else {
                            errorCodes.addElement(new Integer(10));
                        }
                    }
                    break;
                }
            } // end switch
        }  // end for

        // this method now saves it out.
        saveConfig();

        // throw so the caller knows the device is not in compliance
        if (LicenseManager.isFeature1Allowed() && errorCodes.size() > 0) {
            int[] errorArray = new int[errorCodes.size()];
            int i = 0;
            Enumeration e = errorCodes.elements();
            while (e.hasMoreElements()) {
                errorArray[i++] = ((Integer) e.nextElement()).intValue();
            }
            throw new MultiCodeException("Device not in compliance with server policy in updatePolicy", errorArray);
        }
    } // end updatePolicy


    // useful functions
    private byte[] hashPassword(String password) {
        // for every password, prepend the salt, and hash with md5
        String working = config.salt + password;
        MD5Digest md5 = new MD5Digest();
        byte[] b = working.getBytes();
        md5.update(b, 0, b.length);
        byte[] downloadPassword = new byte[16];
        md5.digest(downloadPassword);

        // passwords are not stored in the rms; only the hash
        return downloadPassword;
    } // end hashPassword


    // methods below used for settings screen
    // to filter password requirements
    public final boolean isPasswordRequired() {
        return config.enabled;
    } // end isPasswordRequired

    public final boolean isInactivityLockEnabled() {
        return config.locked;
    } // end isInactivityLockEnabled

    public final int getInactivityTimeout() {
        return (int) (config.sessionStart / (60 * 1000));
    } // end getInactivityTimeout

    public final int getMaxInactivityTimeout() {
        // 0 returned if no policy
        return (int) (config.sessionEnd / (60 * 1000));
    } // end getMaxInactivityTimeout

    public final int getMaxFailedAttempts() {
        return config.counter;
    } // end getMaxFailedAttempts

    public final int getPasswordHistorySize() {
        return config.entries.size();
    } // end getPasswordHistorySize

    public final int getMinPasswordLength() {
        return config.version;
    } // end getMinPasswordLength

    public final int getFailedAttempts() {
        return config.flags;
    } // end getFailedAttempts

    // take in password, verify it, and optionally save the fail count
    public final synchronized boolean validatePassword(String password, boolean saveCount) throws MultiCodeException {
        if (password == null) {
            throw new NullPointerException("password is null in SecurityManager::validatePassword");
        }

        if (config.entries.size() == 0) {
            throw new MultiCodeException("Password not set in validatePassword", 0);
        }

        // validation of password only checks if the password matches.
        // the strength is checked separately.

        // hash the password, compare against lastElement
        byte[] newHash = hashPassword(password);
        byte[] lastHash = (byte[]) config.entries.lastElement();
        boolean match = ArrayUtil.equalBytes(newHash, lastHash);
        if (saveCount && match == false) {
            config.flags++;
            saveConfig();
            if (LicenseManager.isFeature1Allowed() && config.counter != 0 && config.flags >= config.counter) {
                throw new MultiCodeException("Too many failed password attempts", 1);
            }
        } else if (saveCount) {
            // if the password is good, reset the counter
            config.flags = 0;
            DeviceInfo.markActivity();
            saveConfig();
        }

        return match;
    } // end validatePassword

    // checks password strength
    public final synchronized void validatePasswordCandidate(String password) throws MultiCodeException {
        if (password == null) {
            throw new NullPointerException("password is null in SecurityManager::validatePasswordCandidate");
        }

        // check length (config.version)
        if (password.length() < config.version) {
            throw new MultiCodeException("password too short in SecurityManager::validatePasswordCandidate", 3);
        }

        // check for alphanumeric if required
        if (config.autoSync && !isAlphanumeric(password)) {
            throw new MultiCodeException("password is not alphanumeric in SecurityManager::validatePasswordCandidate", 9);
        }
    } // end validatePasswordCandidate

    private static boolean isAlphanumeric(String password) {
        // check for both digits and letters
        char[] numeric = new char["0123456789".length()];
        "0123456789".getChars(0, "0123456789".length(), numeric, 0);
        boolean hasNumeric = false, hasAlpha = false;
        for (int i = 0; i < numeric.length; i++) {
            if (password.indexOf(numeric[i]) > -1) {
                hasNumeric = true;
                break;
            }
        }
        char[] alpha = new char["abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".length()];
        "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".getChars(0,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".length(), alpha, 0);
        for (int i = 0; i < alpha.length; i++) {
            if (password.indexOf(alpha[i]) > -1) {
                hasAlpha = true;
                break;
            }
        }
        if (!hasNumeric || !hasAlpha) {
            return false;
        }
        return true;
    } // end isAlphanumeric

    public final synchronized void setPassword(String password) throws MultiCodeException {
        // validate the new password
        validatePasswordCandidate(password);

        // hash new password and add it to the history
        byte[] newHash = hashPassword(password);
        config.entries.addElement(newHash);

        // update timestamp and reset failed attempts
        Date d = new Date();
        config.timestamp = d.getTime();
        config.flags = 0;

        // remember whether the password is alphanumeric
        config.notifyOnChange = isAlphanumeric(password);
        saveConfig();
    } // end setPassword

    public final synchronized void updatePassword(String oldPassword, String newPassword) throws MultiCodeException {
        if (oldPassword == null) {
            throw new NullPointerException("Old password is null in SecurityManager::updatePassword");
        }

        // change the password - check old and new, for password reuse
        if (!validatePassword(oldPassword, false)) {
            throw new MultiCodeException("Old password does not match in SecurityManager::updatePassword", 7);
        }

        // validate the new password
        validatePasswordCandidate(newPassword);

        // check new hash against other hashes
        byte[] newHash = hashPassword(newPassword);

        if (config.retryCount != 0) {
            for (Enumeration e = config.entries.elements(); e.hasMoreElements();) {
                byte[] oldHash = (byte[]) e.nextElement();
                if (LicenseManager.isFeature1Allowed() && ArrayUtil.equalBytes(newHash, oldHash)) {
                    throw new MultiCodeException("Password already used in SecurityManager::updatePassword", 6);
                }
            }
        }

        // remove element 0 once the history holds all it may (retryCount, at least 1)
        if (config.entries.size() > 0 && config.entries.size() >= config.retryCount) {
            config.entries.removeElementAt(0);
        }

        // add the new hash
        config.entries.addElement(newHash);

        // update timestamp and reset failed attempts
        Date d = new Date();
        config.timestamp = d.getTime();
        config.flags = 0;

        // remember whether the password is alphanumeric
        config.notifyOnChange = isAlphanumeric(newPassword);
        saveConfig();

    } // updatePassword

    // set inactivity lock and timeout.  throws if not compliant with the server policy.
    public final synchronized void setInactivityLock(boolean enable, int minutes) throws MultiCodeException {
        Vector errorCodes = new Vector();

        // lock required by policy but disabled
        if (LicenseManager.isFeature1Allowed() && config.enabled && !enable) {
            errorCodes.addElement(new Integer(0));
        } else {
            // assign it normally
            config.locked = enable;
        }

        long sessionStart = 0;
        if (enable) {
            sessionStart = (long) minutes * 60 * 1000;
        }

        // check against the server policy max
        if (LicenseManager.isFeature1Allowed() && config.sessionEnd != 0 && config.enabled) {
            if (sessionStart == 0) {
                // 0 means no timeout, which exceeds the limit
                errorCodes.addElement(new Integer(8));
            } else if (sessionStart > config.sessionEnd) {
                errorCodes.addElement(new Integer(8));
            } else {
                config.sessionStart = sessionStart;
            }
        } else {
            // assign it normally
            config.sessionStart = sessionStart;
        }

        resetIdleTimer();

        if (LicenseManager.isFeature1Allowed() && errorCodes.size() > 0) {
            // throw so the caller knows the device is not in compliance
            int[] errorArray = new int[errorCodes.size()];
            int i = 0;
            Enumeration e = errorCodes.elements();
            while (e.hasMoreElements()) {
                errorArray[i++] = ((Integer) e.nextElement()).intValue();
            }
            throw new MultiCodeException("Device not in compliance with server policy in updatePolicy", errorArray);
        }
        saveConfig();
    } // end setInactivityLock

    public final boolean isCipherEnabled() {
        return config.flagged;
    }

    public final boolean isAlphanumericRequired() {
        return config.autoSync;
    }

} // end class SecurityManager
