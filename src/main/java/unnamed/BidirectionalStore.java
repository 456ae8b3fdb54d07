package unnamed;

import java.io.DataInputStream;

/**
 * Keeps two BTreeObjectStores under name + "S2CMAP" and name + "C2SMAP", so an identifier can be
 * looked up from either side.
 */
public final class BidirectionalStore 
    {
    private BTreeObjectStore forwardMap;
    private BTreeObjectStore reverseMap;
    private String name;
    
    /**
     * Creates a new bidirectional store
     * @param name the root name for forward and reverse indices
     */
    public BidirectionalStore(String name)
        {
        this.name = name;
        }    
    
    
    /**
     * Creates and opens the forward and reverse maps
     * @throws DataStoreException if there is a problem opening the maps
     */
    public final void open() throws DataStoreException
        {
        // open() must run before any other method, because both maps are null until then.
        this.forwardMap = new BTreeObjectStore(this.name + "S2CMAP");
        this.forwardMap.setIndexCacheSize();
        this.forwardMap.setDataCacheSize();
        this.forwardMap.open();
        
        this.reverseMap = new BTreeObjectStore(this.name + "C2SMAP");
        this.reverseMap.setIndexCacheSize();
        this.reverseMap.setDataCacheSize();
        this.reverseMap.open();
        }
    
    /**
     * Closes the store
     * @throws DataStoreException if there was an error closing one of the persistent stores
     */
    public final void close() throws DataStoreException
        {
        // Both maps are nulled, so any later call needs open() again. If the forward close throws,
        // the reverse map is not closed.
        this.forwardMap.close();
        this.forwardMap = null;
        
        this.reverseMap.close();
        this.reverseMap = null;
        }

    /**
     * Adds (or updates) an item to the tables
     * @param s the client identifier (forward map value, reverse map key)
     * @param c the server identifier (forward map key, reverse map value)
     * @throws DataStoreException if an error occurs adding the items
     */
    public final void put(String s, String c) throws DataStoreException
        {
        // Synchronized with the remove methods, so the two maps are changed together relative to
        // them. getBytes() and new String(byte[]) both use the platform default charset.
        synchronized (this)
            {
            this.forwardMap.add(s.getBytes(), c);
            this.reverseMap.add(c.getBytes(), s);
            }
        }
    
    /**
     * Removes an item using the server side key
     * @param s The server side key of the item to remove
     * @throws DataStoreException
     */
    public final void removeForward(String s) throws DataStoreException
        {
        // The paired identifier is read first, because it is needed to delete the entry from the
        // other map. An absent key changes nothing.
        synchronized (this)
            {
            byte[] smBytes = this.forwardMap.loadRecord(s);
            if (smBytes == null)
                return;
            
            String c = new String(smBytes);
            
            this.forwardMap.delete(s);
            this.reverseMap.delete(c);
            }
        }
    
    /**
     * Deletes an item from the store using the client side key
     * @param c The client-side key of the item to remove
     * @throws DataStoreException
     */
    public final void removeReverse(String c) throws DataStoreException
        {
        // Mirror of removeForward: look up first, then delete from both maps.
        synchronized (this)
            {
            byte[] cmBytes = this.reverseMap.loadRecord(c);
            if (cmBytes == null)
                return;
            
            String s = new String(cmBytes);
            
            this.reverseMap.delete(c);
            this.forwardMap.delete(s);
            }
        }
    
    /**
     * Retrieves the client side identifier for the server side identifier provided
     * @param s the server side identifier to look up
     * @return the name associated with the server-side identifier, or null if the key doesn't exist in the store.
     */
    public final String getForward(String s) throws DataStoreException
        {
        // Not synchronized, so it can run during a put or remove on another thread.
        byte[] cBytes = this.forwardMap.loadRecord(s);
        if (cBytes == null)
            return null;
        
        return new String(cBytes);
        }
    
    /**
     * Retrieves the server side identifier for the client side identifier provided
     * @param c The client side identifier to look up
     * @return the value associated with the key, or null if the key does not exist in the store
     */
    public final String getReverse(String c) throws DataStoreException
        {
        byte[] sBytes = this.reverseMap.loadRecord(c);
        if (sBytes == null)
            return null;
        
        return new String(sBytes);
        }
   
    // The sync handlers name the calls above by the side of the identifier they hold.

    public final void mapIds(String c, String s) throws DataStoreException
        {
        put(c, s);
        }

    public final String findClientId(String s) throws DataStoreException
        {
        return getForward(s);
        }

    public final String findServerId(String c) throws DataStoreException
        {
        return getReverse(c);
        }

    public final String lookupServerId(String c) throws DataStoreException
        {
        return getReverse(c);
        }

    public final void removeMapping(String s) throws DataStoreException
        {
        removeForward(s);
        }

    public final void removeClientId(String c) throws DataStoreException
        {
        removeReverse(c);
        }

    public final void removeServerId(String c) throws DataStoreException
        {
        removeReverse(c);
        }

    /**
     * Flushes both maps
     */
    public final void flush()
        {
        this.forwardMap.flush();
        this.reverseMap.flush();
        }

    /**
     * Releases both maps
     * @throws DataStoreException if a map's pending changes cannot be committed
     */
    public final void release() throws DataStoreException
        {
        this.forwardMap.release();
        this.reverseMap.release();
        }
    
    /**
     * Destroys both the forward map and the reverse map.
     */
    public final void destroy() throws DataStoreException
        {
        this.forwardMap.destroy();
        this.reverseMap.destroy();
        }
    
    /**
     * Performs a rollback on the contained tables.
     * @throws DataStoreException
     */
    public final void compact() throws DataStoreException
        {
        this.forwardMap.rollback();
        this.reverseMap.rollback();
        }
    
    /**
     * Rebuilds the forward and reverse mapping tables from a serialized datastream.
     * @param dis the input stream to read the tables from.
     * @param prefix the prefix put before each server side identifier
     * @throws DataStoreException on error
     */
    public final void importFromStream(DataInputStream dis, String prefix) throws DataStoreException
        {
        // The stream must hold the server-to-client IntMap first, then the client-to-server one.
        IntMap s2c = (IntMap)RecordSerializer.readObject(dis);
        IntMap c2s = (IntMap)RecordSerializer.readObject(dis);
        
        
        // Flush the forward map, and write the serialized forward map out.
        this.forwardMap.flush();
        // release() is in a finally block, so it runs even when an add fails part way through.
        try
            {
            for (IntEnumeration enumer = s2c.keys(); enumer.hasMoreElements(); )
                {
                int s = enumer.nextInt();
                int c = s2c.get(s);
                // The prefix is attached to the server-side number in both maps. Example: prefix
                // "srv", s 12 and c 7 give forwardMap.add(bytes of "7", "srv:12"), and the
                // matching c2s entry gives reverseMap.add(bytes of "srv:12", "7").
                this.forwardMap.add(String.valueOf(c).getBytes(), 
                        new StringBuffer().append(prefix).append(":").append(String.valueOf(s)).toString());
                }
            }
        finally
            {
            this.forwardMap.release();   
            }
        
        // Flush the reverse map and write out the serialized reverse map in
        this.reverseMap.flush();
        try
            {
            for (IntEnumeration enumer = c2s.keys(); enumer.hasMoreElements(); )                
                {
                int key = enumer.nextInt();
                int val = c2s.get(key);
                StringBuffer sb = new StringBuffer();
                sb.append(prefix);
                sb.append(":");
                sb.append(String.valueOf(val));
                this.reverseMap.add(sb.toString().getBytes(), String.valueOf(key));
                }
            }
        finally
            {
            this.reverseMap.release();
            }
        }
    }
