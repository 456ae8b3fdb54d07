package com.melreno.bramble.monitor.api.storage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.MessageBus;

/**
 * Utility class to used to serialize/deserialize objects to/from a byte array.
 *
 */
public class Serializer
{

	/**
	 * Convert an object to its byte array representation.  Supported types
	 * are Integer, Byte, byte[], String, Date, Long, Boolean and null.  This
	 * can also serialize Vectors, Hashtables, and instances of MSerializable
	 * containing any of the above types of members.
	 */
    public static byte[] toBytes(Object object)
        throws SerializationException
    {
        // Containers recurse through writeObject, so the result holds the whole object graph. For
        // example, Integer 5 becomes the five bytes 01 00 00 00 05.
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        writeObject(object, out);
        return bout.toByteArray();
    }

    /**
     * Every value is written as one type tag byte followed by its payload. readObject must switch
     * on the same tags in the same layouts.
     */
    private static void writeObject(Object object, DataOutputStream out)
        throws SerializationException
    {
        try {
            if (object instanceof Vector) {
                // A Vector
                out.writeByte(TYPE_VECTOR);
                Serializer.writeVector((Vector)object, out);
            } else if (object instanceof Integer) {
                // An Integer
                out.writeByte(TYPE_INT);
                out.writeInt(((Integer)object).intValue());
            } else if (object instanceof Byte) {
                // A Byte
                out.writeByte(TYPE_BYTE);
                out.writeByte(((Byte)object).byteValue());
            } else if (object instanceof byte[]) {
                // A byte array
                out.writeByte(TYPE_BYTE_ARRAY);
                Serializer.writeByteArray((byte[])object, out);
            } else if (object instanceof Hashtable) {
                // A Hashtable
                out.writeByte(TYPE_HASHTABLE);
                Hashtable table = (Hashtable)object;
                try {
                    // Layout is a count followed by alternating key and value, each fully tagged.
                    // Pairs come out in the Hashtable's enumeration order, not insertion order.
                    out.writeInt(table.size());
                    Enumeration keys = table.keys();
                    while (keys.hasMoreElements()) {
                        Object key = keys.nextElement();
                        writeObject(key, out);
                        Object value = table.get(key);
                        writeObject(value,out);
                    }
                } catch (IOException e) {
                    // There isn't much we can do here...
                    throw new SerializationException("Unexpected IOException writing to outputstream: " +
                                             e.getMessage());
                }
            } else if (object instanceof String) {
                // A String
                out.writeByte(TYPE_STRING);
                // writeUTF limits a string to 65535 encoded bytes. A longer one raises
                // UTFDataFormatException, which surfaces as SerializationException.
                out.writeUTF((String)object);
            } else if (object instanceof MSerializable) {
                // A class that implements MSerializable
                out.writeByte(TYPE_SERIALIZABLE);
                MSerializable serializable =
                		(MSerializable)object;

                // Write out the name of class first
                out.writeUTF(object.getClass().getName());

                // Then a fixed value that readObject hands on to deserialize
                out.writeInt(120);

                // Then write out the data from the class
                try {
					serializable.serialize(out);
				} catch (IOException e) {
					throw new SerializationException("Unexpected IOException writing to outputstream: " +
                                             e.getMessage());
				}
            } else if (object instanceof java.util.Date) {
                // A Date
                out.writeByte(TYPE_DATE);
                out.writeLong(((Date)object).getTime());
            } else if (object instanceof Long) {
                // A Long
                out.writeByte(TYPE_LONG);
                out.writeLong(((Long)object).longValue());
            } else if (object instanceof Boolean) {
                // A Boolean
                out.writeByte(TYPE_BOOLEAN);
                out.writeBoolean(((Boolean)object).booleanValue());
            } else if (object == null) {
                // Checked last, since instanceof is false for null and no earlier branch can match
                // it.
                out.writeByte(TYPE_NULL);
            } else {
                // This is an IllegalArgumentException, not a SerializationException, so callers
                // catching only the latter will not see it.
                throw new IllegalArgumentException("Unsupported class type: " +
                                                   object.getClass().toString());
            }
        } catch (IOException e) {
            // There isn't much we can do here...
            throw new SerializationException("Unexpected IOException writing to outputstream: " +
                                             e.getMessage());
        }
    }

