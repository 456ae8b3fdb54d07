package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A folder of the server's folder hierarchy.  The class also handles the reading and writing to Java DataStreams.
 *
 */
public final class SyncFolder implements StreamSerializable
{

    private String serverId;
    private String parentId;
    private String displayName;
    private int type;

    /**
     * Parse a new SyncFolder instance from a WbxmlReader positioned on the folder's element.
     *
     * @param xmlReader The WBXML Reader to retrieve the XML settings from.
     *
     * @return Returns a new SyncFolder created from the passed WBXML binary stream.
     */
    public static SyncFolder parse(WbxmlReader xmlReader)
    {
        SyncFolder syncFolder = new SyncFolder();

        for(int depth = xmlReader.getDepth(); xmlReader.advance(); )
        {
            // Node type 3 ends an element.
            if(xmlReader.getNodeType() == 3 && depth == xmlReader.getDepth())
            {
                break;
            }

            if(depth > xmlReader.getDepth())
            {
                break;
            }

            // Node type 1 starts an element.
            if(xmlReader.getNodeType() != 1)
            {
                continue;
            }

            switch(xmlReader.getTagId())
            {
                case 1800:
                {
                    xmlReader.advance();
                    syncFolder.serverId = xmlReader.getValue();
                    break;
                }

                case 1801:
                {
                    xmlReader.advance();
                    syncFolder.parentId = xmlReader.getValue();
                    break;
                }

                case 1799:
                {
                    xmlReader.advance();
                    syncFolder.displayName = xmlReader.getValue();
                    break;
                }

                case 1802:
                {
                    xmlReader.advance();
                    syncFolder.type = Integer.parseInt(xmlReader.getValue());
                    break;
                }
            }
        }

        // The ServerId may not be longer than 64 characters
        if (syncFolder.serverId != null && syncFolder.serverId.length() > 64) 
        {
        	throw new IllegalArgumentException("ServerId must be less than 64 characters: " + syncFolder.serverId);
        }

        return syncFolder;
    }

    /**
     * @return Unique server id of the folder
     */
    public final String getServerId()
    {
        return serverId;
    }

    /**
     * Set the server id for the folder.
     *
     * @param serverId The new ServerId.
     */
    public final void setServerId(String serverId)
    {
        this.serverId = serverId;
    }

    /**
     * @return Server id of the parent for the folder
     */
    public final String getParentId()
    {
        return parentId;
    }

    /**
     * @return The Display name of this folder
     */
    public final String getDisplayName()
    {
        return displayName;
    }

    /**
     * @return The type of folder
     */
    public final int getType()
    {
        return type;
    }
    
    /**
     * Set the contents of the SyncFolder from the passed DataInputStream.
     *
     * @param dataInput Input stream to read the folder settings from.
     * @param version Version of the data format being used.
     * @throws java.io.IOException
     */
    public final void readFrom(DataInputStream dataInput, int version) throws IOException
    {
        // Versions below 100 stored the ids as integers.
        if (version < 100)
        {
            this.serverId = String.valueOf(dataInput.readInt());
            this.parentId = String.valueOf(dataInput.readInt());
        }
        else
        {
            this.serverId = dataInput.readUTF();
            this.parentId = dataInput.readUTF();
        }

        this.displayName = dataInput.readUTF();
        this.type = dataInput.readInt();
    }

    /**
     * Write out the contents of the SyncFolder to the data stream.
     *
     * @param dataOutput Output stream to write the folder settings to.
     * @throws java.io.IOException
     */
    public final void writeTo(DataOutputStream dataOutput) throws IOException
    {
        dataOutput.writeUTF(serverId);
        dataOutput.writeUTF(parentId);
        dataOutput.writeUTF(displayName);
        dataOutput.writeInt(type);
    }

    /**
     * Check folder equality based on the data being stored by the folder.
     *
     * @param obj Object to be compared
     * @return true if the objects are considered equal
     */
    public final boolean equals(Object obj)
    {
        if(!(obj instanceof SyncFolder))
        {
            return false;
        }

        SyncFolder otherFolder = (SyncFolder)obj;

        return (this.type == otherFolder.type &&
                this.displayName.equals(otherFolder.displayName) &&
                this.parentId.equals(otherFolder.parentId) &&
                this.serverId.equals(otherFolder.serverId));
    }

}
