/*
 * Holds a private copy of a byte array; getData returns that internal array itself, not a further
 * copy.
 */
package unnamed;

public final class ByteData implements ByteSource
{
    public ByteData(byte[] data)
    {
        this(data, data.length);
    }

    private ByteData(byte[] data, int length)
    {
        this.data = new byte[length];
        System.arraycopy(data, 0, this.data, 0, length);
    }

    private byte[] data;

    public final byte[] getData()
    {
        return data;
    }
}