    /**
     * Attempt to reconstruct an object from the given stream, in the format
     * written by toBytes().
     *
     */
	public static Object readObject(DataInputStream in)
        throws SerializationException
    {
        try {
            // A tag not listed below ends in SerializationException. A stream that ends early
            // raises EOFException, reported the same way.
            byte type = in.readByte();
            Object object = null;
            switch (type) {
                case TYPE_NULL:
                    object = null;
                    break;
                case TYPE_INT:
                    // A Integer
                    object = new Integer(in.readInt());
                    break;
                case TYPE_BYTE:
                    // A Byte
                    object = new Byte(in.readByte());
                    break;
                case TYPE_BYTE_ARRAY:
                    object = Serializer.readByteArray(in);
                    break;
                case TYPE_VECTOR:
                    // A Vector
                    object = Serializer.readVector(in);
                    break;
                case TYPE_HASHTABLE:
                    object = Serializer.readHashtable(in);
                    break;
                case TYPE_STRING:
                    // A String
                    object = in.readUTF();
                    break;
                case TYPE_SERIALIZABLE:
                    // A class that implements MSerializable
                    String className = in.readUTF();
                    // Despite its name, this is the number written after the class name, not a
                    // length.
                    int size = in.readInt();
                    try {
                        Class myClass = Class.forName(className);
                        if (!MSerializable.class.isAssignableFrom(myClass)) {
                            throw new SerializationException("Class is not MSerializable: " + className);
                        }
                        // An instance found by MessageBus is filled in place. Otherwise the class
                        // needs an accessible no-argument constructor. A class that does not
                        // implement MSerializable is rejected before it is instantiated.
                        MSerializable serializable =
                            MessageBus.findInstance(myClass);
                        if(serializable == null) {
                            serializable = (MSerializable)myClass.newInstance();
                        }
                         // So we don't have to buffer the data for the class,
                        // we'll just pass the input stream back to the class
                        // to read its own fields..
                        serializable.deserialize(in, size);
                        object = serializable;
                    } catch (ClassNotFoundException e) {
                        throw new SerializationException("Unknown class name: " + className);
                    } catch (InstantiationException e) {
                        throw new SerializationException("Couldn't instantiate an instance of: " + className);
                    } catch (IllegalAccessException e) {
                        throw new SerializationException("Serializer class does not have access to " +
                                                "class of type:" + className);
                    }
                    break;
                case TYPE_DATE:
                    object = new java.util.Date(in.readLong());
                    break;
                case TYPE_LONG:
                    object = new Long(in.readLong());
                    break;
                case TYPE_BOOLEAN:
                    object = new Boolean(in.readBoolean());
                    break;
                default:
                    throw new SerializationException("Unexpected object type: " + type);
            }
            return object;
        } catch (IOException e) {
            // There isn't much we can do here...
            throw new SerializationException("Unexpected IOException reading from input stream: " +
                                             e.getMessage());
        }
    }


    /**
     * Write a vector to an outputstream
     */
    public static void writeVector(Vector vector, DataOutputStream out)
        throws SerializationException
    {
        try {
            // Count first, then each element tagged. A Vector holding one null is 05 00 00 00 01
            // 00, six bytes.
            out.writeInt(vector.size());

            Enumeration elements = vector.elements();
            while(elements.hasMoreElements()) {
                Object member = elements.nextElement();
                writeObject(member, out);
            }
        } catch (IOException e) {
            // There isn't much we can do here...
            throw new SerializationException("Unexpected IOException writing to outputstream: " +
                                             e.getMessage());
        }
    }

    /**
     * Read a vector from an inputstream
     */
    public static Vector readVector(DataInputStream in)
        throws SerializationException
    {
        try {
            int size = in.readInt();
            // The count is taken from the stream unchecked; a negative value makes the Vector
            // constructor throw IllegalArgumentException.
            Vector vector = new Vector(size);
            for(int i=0; i<size; i++) {
                vector.addElement(readObject(in));
            }
            return vector;
        } catch (IOException e) {
            // There isn't much we can do here...
            throw new SerializationException("Unexpected IOException reading from input stream: " +
                                             e.getMessage());
        }
    }

    /**
     * Read a hashtable from an InputStream.
     */
    private static Hashtable readHashtable(DataInputStream in)
        throws SerializationException
    {
        try {
            int size = in.readInt();
            // A negative count throws IllegalArgumentException. A null key or value read back
            // makes Hashtable.put throw NullPointerException.
            Hashtable table = new Hashtable(size);
            for (int i=0; i<size; i++) {
                Object key = readObject(in);
                Object value = readObject(in);
                table.put(key, value);
            }
            return table;
        } catch (IOException e) {
            // There isn't much we can do here...
            throw new SerializationException("Unexpected IOException reading from input stream: " +
                                             e.getMessage());
        }
    }

    /**
     * Write a byte array to an outputstream
     */
    public static void writeByteArray(byte[] object, DataOutputStream out)
        throws SerializationException
    {
		try {
			// Length prefix, then one byte per element. A 3-byte array takes 7 bytes.
			out.writeInt(object.length);
			for(int i=0; i<object.length; i++) {
				out.writeByte(object[i]);
			}
		} catch (IOException e) {
			throw new SerializationException("Unexpected IOException writing to outputstream: " +
			    									 e.getMessage());
		}
    }

    /**
     * Read a byte array from an inputstream
     */
    public static byte[] readByteArray(DataInputStream in)
        throws SerializationException
    {
		try {
			int length = in.readInt();

			// A negative length read from the stream throws NegativeArraySizeException.
			byte[] bytes = new byte[length];

			for(int i=0; i<length; i++) {
				bytes[i] = in.readByte();
			}
			return bytes;
		} catch (IOException e) {
			// There isn't much we can do here...
			throw new SerializationException("Unexpected IOException reading from input stream: " +
			                                 e.getMessage());
		}
    }
    ///////////////////////////////////////////////////////////////////////////
    // Private Constants
    ///////////////////////////////////////////////////////////////////////////

    // The byte used to signal the object type
    private static final byte TYPE_NULL             = (byte)0;
    private static final byte TYPE_INT              = (byte)1;
    private static final byte TYPE_BYTE             = (byte)2;
    private static final byte TYPE_STRING            = (byte)3;
    private static final byte TYPE_SERIALIZABLE    = (byte)4;
    private static final byte TYPE_VECTOR         = (byte)5;
    private static final byte TYPE_HASHTABLE         = (byte)6;
    private static final byte TYPE_DATE             = (byte)7;
    private static final byte TYPE_LONG             = (byte)8;
    private static final byte TYPE_BOOLEAN          = (byte)9;
    /**
     * Tags are part of the stored format; reassigning one breaks earlier data. Values 10 to 15 are
     * unassigned.
     */
    private static final byte TYPE_BYTE_ARRAY       = (byte)16;
}
