/*
 * Holds a sync outcome flag and a list of collection names, and renders them as text with the
 * count first and then one name per line.
 */
package unnamed;

public final class SyncStatus {
	private boolean status;
	private String[] collections;
	
	public final boolean getStatus() {
		return status;
	}
	public final void setStatus(boolean status) {
		this.status = status;
	}
	public final String[] getCollections() {
		return collections;
	}
	public final void setCollections(String[] collections) {
		this.collections = collections;
	}
	public final String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Status: " + status); 
		// collections must be set before toString is called, since its length is read without a
		// null check.
		result.append("\nCollections: " + collections.length);
		
		int length = collections.length;
		for(int i = 0; i < length; i++) {
			result.append("\n" + collections[i]);
		}
		return result.toString();
	}
}
