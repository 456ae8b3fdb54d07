package unnamed;

/** Access to the records of a tree node.
 */
public interface TreeAccessor
    {
    /** search tree to determine if node indicated by key requested is
     *  stored in the subtree hierarchy; if so, return index of data 
     *  arrays.
     * @param key data pointer to search for
     * @return array index corresponding to key DataPointer
     */
    public int indexOf(final ByteString key);

    /** Return first record in the tree hierarchy based on seek method.
     * @return first record
     */
    public ByteString first();

    /** return data at index requested.
     * @param index 0 based array index to record searched for 
     * @return record at index requested.
     */
    public ByteString get(final int index);

    /** issue request to implementing method to return array size.
     * @return record count of this array.
     */
    public int size2();

    /** return copy of data entries for this node.
     * @return entries of this node
     */
    public BufferTriple[] getEntries();

    /** test whether or not internal data array is empty.
     * @return true if array is empty
     */
    public boolean isEmpty();
    }
