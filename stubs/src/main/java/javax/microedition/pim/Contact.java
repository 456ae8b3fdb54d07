// Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), used on the desktop run/test classpath only.
// Field ids are the JSR-75 values (ADDR 100 ... URL 118); only the named ones the client uses are declared.
package javax.microedition.pim;

public interface Contact extends PIMItem {
    int BIRTHDAY = 101;
    int EMAIL = 103;
    int NAME = 106;
    int NICKNAME = 107;
    int NOTE = 108;
    int ORG = 109;
    int PHOTO = 110;
    int TEL = 115;
    int TITLE = 116;
    int UID = 117;
    int URL = 118;

    int NAME_FAMILY = 0;
    int NAME_GIVEN = 1;
    int NAME_OTHER = 2;
    int NAME_PREFIX = 3;
    int NAME_SUFFIX = 4;
}
