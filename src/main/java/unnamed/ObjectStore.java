package unnamed;

import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Stores serialized objects as records of one MIDP record store. Each object is converted with
 * RecordSerializer.toBytes and then encoded using the current compressed setting.
 */
public final class ObjectStore
{
  private RecordStore recordStore;
  private boolean isOpen;
  private String name;
  private boolean compressed = false;
  
  /**
   * Leaves the store unopened, so open must succeed before add, set, get, enumerate or destroy are
   * used.
   */
  ObjectStore() {
    isOpen = false;
  }
  
  /**
   * Creates Store with specified name, or
   * opens Store with the specified name if
   * it already exists.
   **/
  public ObjectStore(String storeName) throws RecordStoreException {
    this(storeName,false);
  }
  
  /**
   * Creates Store with specified name, or
   * opens Store with the specified name if
   * it already exists.
   **/
  public ObjectStore(String storeName, boolean compressed) throws RecordStoreException {
    this.compressed = compressed;
    isOpen = false;
    
    if(storeName == null) {
      throw new NullPointerException("Message store name cannot be null");
    }
    open(storeName);
  }
  
  /**
   * Returns false only when this store is already open under the same name. Otherwise it closes
   * any current store, opens or creates the named one and returns true.
   */
  public final boolean open(String name) throws RecordStoreException {
    MethodTrace mt = new MethodTrace("ObjectStore", "open");
    mt.logEntry();
    if(mt.isVerbose()) {
      Vector props = new Vector();
      props.addElement("name");
      props.addElement(name);
      mt.logPropertyList(props);
    }
    
    // If this Store is already open:
    if(isOpen) {
      // If the Store name is identical,
      // don't bother reopening the Store.
      if(recordStore.getName().equals(name)) {
        mt.exitWithResult(false);
        return false;
      }
      // Otherwise close the current Store.
      else {
        recordStore.closeRecordStore();
      }
    }
    
    recordStore = RecordStore.openRecordStore(name, true);
    isOpen = true;
    this.name = name;
    mt.exitWithResult(true);
    return true;
  }
  
  public final void close() {
    MethodTrace mt = new MethodTrace("ObjectStore", "close");
    mt.logEntry();
    if(mt.isVerbose()) {
      Vector props = new Vector();
      props.addElement("this.name");
      props.addElement(this.name);
      mt.logPropertyList(props);
    }
    
    if(recordStore != null) {
      try {
        recordStore.closeRecordStore();
        // isOpen stays true when closing fails, because the exception is swallowed.
        isOpen = false;
      } catch(RecordStoreException ignore) {
      }
    }
    mt.exit();
  }
  
  /**
   * Adds object to the record store and returns the
   * unique identifier to get the object.
   **/
  public final int add(Object obj) throws RecordStoreException, RecordSerializationException {
    byte data[] = RecordSerializer.toBytes(obj);
    data = RecordSerializer.encode(data,compressed);
    // Record ids come from RecordStore, so the first record added to a new store gets id 1.
    return recordStore.addRecord(data, 0, data.length);
  }
  
  public final void set(int id, Object obj) throws RecordStoreException, RecordSerializationException {
    byte data[] = RecordSerializer.toBytes(obj);
    data = RecordSerializer.encode(data,compressed);
    // id must name an existing record, or RecordStore throws InvalidRecordIDException.
    recordStore.setRecord(id, data, 0, data.length);
  }
  
  /**
   * Gets object from the record store.
   **/
  public final Object get(int id) throws RecordStoreException, RecordSerializationException {
    byte obj[] = null;
    
    obj = recordStore.getRecord(id);
    // A record stored with no data is read back as null and returned as null without decoding.
    if(obj == null) {
      return null;
    }
    
    try {
      return RecordSerializer.fromBytes(RecordSerializer.decode(obj));
    } catch(RecordSerializationException e) {
      AppLog.logDebug("Deserializing problem: " + id);
      throw e;
    }
  }
  
  public final void destroy() throws RecordStoreException {
    MethodTrace mt = new MethodTrace("ObjectStore", "destroy");
    mt.logEntry();
    // Closed first because MIDP will not delete a record store that is still open.
    close();
    // Deletes the store of the last successful open, even if close failed.
    String name = this.name;
    MethodTrace destroyTrace = new MethodTrace("ObjectStore", "s_destroy");
    destroyTrace.logEntry();
    if(destroyTrace.isVerbose()) {
      Vector props = new Vector(2);
      props.addElement("name");
      props.addElement(name);
      destroyTrace.logPropertyList(props);
    }
    
    RecordStore.deleteRecordStore(name);
    
    destroyTrace.exit();
    mt.exit();
  }
  
  /**
   * Returns 0 when the store is closed, the same value as for an empty store.
   */
  public final int getNumRecords() {
    try {
      return recordStore.getNumRecords();
    } catch(RecordStoreNotOpenException ex) {
      AppLog.logErrorWithThrowable(
        "Attempt to call RecordStore.getNumRecords when store was closed",
        ex);
    }
    return 0;
  }
  
  public final RecordEnumWrapper enumerate() throws RecordStoreException {
    // With no filter and no comparator this covers all records in unspecified order, and it is not
    // kept updated as records change.
    return new RecordEnumWrapper(recordStore.enumerateRecords(null, null, false));
  }
  
  /**
   * Affects only later add and set calls; existing records keep their encoding.
   */
  public final void setCompressed(boolean b) {
    compressed = b;
  }
}
