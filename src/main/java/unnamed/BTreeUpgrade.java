package unnamed;

import java.util.Enumeration;

import javax.microedition.rms.RecordStoreException;

/** Utility functions for upgrading from the key store to the BTree format.
 */
public final class BTreeUpgrade
    {
    // API functions
    
    /** Upgrade the provided store name from the key to b-tree format.
     *  The original key store will be deleted and replaced with a b-tree.
     * @param name name of store to create and upgrade
     * @return the b-tree store for the name
     * @throws DataStoreException if the upgrade fails; the key store is then kept
     */
    public static BTreeObjectStore openOrUpgrade(final String name, final boolean allowLinearInsert) throws DataStoreException
        {
        // An empty name is rejected before any record store is touched.
        if (StringUtil.isEmpty(name))
            {
            throw new IllegalArgumentException ("Illegal argument 'name' creating BTree.");
            }
        BTreeObjectStore out;
        // An existing b-tree is returned unopened, and no key store lookup is made.
        if (BTreeObjectStore.storeExists(name))
            {
            out = new BTreeObjectStore (name);      // Do nothing more.
            }
        else
            {
            // Create the new tree, delete the original key-store (if present)
            // and open the replacement.
            out = new BTreeObjectStore (name);
            // Records are copied before the key store is destroyed, so a failed copy leaves the
            // original key store in place.
            KeyValueStore existing = null;
            try
                {
                existing = new KeyValueStore (name);
                out.openTree(true);
                copyRecords (existing, out);
                existing.destroy();
                // The returned store is closed, so the caller must open it before use.
                out.close();
                }
            catch (final Exception exception)
                {
                AppLog.logErrorWithThrowable
                    ("Unkown exception upgrading store to BTree", exception);
                // While the key store is kept, the part-made tree is removed, so a later call
                // copies the records again.
                try
                    {
                    if (existing != null)
                        {
                        existing.close();
                        }
                    if (KeyValueStore.storeExists (name))
                        {
                        out.destroy();
                        }
                    }
                catch (final Exception cleanupException)
                    {
                    // The upgrade error is the one reported.
                    }
                throw new DataStoreException ("Error upgrading store " + name + " to BTree. " + exception.getMessage());
                }
            }
        return (out);
        }


    /** Copy all elements from the input store to the output store.
     */
    private static void copyRecords
        (final KeyValueStore input, final BTreeObjectStore output) throws DataStoreException
        {
        final Enumeration running = input.getNames();
        while (running.hasMoreElements())
            {
            final String nextKey = (String) running.nextElement();
            try
                {
                final Object nextObject = input.get (nextKey);
                // Byte arrays are stored unchanged. Any other value is serialized first.
                if (nextObject instanceof byte[])
                    {
                    output.add ((byte []) nextObject, nextKey);
                    }
                else
                    {
                    final byte [] blob = RecordSerializer.toBytes (nextObject);
                    output.add (blob, nextKey);
                    }
                }
            catch (final RecordSerializationException exception)
                {
                // A failure on any single key aborts the whole copy, with the key name in the
                // message.
                throw new DataStoreException ("Unable to retrieve key " + nextKey + " in store. " + exception.getMessage());
                }
            catch (final RecordStoreException exception)
                {
                throw new DataStoreException ("Unable to retrieve key " + nextKey + " in store. " + exception.getMessage());
                }
            catch (final CryptoException exception)
                {
                throw new DataStoreException ("Unable to retrieve key " + nextKey + " in store. " + exception.getMessage());
                }
            }
        return;
        }


    }  // end of BTreeUpgrade
