package unnamed;

import java.util.Hashtable;

/**
 * A class which implements a basic B-Tree cache
 */
public abstract class AbstractCache implements PageCache
{
    /**
     * slotKeys[i] is the key held in slot i, and indexMap maps each key back to its slot. Every
     * change updates both.
     */
    private int[] slotKeys;
    private Hashtable indexMap;
    protected BTree loader;
    protected CacheEntry[] slots;
    protected int capacity;
    private int lastIndex;
    
    public AbstractCache(int capacity, BTree loader)
    {
        // A capacity of 0 leaves the arrays and map null. getCachedRecord then loads every entry
        // directly, and storeRecord writes it directly.
        if(capacity > 0)
        {
            this.indexMap = new Hashtable(capacity);
            this.slotKeys = new int[capacity];
            this.slots = new CacheEntry[capacity];
        }
        
        this.capacity = capacity;
        // -1 marks an empty cache. lastIndex is the highest occupied slot.
        this.lastIndex = -1;
        this.loader = loader;
    }
    
    public final void flush() throws MailException
    {
        // Every occupied slot is written back, dirty or not.
        for(int i = 0; i <= this.lastIndex; i++)
        {
            this.writeSlot(i, this.slotKeys[i]);
        }
    }
    
    
    public final int getSlotCount()
    {
        return this.capacity;
    }
    
    private int findSlot(int key)
    {
        Hashtable slotMap = this.indexMap;
        
        int slot = -1;
        
        // Keys and slots are stored as Integer objects, so lookups must box the int key.
        if(slotMap.containsKey(new Integer(key)))
            slot = Integer.parseInt(slotMap.get(new Integer(key)).toString());
                             
        return slot;
    }
    
    /**
     * Loads a cache entry by key
     * @param key the key to the cache entry to be loaded
     * @return the loaded cache entry
     */
    public abstract CacheEntry loadEntry(int key) throws MailException;
    

    /**
     * Obtains a cached record or loads one
     * @param key The key 
     * @param modifyCache whether or not to modify the cache
     * @return the CacheEntry at the specified location
     */
    public final CacheEntry getCachedRecord(int key, boolean modifyCache) throws MailException
    {
        int slot;
        
        CacheEntry _record;
        if(this.capacity == 0)
        {
            return this.loadEntry(key);
        }
        
        // try and find the slot (At worst case, this should be -1 (Not found))
        if((slot = this.findSlot(key)) != -1)
        {
            _record = this.slots[slot];
            // Move the entry one slot towards the front once the cache is full.
            if(slot != 0 && modifyCache && this.lastIndex == this.capacity - 1)
            {
                this.slotKeys[slot] = this.slotKeys[slot - 1];
                this.indexMap.put(new Integer(this.slotKeys[slot]), new Integer(slot));
                this.slotKeys[slot - 1] = key;
                this.indexMap.put(new Integer(key), new Integer(slot - 1));
                this.slots[slot] = this.slots[slot - 1];
                this.slots[slot - 1] = _record;
            }
        }
        else
        {
            _record = this.loadEntry(key);
            // New entries always take the slot at lastIndex. While filling, that is a fresh slot;
            // once full, it is the last slot, whose entry is evicted.
            if(this.lastIndex < this.capacity - 1) // use free space while filling the cache
            {
                this.lastIndex++;
            }
            else
            {
                // The evicted key's mapping is dropped, and a dirty entry is written back, before
                // the slot is reused.
                this.indexMap.remove(new Integer(this.slotKeys[this.lastIndex]));
                if(this.slots[this.lastIndex].isDirty())
                {
                    this.writeSlot(this.lastIndex, this.slotKeys[this.lastIndex]);
                }
            }
            
            this.slots[this.lastIndex] = _record;
            this.indexMap.put(new Integer(key), new Integer(this.lastIndex));
            this.slotKeys[this.lastIndex] = key;
        }
        return _record;
    }
    
    /**
     * Writes a cache entry back to a given slot
     */
    public abstract void writeSlot(int slot, int key) throws MailException;
    
    /**
     * Stores a record in the cache
     * @param key the key at which the record should be stored
     * @param cacheEntry the cache entry to store
     */
    public final void storeRecord(int key, CacheEntry cacheEntry) throws MailException
    {
        int slot;
        if(this.capacity == 0)
        {
            this.writeRecord(key, cacheEntry);
            return;
        }
        if((slot = this.findSlot(key)) != -1)
        {
            // When full, an existing key moves one slot forward. The neighbour moves back into the
            // old slot, and the new entry takes the neighbour's slot.
            if(slot != 0 && this.lastIndex == this.capacity - 1)
            {
                this.slotKeys[slot] = this.slotKeys[slot - 1];
                this.indexMap.put(new Integer(this.slotKeys[slot]), new Integer(slot));
                this.slots[slot] = this.slots[slot - 1];
                slot--;
            }
        }
        else if(this.lastIndex < this.capacity - 1)
        {
            slot = ++this.lastIndex;
        }
        else
        {
            // Same eviction as in getCachedRecord: the last slot's key is unmapped and a dirty
            // entry written back before it is replaced.
            slot = this.lastIndex;
            this.indexMap.remove(new Integer(this.slotKeys[slot]));
            if(this.slots[slot].isDirty())
            {
                this.writeSlot(slot, this.slotKeys[this.lastIndex]);
            }
        }
        // The entry, the map and slotKeys are updated together so that findSlot stays consistent.
        this.slots[slot] = cacheEntry;
        this.indexMap.put(new Integer(key), new Integer(slot));
        this.slotKeys[slot] = key;
    }
    
    /**
     * Writes a cache record back at the given key. 
     * This is an operation which must be implemented based on the mode being cached: Index or Leaf
     * @param cacheEntry The Cache Entry to store
     * @param key The key to store the record
     */
    public abstract void writeRecord(int key, CacheEntry cacheEntry)
        throws MailException;
    
    /**
     * Reads a cache entry
     * @param key the key of the cache entry to read
     * @param modifyCache Whether or not the call modifies the cache
     * @return the CacheEntry at the given key
     */
    public abstract CacheEntry readRecord(int key, boolean modifyCache) 
        throws MailException;
}
