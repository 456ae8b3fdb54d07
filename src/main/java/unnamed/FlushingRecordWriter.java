/*
 * Writes a page through PageList's writeTo, then flushes the file after every write.
 */
package unnamed;

public final class FlushingRecordWriter extends PageList implements BTreePage {

	public FlushingRecordWriter(BTree tree) {
		super(tree);
	}

	public final void writeTo(int pageId, BTreeFile file) throws MailException {
		
		super.writeTo(pageId, file);
		file.flush();
		
	}

}
