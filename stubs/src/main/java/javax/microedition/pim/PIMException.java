// Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), used on the desktop run/test classpath only.
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String detailMessage) {
        super(detailMessage);
    }

    /** The reason code is not kept: nothing on this classpath reads it. */
    public PIMException(String detailMessage, int reason) {
        super(detailMessage);
    }
}
