package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An interface providing the facility for writing objects to a stream.
 *
 */
public interface StreamSerializable {

    /**
     * Write this objects data to the passed stream.
     *
     * @param ds DataOutputStream the stream onto which the data is to be written.
     *
     * @exception IOException If there was a problem writing to the stream.
     * @exception SerializationException If there was a problem serializing the object.
     */
    void writeTo(DataOutputStream ds) throws IOException, SerializationException;

    /**
     * Read this object's data from the passed stream.
     *
     * @param ds DataInputStream the stream from which the data is to be read.
     * @param version int the version of the object being read.
     *
     * @exception IOException If there was a problem reading from the stream.
     * @exception SerializationException If there was a problem serializing the object.
     */
    void readFrom(DataInputStream ds, int version) throws IOException, SerializationException;

}
