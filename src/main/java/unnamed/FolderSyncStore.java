/*
 * Keeps the folder list and the folder sync key in a B-tree store named "FolderSyncStore". Each
 * folder is one record keyed by its server id, and one reserved record name holds the key. init
 * must run first: it opens the tree, moves data over from an older key-value store of the same
 * name if one exists, and loads the key into memory. Every read and write holds the private lock.
 * Each record is serialized by RecordSerializer and encoded with a flag taken from
 * CipherUtil.isEnabled(), then decoded and rebuilt on load.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

public final class FolderSyncStore {
  /**
   * Guards both the store and syncKey. Java monitors are reentrant, so init can call setKey and
   * saveKey while it already holds this lock.
   */
  private Object lock = new Object();
  private BTreeObjectStore store = new BTreeObjectStore("FolderSyncStore");
  /**
   * In-memory copy of the sync key; "0" is what init and reset fall back to when no key is stored.
   */
  private String syncKey = "0";

  public final void init()
    throws DataStoreException, RecordSerializationException, CryptoException
  {
    synchronized (lock) {
      store.openTree(true);

      if (KeyValueStore.storeExists("FolderSyncStore")) {
        KeyValueStore temp = null;
        try {
          temp = new KeyValueStore("FolderSyncStore");
          // Only a legacy store with exactly two records ("Folders" and "SyncKey") is migrated and
          // destroyed; with any other count it is left as it is.
          if (temp.getNumRecords() == 2) {
            Vector v = (Vector) temp.getValue("Folders");
            Object value = null;

            for (Enumeration e = v.elements(); e.hasMoreElements();) {
              value = e.nextElement();

              if (value instanceof SyncFolder) {
                SyncFolder folder = (SyncFolder) value;

                byte[] recordData = RecordSerializer.toBytes(folder);
                byte[] encryptedData;
                if (CipherUtil.isEnabled()) {
                  encryptedData = RecordSerializer.encode(recordData, true);
                } else {
                  encryptedData = RecordSerializer.encode(recordData, false);
                }

                // Folders are keyed by server id, the same key that contains, delete and update
                // use.
                store.saveRecord(folder.getServerId(), encryptedData);
              }
            }
            value = temp.getValue("SyncKey");
            if (value != null) {
              setKey(value.toString());
              // The legacy key is written to the reserved record before the legacy store is
              // destroyed, so the load below finds it.
              saveKey();
            }
            temp.destroy();
          }
        } catch (RecordStoreException e) {
            // A record-store failure during migration is only logged, and init still goes on to
            // load the key from the tree.
            AppLog.logWarnWithThrowable("Upgrading folder sync store", e);
        }
      }
      byte[] recordData = null;

      recordData = store.loadRecord("79ecedc9-037f-4349-82d4-8ea05b1870ea");

      // A missing key record means a fresh store, so the key starts at "0".
      if (recordData == null) {
        syncKey = "0";
      } else {
        Object storedKey;
        try {
          byte[] decryptedData = RecordSerializer.decode(recordData);
          storedKey = RecordSerializer.fromBytes(decryptedData);
        } catch (CryptoException e) {
          // A decode failure is rethrown as DataStoreException, so init fails instead of going on
          // with a wrong key.
          throw new DataStoreException("Decryption error init: " + e.getMessage());
        }
        syncKey = storedKey.toString();
      }
    }
  }

  public final void closeStore()
  {
    synchronized (lock) {
      try {
        // Close failures are logged and swallowed, so shutdown can continue.
        store.close();
      } catch (DataStoreException e) {
          AppLog.logWarnWithThrowable("Term folder sync store", e);
      }
    }
  }

  /**
   * Persists whatever syncKey holds now; callers change it through setKey first.
   */
  public final void saveKey()
    throws DataStoreException, RecordSerializationException
  {
    synchronized (lock) {
      try {
        byte[] recordData = RecordSerializer.toBytes(syncKey);
        byte[] encryptedData;
        if (CipherUtil.isEnabled()) {
          encryptedData = RecordSerializer.encode(recordData, true);
        } else {
          encryptedData = RecordSerializer.encode(recordData, false);
        }
        store.saveRecord("79ecedc9-037f-4349-82d4-8ea05b1870ea", encryptedData);
      } catch (CryptoException e) {
          throw new DataStoreException("Encryption error migrateNamedObjectToBTree: " + e.getMessage());
      }
    }
  }

  public final void reset()
    throws DataStoreException, RecordSerializationException
  {
    synchronized (lock) {
      // Destroying and reopening drops every folder record. The key is then set to "0" and stored,
      // so a later init reads "0" back from the reserved record.
      store.destroy();
      store.open();
      syncKey = "0";
      saveKey();
    }
  }

  public final String getKey()
  {
    synchronized (lock) {
      return syncKey;
    }
  }

  public final void setKey(String key)
  {
    synchronized (lock) {
      syncKey = key;
    }
  }

  public final boolean contains(SyncFolder folder)
    throws DataStoreException
  {
    boolean bool = false;
    synchronized (lock) {
      bool = store.hasRecord(folder.getServerId());
    }
    return bool;
  }

  public final void add(SyncFolder folder)
    throws DataStoreException, RecordSerializationException
  {
    // add and update take the same steps, saving the serialized folder under its server id.
    synchronized (lock) {
      try {
        byte[] recordData = RecordSerializer.toBytes(folder);
        byte[] encryptedData;
        if (CipherUtil.isEnabled()) {
          encryptedData = RecordSerializer.encode(recordData, true);
        } else {
          encryptedData = RecordSerializer.encode(recordData, false);
        }
        store.saveRecord(folder.getServerId(), encryptedData);
      } catch (CryptoException e) {
        throw new DataStoreException("Encryption error add: " + e.getMessage());
      }
    }
  }

  public final void delete(String serverId)
    throws DataStoreException
  {
    synchronized (lock) {
      store.delete(serverId);
    }
  }

  public final void update(SyncFolder folder)
    throws DataStoreException, RecordSerializationException
  {
    synchronized (lock) {
      try {
        byte[] recordData = RecordSerializer.toBytes(folder);
        byte[] encryptedData;
        if (CipherUtil.isEnabled()) {
          encryptedData = RecordSerializer.encode(recordData, true);
        } else {
          encryptedData = RecordSerializer.encode(recordData, false);
        }
        store.saveRecord(folder.getServerId(), encryptedData);
      } catch (CryptoException e) {
          throw new DataStoreException("Encryption error update: " + e.getMessage());
      }
    }
  }

  public final Vector getFolders()
    throws DataStoreException, RecordSerializationException
  {
    Vector localVector;
    synchronized (lock) {
      localVector = new Vector();
      Object recordName = null;
      // The reserved key record shares the tree with the folders, so it is skipped by name.
      for (Enumeration e = store.getRecordNames().elements(); e.hasMoreElements();) {
        recordName = e.nextElement();

        if (!((String) recordName).equals("79ecedc9-037f-4349-82d4-8ea05b1870ea")) {
          byte[] recordData = store.loadRecord((String) recordName);
          // Names whose record loads as null are left out, while a single decode failure aborts
          // the whole listing.
          if (recordData != null) {
            Object folder = null;
            try {
              byte[] decryptedData = RecordSerializer.decode(recordData);
              folder = RecordSerializer.fromBytes(decryptedData);
            } catch (CryptoException e1) {
              throw new DataStoreException("Decryption error getFolders: " + e1.getMessage());
            }
            localVector.addElement(folder);
          }
        }
      }
    }

    return localVector;
  }

  public final String getCollectionId(int serverType)
    throws DataStoreException, RecordSerializationException
  {
    synchronized (lock) {
      int type = -1;
      // Maps serverType to a folder type: 0 to 2, 1 to 9 and 2 to 8. Any other value keeps -1,
      // which only a folder of type -1 would match.
      switch (serverType) {
        case 0:
          type = 2;
          break;
        case 1:
          type = 9;
          break;
        case 2:
          type = 8;
      }

      Object recordName = null;
      for (Enumeration e = store.getRecordNames().elements(); e.hasMoreElements();) {
        recordName = e.nextElement();

        if (!((String) recordName).equals("79ecedc9-037f-4349-82d4-8ea05b1870ea")) {
          byte[] recordData = store.loadRecord((String) recordName);

          if (recordData != null) {
            Object folder = null;

            try {
              byte[] decryptedData = RecordSerializer.decode(recordData);
              folder = (SyncFolder) RecordSerializer.fromBytes(decryptedData);
            } catch (CryptoException ex) {
                throw new DataStoreException("Decryption error getCollectionId: " + ex.getMessage());
            }

            if (((SyncFolder) folder).getType() == type) {
              // Returns the first match in the order getRecordNames yields. For example,
              // serverType 1 returns the server id of the first folder whose type is 9.
              return ((SyncFolder) folder).getServerId();
            }
          }
        }
      }
    }
    // When no folder matches, the result is "0", the same value used for an empty sync key.
    return "0";
  }
}
