package unnamed;

/**
 * Data structure containing information about a device's currently connected transport.
 *
 */
public final class TransportInfo
{

    /**
     * The type of transport that's being used.
     */
    public int type;

    /**
     * The transport's name.
     */
    public String name;

    /**
     * Utility function for converting an integer transport to a name.
     *
     * @param transportType Device transport type
     * @return The "pretty" transport name
     */
    public static String getTypeName(int transportType)
    {
        switch(transportType)
        {
            case 0:
            {
                return "BlackBerry Internet Service (BIS)";
            }

            case 1:
            {
                return "TCP/IP";
            }

            case 2:
            {
                return "Wi-Fi";
            }

            case 3:
            {
                return "Wireless Access Protocol (WAP)";
            }

            case 4:
            {
                return "BlackBerry Enterprise Server (BES)";
            }

            default:
            {
                return "";
            }
        }
    }

    /**
     * Constructor for this container class.
     *
     * @param type The transport's type.
     * @param name The transport's name.
     */
    public TransportInfo(int type, String name)
    {
        this.type = type;
        this.name = name;
    }

}
