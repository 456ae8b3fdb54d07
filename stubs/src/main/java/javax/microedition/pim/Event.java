// Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), used on the desktop run/test classpath only.
// Field ids are the JSR-75 values (ALARM 100 ... UID 108); only the named ones the client uses are declared.
package javax.microedition.pim;

public interface Event extends PIMItem {
    int START = 106;
    int UID = 108;

    RepeatRule getRepeat();

    void setRepeat(RepeatRule value);
}
