package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Helper class for resource server sync needs
 * 
 */
public abstract class ResourceSync {

	protected Vector listeners = null;

	protected KeyValueStore store = null;

	protected Hashtable resourceTable = null;

	/**
	 * Sync given resources.
	 */
	protected final void syncResources(Hashtable table, KeyValueStore store) {

		// Progress is reported once per entry, counting 1 to total. A resource left without a
		// payload throws IllegalArgumentException and stops the loop, skipping later entries.
		int progress = 0;
		int total = table.size();

		// Sync each resource object
		StoredItem oldResource;
		StoredItem resource;
		KeyValueStore resourceStore;

		for (Enumeration e = table.keys(); e.hasMoreElements();) {

			resource = (StoredItem)table.get(e.nextElement());
			oldResource = resource;
			resourceStore = store;

			if (isCached(oldResource)) {

				requireResource(oldResource);
			} else {

				// Try to load item from store
				if (!loadFromStore(oldResource, resourceStore)) {

					// Not in the store so add it
					if (canUpdate(oldResource)) {

						saveToStore(oldResource, resourceStore);
						requireResource(oldResource);
					} else {

						markUnavailable(oldResource);
						// Flagged so the next sync saves it once canUpdate allows, without asking
						// the server.
						oldResource.flagged = true;
						requireResource(oldResource);
					}
				} else {

					// If resource has been updated, save it to the store
					if (oldResource.flagged || isModified(oldResource)) {

						// A flagged item skips isModified, so no HEAD request is made. If
						// canUpdate refuses, the loaded copy stays as it is.
						if (canUpdate(oldResource)) {

							saveToStore(oldResource, resourceStore);
							requireResource(oldResource);
						}
					}
				}
			}

			// Every path ends here, so even a freshly saved item without a payload aborts the
			// sync.
			requireResource(oldResource);
			reportProgress(++progress, total);
		}
	}

	/**
	 * Throws if the resource has no payload.
	 */
	private static void requireResource(StoredItem resource) {

		if (resource.getPayload() == null) {
			throw new IllegalArgumentException(
				"Could not retrieve resource: " + resource.toString());
		}
	}

	/**
	 * Flags a resource as unavailable for display
	 *
	 * @param resource
	 */
	protected abstract void markUnavailable(StoredItem resource);

	/**
	 * Asks the resource server whether the given resource changed since the
	 * last check. The server is asked only once per MIDlet version.
     *
     * @param item
	 */
	private static boolean isModified(StoredItem item) {

		String current = AppController.getMidlet().getAppProperty("MIDlet-Version");
		if (item.midletVersion != null &&
			item.midletVersion.equals(current)) {

			return false;
		}

		// Otherwise check with the server
		else {

			// Remember the version that was checked
			item.midletVersion = current;

			// The version is recorded before the request, so a failed or unchanged check is not
			// repeated until the version changes.
			HttpConnection request = null;
			InputStream stream = null;

			try {

				// Open connection to grab the timestamp
				request = ConnectionManager.getInstance().
					getHttpConnection(item.urlPath, null);

				// Only the headers are needed
				request.setRequestMethod(HttpConnection.HEAD);

				// Ask the server for the last modified
				stream = request.openInputStream();
				// For example, a stored timestamp of 1000 and a header of 2000 return true and
				// store 2000. A missing header gives 0, which never exceeds a non-negative
				// timestamp.
				long newTime = request.getLastModified();
				if (item.timestamp < newTime) {

					item.timestamp = newTime;
					return true;
				}

				return false;

			} catch (IOException e) {

				// A failed request counts as unchanged.
				AppLog.logWarnWithThrowable("Attempting to retrieve " +
					item.id, e);
			}
			finally {

				try {

					if (stream != null) {
						stream.close();
					}

					if (request != null) {
						request.close();
					}

				} catch (IOException ie) { }
			}

			return false;
		}
	}

	/**
	 * Store resource information into resource persistence layer.
	 */
	private static void saveToStore(StoredItem resource, KeyValueStore store) {

		// Failures are only logged; the caller carries on as if the save worked.
		try {

			store.beginBatch();
			store.put(resource.id.toString(), resource);
			store.endBatch();

		} catch (RecordStoreFullException e) {
			AppLog.logWarnWithThrowable(
				"Attempting to update record:" + resource.id, e);
		} catch (RecordStoreException e) {
			AppLog.logWarnWithThrowable(
				"Attempting to update record:" + resource.id, e);
		} catch (SerializationException e) {
			AppLog.logWarnWithThrowable(
				"Attempting to update record:" + resource.id, e);
		} catch (CryptoException e) {
			AppLog.logWarnWithThrowable(
				"Attempting to update record:" + resource.id, e);
		}
	}

	/**
	 * Load a given resource object from a database storage.
	 */
	private static boolean loadFromStore(
		StoredItem resource, KeyValueStore store) {

		// Grab the item from the requested store
		StoredItem storedResource = null;
		try {

			// Store errors count as not found, which makes the sync save the item again when
			// canUpdate allows.
			storedResource = (StoredItem)store.get(resource.id.toString());
			if (storedResource != null) {

				resource.copyFrom(storedResource);
				return true;
			}
			return false;

		} catch (RecordStoreException e) {

			AppLog.logWarnWithThrowable(
				"Attempting to retrieve " + resource.id, e);
		} catch (SerializationException e) {

			AppLog.logWarnWithThrowable(
				"Attempting to retrieve " + resource.id, e);
		} catch (CryptoException e) {

			AppLog.logWarnWithThrowable(
				"Attempting to retrieve " + resource.id, e);
		}

		return false;
	}

	protected abstract boolean isCached(StoredItem resource);

	protected abstract boolean canUpdate(StoredItem resource);

	// Passes the progress of the sync along.
	protected abstract void reportProgress(int progress, int total);
}
