/*
 * Keeps three size-keyed tables of SizedResource icons, each backed by its own named
 * KeyValueStore, and serves images for the size picked through setSize. Resources are added with
 * register or registerAllSizes; loadImages then opens each store in turn, syncs its table against
 * it and closes it again, so an icon has to be registered before loadImages for it to be loaded.
 * getImage reads only from the tables, and reportProgress relays sync progress to the listeners
 * together with the name of the size being loaded.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStoreException;

/**
 * Smart icon store
 * 
 */
public final class IconCache extends ImageCache {

	/**
	 * Shared by every instance: 1 selects medium, 2 selects large, and any other value, including
	 * the default 0, selects small.
	 */
	private static int displaySize = 0;

	private String sizeName = null;

	// Store for the small icons
	private KeyValueStore smallStore = null;

	private Hashtable smallCache = new Hashtable();

	// Store for the medium icons
	private KeyValueStore mediumStore = null;

	private Hashtable mediumCache = new Hashtable();

	// Store for the large icons
	private KeyValueStore largeStore = null;

	private Hashtable largeCache = new Hashtable();

	// Singleton accessor
	public static final IconCache instance2 = new IconCache();

	/**
	 * Same object as instance2, so both names reach one set of tables.
	 */
	public static final IconCache iconCache = instance2;

	/**
	 * Each store is created and then closed at once in finally; loadImages reopens it by name. A
	 * RecordStoreException is logged and rethrown as an Error, so construction fails rather than
	 * leaving a null store.
	 */
	public IconCache() {

		// Store has to exist for each size
		listeners = new Vector();
		try {
			this.smallStore = new KeyValueStore("small icons");
		} catch (RecordStoreException e) {
			AppLog.logWarnWithThrowable(
				"Attempting to instantiate record store" + "small icons", e);
			throw new Error(
				"Couldn't find the resource store for: " + "small icons");
		}
		finally {
			if (smallStore != null) {
				this.smallStore.close();
			}
		}

		try {
			this.mediumStore = new KeyValueStore("medium icons");
		} catch (RecordStoreException e) {
			AppLog.logWarnWithThrowable(
				"Attempting to instantiate record store" + "medium icons", e);
			throw new Error(
				"Couldn't find the resource store for: " + "medium icons");
		}
		finally {
			if (mediumStore != null) {
				this.mediumStore.close();
			}
		}

		try {
			this.largeStore = new KeyValueStore("large icons");
		} catch (RecordStoreException e) {
			AppLog.logWarnWithThrowable(
				"Attempting to instantiate record store" + "large icons", e);
			throw new Error(
				"Couldn't find the resource store for: " + "large icons");
		}
		finally {
			if (largeStore != null) {
				this.largeStore.close();
			}
		}
	}

	/**
	 * Index 0, 1 or 2 picks the table; the first resource registered for an id is kept and later
	 * ones are dropped, and any other index is ignored.
	 */
	public final void register(SizedResource resource) {

		switch (resource.sizeIndex) {

		case 0:
			if (!smallCache.containsKey(resource.id)) {

				smallCache.put(resource.id, resource);
			}
			break;
		case 1:
			if (!mediumCache.containsKey(resource.id)) {

				mediumCache.put(resource.id, resource);
			}
			break;
		case 2:
			if (!largeCache.containsKey(resource.id)) {

				largeCache.put(resource.id, resource);
			}
			break;
		}
	}

	/**
	 * Registers three copies with indexes 0, 1 and 2, each resolving its own file and URL paths
	 * from the shared templates.
	 */
	public final void registerAllSizes(SizedResource resource) {

		register(new SizedResource(resource.id, resource.pathTemplate,
									 resource.urlTemplate, 0));
		register(new SizedResource(resource.id, resource.pathTemplate,
									 resource.urlTemplate, 1));
		register(new SizedResource(resource.id, resource.pathTemplate,
									 resource.urlTemplate, 2));
	}

	public final void loadImages() {

		// Load images for the small size
		try {

			sizeName = "small";

			smallStore.open("small icons");
			syncResources(smallCache, smallStore);

		} catch (RecordStoreException e) {
			AppLog.logWarnWithThrowable(
				"Attempting to open record store" + "small icons", e);
			throw new Error(
				"Couldn't find the resource store for: " + "small icons");
		}
		finally {
			if (smallStore != null) {
				this.smallStore.close();
			}
		}

		// Load images for the medium size
		try {

			// sizeName is set before syncing so progress messages name the size being checked,
			// e.g. "Checking for medium icons..".
			sizeName = "medium";
			this.mediumStore.open("medium icons");

			syncResources(mediumCache, mediumStore);

		} catch (RecordStoreException e) {
			AppLog.logWarnWithThrowable(
				"Attempting to instantiate record store" + "medium icons", e);
			throw new Error(
				"Couldn't find the resource store for: " + "medium icons");
		}
		finally {
			if (mediumStore != null) {
				this.mediumStore.close();
			}
		}

		// Load images for the large size
		try {

			sizeName = "large";

			largeStore.open("large icons");
			syncResources(largeCache, largeStore);

		} catch (RecordStoreException e) {
			AppLog.logWarnWithThrowable(
				"Attempting to instantiate record store" + "large icons", e);
			throw new Error(
				"Couldn't find the resource store for: " + "large icons");
		}
		finally {
			if (largeStore != null) {
				this.largeStore.close();
			}
		}
	}

	public static void setSize(int size) {

		displaySize = size;
	}

	/**
	 * Returns the image for the given key in the current display size.
	 */
	public final Image getImage(Integer key) {

		StoredItem image = null;
		Hashtable imageCache = null;

		switch (displaySize) {
		case 1:
			imageCache = mediumCache;
			break;
		case 2:
			imageCache = largeCache;
			break;
		default:
			imageCache = smallCache;
			break;

		}

		// A missing key throws IllegalArgumentException instead of returning null; the stored item
		// is cast to ImageItem3 and its payload to Image.
		if ((image = (ImageItem3)imageCache.get(key)) == null) {
			throw new IllegalArgumentException("Could not get: " + key);
		}

		return (Image)image.getPayload();
	}

	/**
	 * Passes the sync progress to every registered listener.
	 */
	protected final void reportProgress(int progress, int total) {

		// Grab the current listeners
		PopupDialog dialog;
		// Every listener is cast to PopupDialog, so each one registered must be a PopupDialog.
		for (Enumeration e = listeners.elements(); e.hasMoreElements();) {

			dialog = (PopupDialog)e.nextElement();
			dialog.setProgress(progress, total,
								 "Checking for " + sizeName + " icons..");
		}
	}
}
