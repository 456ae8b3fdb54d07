/*
 * Keeps a string-to-int Hashtable persisted as one record in an ObjectStore named "NAMED_MAP" plus
 * the given name. The constructor loads it, get and put work on the in-memory table, and save
 * writes it back, updating the loaded record or adding one and remembering its id.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.rms.RecordStoreException;

final class NamedIdMap {
   ObjectStore store;
   Hashtable map;
   /**
    * Stays -1 until a record is enumerated or added; save uses it to pick between updating and
    * adding.
    */
   private int recordId = -1;

   public NamedIdMap (final KeyValueStore mail, final String name) throws RecordStoreException {
      this.store = new ObjectStore( "NAMED_MAP" + name, KeyValueStore.isDurable( mail ) );

      // Records that cannot be read are logged and skipped; the last readable map is kept

      final RecordEnumWrapper e = this.store.enumerate();

      while (e.enumeration.hasNextElement()) {
         // Set before the read, so recordId ends as the last enumerated id even when that record
         // fails to read, and a later save overwrites it.
         this.recordId = e.enumeration.nextRecordId();
         try {
            this.map = (Hashtable) this.store.get( this.recordId );
         } catch (final RecordSerializationException err) {
            AppLog.logError( "Retrieve recordId: " + this.recordId + ", error: " + err.getMessage() );
         } catch (final CryptoException err) {
            AppLog.logError( "Retrieve recordId: " + this.recordId + ", decryption error: " + err.getMessage() );
         }
      }

      // When no record could be read, the empty map is saved at once so the store holds a record.
      if (this.map == null) {
         this.map = new Hashtable();
         this.save();
      }
   }

   public final int get (final String key) {
      final Integer i = (Integer) this.map.get( key );
      
      // An absent key and a stored value of -1 both give -1.
      if (i == null) {
         return -1;
      }
      
      return i.intValue();
   }

   public final int put (final String key, final int value, final boolean bSave) {
      final Integer i = (Integer) this.map.put( key, new Integer( value ) );

      // With bSave false the change stays in memory until a later save.
      if (bSave) this.save();

      if (i == null) {
         return -1;
      }
      
      return i.intValue();
   }

   public final void save () {
      boolean bAdd = true;

      try {
         // Adding sets recordId, so later saves update that same record.
         if (this.recordId > -1) {
            bAdd = false;
            this.store.set( this.recordId, this.map );
         } else {
            this.recordId = this.store.add( this.map );
         }
      } catch (final CryptoException e) {
         AppLog.logErrorWithThrowable( "Unexpected encryption exception saving ObjectMap", e );
         throw new IllegalArgumentException( "NamedObjectStore::ObjectMap::save: " + e.getMessage() );
      } catch (final Exception e) {
         AppLog.logErrorWithThrowable( "Unexpected exception saving ObjectMap", e );

         if (!bAdd) {
            AppLog.logDebug( "Updating: " + this.recordId + ", map: " + this.map.toString() );
         } else {
            AppLog.logDebug( "Adding: " + this.recordId + ", map: " + this.map.toString() );
         }

         throw new IllegalArgumentException( "what happened? Class: " + e.getClass().getName() + ", message: " + e.getMessage() );
      }
   }
}
