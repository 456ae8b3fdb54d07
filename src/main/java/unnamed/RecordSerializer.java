/*
 * Converts values to and from a tagged binary form on DataOutputStream and DataInputStream, and
 * separately wraps whole byte arrays with a one-byte marker saying whether CipherUtil encryption
 * was applied. writeObject writes a type tag and then the value, recursing through writeVector and
 * writeHashtable for containers; readObject reads the tag and dispatches to the matching reader,
 * so both sides must agree on every tag. Checked exceptions leave through rethrowUnchecked, so
 * callers can receive RecordSerializationException from methods that do not declare it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RecordSerializer
{
    /**
     * Prefixes the array with 126 when it was encrypted first and 127 when left plain; null and
     * empty arrays are returned unchanged and get no marker. A 3-byte input with encrypt false
     * gives 4 bytes: 127 then the original three.
     */
    public static byte[] encode(byte[] array, boolean encrypt)
    {
        if (array != null && array.length >= 1)
        {
            if (encrypt)
            {
                array = CipherUtil.encrypt(array);
            }
            final byte[] array2 = new byte[array.length + 1];
            byte marker;
            if (encrypt)
            {
                marker = 126;
            }
            else
            {
                marker = 127;
            }
            array2[0] = marker;
            System.arraycopy(array, 0, array2, 1, array.length);
            return array2;
        }
        return array;
    }

    /**
     * Reverses encode from the first byte: 126 strips it and decrypts the rest, 127 only strips
     * it, and any other first byte returns the array as is.
     */
    public static byte[] decode(final byte[] array)
    {
        if (array != null && array.length >= 1)
        {
            final byte marker = array[0];
            boolean encrypted;
            if (marker == 126)
            {
                encrypted = true;
            }
            else
            {
                if (marker != 127)
                {
                    return array;
                }
                encrypted = false;
            }
            byte[] decrypt = new byte[array.length - 1];
            System.arraycopy(array, 1, decrypt, 0, array.length - 1);
            if (encrypted)
            {
                decrypt = CipherUtil.decrypt(decrypt);
            }
            return decrypt;
        }
        return array;
    }

    /**
     * Writes one tagged value, nested containers included, into a fresh array that carries no
     * encode marker.
     */
    public static byte[] toBytes(final Object o) throws RecordSerializationException
    {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        writeObject(o, new DataOutputStream(byteArrayOutputStream));
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Tags: 0 null, 1 Integer, 2 Byte, 3 String, 4 StreamSerializable, 5 Vector, 6 Hashtable, 7
     * Date as milliseconds, 8 Long, 9 Boolean, 16 byte array. Any other class raises
     * IllegalArgumentException, and a new type needs a matching case in readObject.
     */
    public static void writeObject(final Object object, final DataOutputStream dataOutputStream)
    {
        try
        {
            try
            {
                if (object instanceof Vector)
                {
                    dataOutputStream.writeByte(5);
                    writeVector((Vector)object, dataOutputStream);
                    return;
                }
                if (object instanceof Integer)
                {
                    dataOutputStream.writeByte(1);
                    dataOutputStream.writeInt(((Integer)object).intValue());
                    return;
                }
                if (object instanceof Byte)
                {
                    dataOutputStream.writeByte(2);
                    dataOutputStream.writeByte(((Byte)object).byteValue());
                    return;
                }
                // Byte arrays are an int length followed by the bytes one at a time, as
                // readByteArray reads them.
                if (object instanceof byte[])
                {
                    dataOutputStream.writeByte(16);
                    final byte[] array = (byte[])object;
                    try
                    {
                        dataOutputStream.writeInt(array.length);
                        for (int i = 0; i < array.length; ++i)
                        {
                            dataOutputStream.writeByte(array[i]);
                        }
                    }
                    catch (IOException ex)
                    {
                        throw new RecordSerializationException("Unexpected IOException writing to outputstream: " + ex.getMessage());
                    }
                    return;
                }
                if (object instanceof Hashtable)
                {
                    dataOutputStream.writeByte(6);
                    writeHashtable((Hashtable)object, dataOutputStream);
                    return;
                }
                if (object instanceof String)
                {
                    // writeUTF stores a two-byte length, so a string over 65535 encoded bytes
                    // raises UTFDataFormatException, reported as RecordSerializationException.
                    dataOutputStream.writeByte(3);
                    dataOutputStream.writeUTF((String)object);
                    return;
                }
                if (object instanceof StreamSerializable)
                {
                    // Stores the concrete class name so readObject can instantiate it, and an int
                    // that readObject passes to readFrom as the version, before the object writes
                    // its own fields.
                    dataOutputStream.writeByte(4);
                    dataOutputStream.writeUTF(object.getClass().getName());
                    dataOutputStream.writeInt(726);
                    ((StreamSerializable)object).writeTo(dataOutputStream);
                    return;
                }
                if (object instanceof Date)
                {
                    dataOutputStream.writeByte(7);
                    dataOutputStream.writeLong(((Date)object).getTime());
                    return;
                }
                if (object instanceof Long)
                {
                    dataOutputStream.writeByte(8);
                    dataOutputStream.writeLong(((Long)object).longValue());
                    return;
                }
                if (object instanceof Boolean)
                {
                    dataOutputStream.writeByte(9);
                    dataOutputStream.writeBoolean(((Boolean)object).booleanValue());
                    return;
                }
                // null fails every instanceof test above, so it is checked last.
                if (object == null)
                {
                    dataOutputStream.writeByte(0);
                    return;
                }
                throw new IllegalArgumentException("Unsupported class type: " + object.getClass().toString());
            }
            catch (IOException ex)
            {
                throw new RecordSerializationException("Unexpected IOException writing to outputstream: " + ex.getMessage());
            }
        }
        catch (Throwable t)
        {
            // The call never returns normally; rethrowUnchecked throws the original throwable, and
            // the throw only satisfies the compiler.
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Reads exactly one tagged value; trailing bytes are ignored. An array still carrying an
     * encode marker fails as an unexpected object type, since 126 and 127 are not tags.
     */
    public static Object fromBytes(final byte[] array) throws RecordSerializationException
    {
        final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(array);
        return readObject(new DataInputStream(byteArrayInputStream));
    }

    /**
     * A stream that ends early raises EOFException, which is reported as
     * RecordSerializationException.
     */
    public static Object readObject(final DataInputStream dataInputStream)
    {
        try
        {
            try
            {
                final byte type = dataInputStream.readByte();
                switch (type)
                {
                    case 1:
                        return new Integer(dataInputStream.readInt());
                    case 2:
                        return new Byte(dataInputStream.readByte());
                    case 16:
                        return readByteArray(dataInputStream);
                    case 3:
                        return dataInputStream.readUTF();
                    case 5:
                        return readVector(dataInputStream);
                    case 6:
                        return readHashtable(dataInputStream);
                    case 7:
                        return new Date(dataInputStream.readLong());
                    case 8:
                        return new Long(dataInputStream.readLong());
                    case 9:
                        return new Boolean(dataInputStream.readBoolean());
                    case 4:
                        // Reads back the class name and version int that writeObject stored for
                        // tag 4.
                        final String className = dataInputStream.readUTF();
                        final int version = dataInputStream.readInt();
                        try
                        {
                            // The named class needs an accessible no-argument constructor and must
                            // implement StreamSerializable, which is checked before it is
                            // instantiated.
                            final Class streamClass = Class.forName(className);
                            if (!StreamSerializable.class.isAssignableFrom(streamClass))
                            {
                                throw new RecordSerializationException("Class is not StreamSerializable: " + className);
                            }
                            final StreamSerializable streamSerializable = (StreamSerializable)streamClass.newInstance();
                            // readFrom must consume exactly the bytes writeTo produced, since the
                            // next value in a Vector or Hashtable is read from wherever it stops.
                            streamSerializable.readFrom(dataInputStream, version);
                            return streamSerializable;
                        }
                        catch (ClassNotFoundException ex)
                        {
                            throw new RecordSerializationException("Unknown class name: " + className);
                        }
                        catch (InstantiationException ex)
                        {
                            throw new RecordSerializationException("Couldn't instantiate an instance of: " + className);
                        }
                        catch (IllegalAccessException ex)
                        {
                            throw new RecordSerializationException("Serializer class does not have access to class of type:" + className);
                        }
                    case 0:
                        return null;
                    default:
                        throw new RecordSerializationException("Unexpected object type: " + type);
                }
            }
            catch (IOException ex)
            {
                throw new RecordSerializationException("Unexpected IOException reading from input stream: " + ex.getMessage());
            }
        }
        catch (Throwable t)
        {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Writes the count and then each element with its own tag, so elements may mix types and nest.
     * A Vector of Integer 7 and null becomes count 2, tag 1, int 7, tag 0.
     */
    public static void writeVector(final Vector vector, final DataOutputStream dataOutputStream) throws RecordSerializationException
    {
        try
        {
            dataOutputStream.writeInt(vector.size());
            final Enumeration<Object> elements = vector.elements();
            while (elements.hasMoreElements())
            {
                writeObject(elements.nextElement(), dataOutputStream);
            }
        }
        catch (IOException ex)
        {
            throw new RecordSerializationException("Unexpected IOException writing to outputstream: " + ex.getMessage());
        }
    }

    /**
     * Reads the count and then that many tagged values in order; a negative count makes the Vector
     * constructor throw IllegalArgumentException.
     */
    public static Vector readVector(final DataInputStream dataInputStream)
    {
        try
        {
            try
            {
                final int count = dataInputStream.readInt();
                final Vector vector = new Vector(count);
                for (int i = 0; i < count; ++i)
                {
                    vector.addElement(readObject(dataInputStream));
                }
                return vector;
            }
            catch (IOException ex)
            {
                throw new RecordSerializationException("Unexpected IOException reading from input stream: " + ex.getMessage());
            }
        }
        catch (Throwable t)
        {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Writes the count, then key and value pairs in the Hashtable's enumeration order, so equal
     * tables may produce different bytes yet read back equal.
     */
    public static void writeHashtable(final Hashtable hashtable, final DataOutputStream dataOutputStream) throws RecordSerializationException
    {
        try
        {
            dataOutputStream.writeInt(hashtable.size());
            final Enumeration<Object> keys = hashtable.keys();
            while (keys.hasMoreElements())
            {
                final Object nextElement = keys.nextElement();
                writeObject(nextElement, dataOutputStream);
                writeObject(hashtable.get(nextElement), dataOutputStream);
            }
        }
        catch (IOException ex)
        {
            throw new RecordSerializationException("Unexpected IOException writing to outputstream: " + ex.getMessage());
        }
    }

    public static Hashtable readHashtable(final DataInputStream dataInputStream) throws RecordSerializationException
    {
        try
        {
            final int count = dataInputStream.readInt();
            final Hashtable hashtable = new Hashtable(count);
            for (int i = 0; i < count; ++i)
            {
                // Arguments are evaluated left to right, so the key is read before its value, as
                // written. Hashtable rejects null, so a pair containing tag 0 makes put throw
                // NullPointerException.
                hashtable.put(readObject(dataInputStream), readObject(dataInputStream));
            }
            return hashtable;
        }
        catch (IOException ex)
        {
            throw new RecordSerializationException("Unexpected IOException reading from input stream: " + ex.getMessage());
        }
    }

    /**
     * Allocates the length read from the stream, then fills it byte by byte; a short stream ends
     * with EOFException.
     */
    private static byte[] readByteArray(final DataInputStream dataInputStream) throws RecordSerializationException
    {
        try
        {
            final byte[] array = new byte[dataInputStream.readInt()];
            for (int i = 0; i < array.length; ++i)
            {
                array[i] = dataInputStream.readByte();
            }
            return array;
        }
        catch (IOException ex)
        {
            throw new RecordSerializationException("Unexpected IOException reading from input stream: " + ex.getMessage());
        }
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T
    {
        // The cast to T is erased, so the throwable is thrown unchanged; the RuntimeException
        // return type lets callers write throw rethrowUnchecked(t).
        throw (T)thrown;
    }
}
