/*
 * Keeps one string under the entry "key" of a named KeyValueStore and caches it in memory; an
 * empty cache means the value is not loaded yet.
 */
package unnamed;

public final class GenericKeyStore2 {

	private String name;
	private String cachedKey;
	
	public GenericKeyStore2(String uniqueStoreName) {
		cachedKey = "";
		
		name = uniqueStoreName;
	}
	
	public final String getKey() {
		// The store is read only while the cache is empty: a missing entry becomes "0" and a Long
		// becomes its decimal text. Another type or a failed load leaves the cache empty, so the
		// next call reads the store again.
		if (cachedKey.equals("")) {
			synchronized (this) {
				KeyValueStore store = null;
				try {
					store = new KeyValueStore(name);
					Object retreieved = null;
					retreieved = store.getValue("key");
					if (retreieved == null) {
						cachedKey = "0";
					} else if (retreieved instanceof Long) {
						cachedKey = ((Long)retreieved).toString();
					} else if (retreieved instanceof String) {
						cachedKey = (String)retreieved;
					}
				} catch (IllegalArgumentException err) {
					// ignored
				} catch(Exception err) {
					AppLog.logErrorWithThrowable("GenericKeyStore::getKey retrieving from store", err);
				} finally {
					if (store != null) {
						store.close();
					}
				}
			}
		}
		
		return cachedKey;
	}
	
	public final void setKey(String valueString) {
		synchronized (this) {
			// The cache changes before the write, so after a failed write getKey still returns the
			// new value.
			cachedKey = valueString;
			KeyValueStore store = null;
			try {
				store = new KeyValueStore(name);
				store.put("key", (Object) cachedKey);
			
			} catch (Exception err) {
				AppLog.logErrorWithThrowable("GenericKeyStore::setKey retrieving from store", err);
			} finally {
				if (store != null) {
					store.close();
				}
			}
		
			
		}
	}
}
