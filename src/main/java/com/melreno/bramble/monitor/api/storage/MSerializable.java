package com.melreno.bramble.monitor.api.storage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serializer writes these by class name and rebuilds them, so deserialize must consume exactly the
 * fields serialize produced, in the same order.
 */
public interface MSerializable
{
    /**
     * Write to stream.
     *
     * @param     stream    output stream
     */
    void serialize(DataOutputStream stream)
        throws SerializationException, IOException;

    /**
     * Read from stream.
     *
     * @param stream      input stream
     * @param version     value stored ahead of the object's data in the stream
     */
	void deserialize(DataInputStream stream, int version)
        throws SerializationException, IOException;
}
