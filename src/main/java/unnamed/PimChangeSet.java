/*
 * Bundles the saved state of one PIM list, namely its index, an id map, a hashed list and change
 * records, and streams it as an int followed by a Hashtable and two Vectors. The no-args
 * constructor leaves the index at -1 and the collections null until readFrom() fills them, which
 * is how PersistSyncContext gets it back from the store.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the change state of a PIM list.
 */
public final class PimChangeSet implements StreamSerializable {

    private Hashtable idStore = null;
    private int pimListIndex = -1;
    private Vector hashedPimList = null;
    private Vector changeRecords = null;

    /**
     * No-args constructor for deserialization.
     */
    public PimChangeSet() {
    }

    public PimChangeSet(int pimListIndex, Hashtable idStore,  Vector hashedPimList,
            Vector changeRecords) {
        this.pimListIndex = pimListIndex;
        this.idStore = idStore;
        this.changeRecords = changeRecords;
        this.hashedPimList = hashedPimList;
    }

    /**
     * The getters hand out the held objects themselves, so changing them alters this change set.
     */
    public Vector getChangeRecords() {
        return changeRecords;
    }

    public Hashtable getIdStore() {
        return idStore;
    }

    public int getPimListIndex() {
        return pimListIndex;
    }

    public Vector getHashedPimList() {
        return hashedPimList;
    }

    /**
     * Only non-null collections contribute their sizes to the summary; the index is always shown.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();

        result.append("pimListIndex: " + pimListIndex);

        if (idStore != null) {
            result.append("hashIdStore: " + idStore.size());
        }

        if (changeRecords != null) {
            result.append("change records: " + changeRecords.size());
        }

        if (hashedPimList != null) {
            result.append("hashedPimList: " + hashedPimList.size());
        }

        return result.toString();
    }

    /**
     * Reads the fields in exactly the order writeTo() writes them; changing either order would
     * make stored data unreadable.
     */
    public void readFrom(DataInputStream in, int length) throws IOException, SerializationException {
        /* Read the list index */
        pimListIndex = in.readInt();
        idStore = Serializer.readHashtable(in);
        hashedPimList = Serializer.readVector(in);
        changeRecords = Serializer.readVector(in);
    }

    /**
     * Writes the index first, then the map and the two Vectors through Serializer, matching
     * readFrom().
     */
    public void writeTo(DataOutputStream out) throws IOException, SerializationException {
        out.writeInt(pimListIndex);
        Serializer.writeHashtable(idStore, out);
        Serializer.writeVector(hashedPimList, out);
        Serializer.writeVector(changeRecords, out);
    }
}
