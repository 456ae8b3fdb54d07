/*
 * Public holder pairing a Vector of items with one boolean flag.
 */
package unnamed;

import java.util.Vector;

public final class ItemBatch {
	public Vector items = new Vector();
	public boolean flag = false;
}
