package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

/**
 * Defines lock and security-related settings
 */
public final class SecurityConfig
implements StreamSerializable
{
  public boolean autoSync;
  public boolean notifyOnChange;
  public long timestamp;
  public int flags;
  public boolean enabled;
  public Vector entries;
  public long lastUpdate;
  public String salt;

  public boolean flagged;

  public long sessionStart;
  public long sessionEnd;
  public int counter;
  public int version;
  public int retryCount;
  public boolean locked;

  /**
   * Creates the default settings with a freshly generated salt
   */
  public SecurityConfig()
  {
    this.timestamp = 0;

    this.sessionStart = 0;
    this.sessionEnd = 0;
    this.counter = 0;

    this.lastUpdate = 0;

    this.version = 1;

    // Initialize empty set of items
    this.entries = new Vector();

    // Generate default salt
    Random salt = new Random();
    // The default salt is a random int in hex; for example, -1 gives "ffffffff". readFrom replaces
    // it for version 309 and above.
    this.salt = Integer.toHexString(salt.nextInt());

    // Set default
    this.autoSync = true;

    this.flagged = false;
  }

  /**
   * Defines method to parse machine-independent data into the class
   *
   * @param input the stream from which to read the data
   * @param version the version of the input to be read
   */
  public final void readFrom(DataInputStream input, int version)
  throws IOException,
         RecordSerializationException
  {
    VersionedReader reader = new VersionedReader(input, version);

    // Fields are read in the same order writeTo writes them. Changing the order on either side
    // breaks stored data.
    this.timestamp = reader.readLong(0, 309, Integer.MAX_VALUE);
    this.flags     = reader.readInt (0, 309, Integer.MAX_VALUE);

    this.sessionStart = reader.readLong(0, 309, Integer.MAX_VALUE);
    this.sessionEnd = reader.readLong(0, 309, Integer.MAX_VALUE);
    this.counter = reader.readInt(0, 309, Integer.MAX_VALUE);
    this.version = reader.readInt(1, 309, Integer.MAX_VALUE);
    this.locked = reader.readBoolean(false, 309, Integer.MAX_VALUE);

    this.lastUpdate = reader.readLong(0, 309, Integer.MAX_VALUE);
    this.retryCount = reader.readInt(0, 309, Integer.MAX_VALUE);
    this.enabled = reader.readBoolean(false, 309, Integer.MAX_VALUE);

    // entries and salt exist only from version 309. Older data keeps the empty vector and
    // generated salt from the constructor.
    if (version >= 309 &&
        version < Integer.MAX_VALUE)
    {
      this.entries = RecordSerializer.readVector(input);
      String salt;
      if (!StringUtil.isNullOrEmpty(salt = input.readUTF()))
      {
        this.salt = salt;
      }
      else
      {
        // An empty salt fails the whole read; it does not fall back to the generated one.
        throw new RecordSerializationException("salt missing when deserializing SecurityConfig");
      }
    }

    // Present from format version 704
    if (version >= 704)
    {
      // flagged is read straight from the stream, and only for version 704 and above.
      this.flagged = input.readBoolean();
    }

    // The rest is present from format version 720
    if (version < 720)
    {
      // Data older than 720 keeps the constructor defaults: autoSync true and notifyOnChange
      // false.
      return;
    }

    this.autoSync = reader.readBoolean(true, 720, Integer.MAX_VALUE);
    this.notifyOnChange = reader.readBoolean(false, 720, Integer.MAX_VALUE);
  }

  /**
   * Writes all settings in the current format
   *
   * @param output the stream to which to write serialized data
   */
  public final void writeTo(DataOutputStream output)
  throws IOException,
         RecordSerializationException
  {
    // Always writes the newest layout, every optional field included, so the output must be read
    // back with a version of 720 or more.
    output.writeLong(timestamp);
    output.writeInt(flags);

    output.writeLong(this.sessionStart);
    output.writeLong(this.sessionEnd);
    output.writeInt(this.counter);
    // This is the object's own version field, not the format version that readFrom takes.
    output.writeInt(this.version);
    output.writeBoolean(this.locked);

    output.writeLong(lastUpdate);
    output.writeInt(retryCount);
    output.writeBoolean(enabled);

    RecordSerializer.writeVector(this.entries, output);
    output.writeUTF(this.salt);

    output.writeBoolean(this.flagged);
    output.writeBoolean(this.autoSync);
    output.writeBoolean(this.notifyOnChange);
  }
} // end of SecurityConfig class
