/*
 * Tree node pairing one folder record with a Vector of child FolderNode objects.
 */
package unnamed;

import java.util.Vector;

public final class FolderNode {
	public IdentifiedRecord folder;
	public Vector          children;
	
	public FolderNode() {
		this.folder = new IdentifiedRecord();
		this.children = new Vector();
	}
}
