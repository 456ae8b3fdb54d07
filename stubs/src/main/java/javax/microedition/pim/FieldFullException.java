// Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), used on the desktop run/test classpath only.
// The in-memory lists hold any number of values per field, so nothing here throws it; the client
// only catches it.
package javax.microedition.pim;

public class FieldFullException extends RuntimeException {
}
