package unnamed;

/** Listens for additions and removals of items.
 */
public interface MembershipListener {
	/** An item was added somewhere.
	 */
	void itemAdded(InputEvent e);
	
	/** An item was removed somewhere.
	 */
	void itemRemoved(InputEvent e);
}
