/*
 * Declares the operations a B-tree node offers: key lookup and seeking, entry insertion and
 * removal, rebalancing, parent and child links, and reading and writing through BTreeFile by id.
 * It extends CacheEntry, so nodes can be held in a cache; getOrLoad takes an id and readNode takes
 * a page number.
 */
package unnamed;

public interface BTreeNode extends CacheEntry {
	public Object clone();
	
	public void removeEntry(int key, int child) throws MailException;

	public void initRoot(int firstChild);
	
	public int seekKey(ByteString key, int flags) throws MailException;
	
	public int firstChild();

	public int getParent();

	public ByteString lookup(ByteString key) throws MailException;
	
	public int findLeaf(ByteString key) throws MailException;

	public ByteString firstKey() throws MailException;

	public BTreeNode readNode(int pageNo) throws MailException;

	public int getType();

	public void insertEntry(Object[] kv, int child) throws MailException;

	public BTreeNode load(BTreeFile in, int id) throws MailException;
	
	public BTreeNode getOrLoad(int id) throws MailException;

	public void setParent(int p);

	public void updateChildren(int startIndex) throws MailException;

	public BTreeNode init(int nKeys, BufferTriple[] entries, int offs, int me,
			int parent, boolean isLeaf, int firstChild);

	public int insert(int r, ByteString k, int flags) throws MailException;

	public void rebalance(int level) throws MailException;

	public int size();

	public int getEntryCount();

	public void writeEntry(int id, BTreeFile file) throws MailException;
}
