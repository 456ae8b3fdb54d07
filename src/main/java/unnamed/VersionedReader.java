package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Reads values from a DataInputStream only when the stored version lies in
 * the given range, otherwise returns the default.
 */
public final class VersionedReader {

    private DataInputStream input;
    private int version;

    /**
     * Create a new VersionedReader with the given version
     */
    public VersionedReader(DataInputStream input, int version) {
        this.input = input;
        this.version = version;
    }

    /**
     * Return the string to be used for the current version
     */
    public final String readString(String defaultValue, int startVersion, int endVersion)
    throws IOException {
        // The range is half-open. Version 5 reads for (3, 6) but gets the default for (3, 5).
        // Nothing is consumed when out of range, so calls must follow the order the values were
        // written.
        return (version >= startVersion && version < endVersion)
                ? input.readUTF() : defaultValue;
    }

    /**
     * Return the int to be used for the current version
     */
    public final int readInt(int defaultValue, int startVersion, int endVersion) throws IOException {
        return (version >= startVersion && version < endVersion)
                ? input.readInt() : defaultValue;
    }

    /**
     * Return the long to be used for the current version
     */
    public final long readLong(long defaultValue, int startVersion, int endVersion)
    throws IOException {
        return (version >= startVersion && version < endVersion)
                ? input.readLong() : defaultValue;
    }

    /**
     * Return the boolean to be used for the current version
     */
    public final boolean readBoolean(boolean defaultValue, int startVersion, int endVersion)
    throws IOException {
        return (version >= startVersion && version < endVersion)
                ? input.readBoolean() : defaultValue;
    }

    /**
     * Return the vector to be used for the current version
     */
    public final Vector readVector(Vector defaultValue, int endVersion) {
        // Vectors exist from version 1 on. Unlike the other readers, this one declares no
        // IOException.
        return (version >= 1 && version < endVersion)
                ? RecordSerializer.readVector(input) : defaultValue;
    }

    /**
     * Return the object to be used for the current version, or null
     */
    public final Object readObject(int endVersion) {
        // Objects exist only from version 200 on; earlier versions yield null.
        return (version >= 200 && version < endVersion)
                ? RecordSerializer.readObject(input) : null;
    }

}
