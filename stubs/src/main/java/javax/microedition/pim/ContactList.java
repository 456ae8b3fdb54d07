// Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), used on the desktop run/test classpath only.
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();

    void removeContact(Contact contact) throws PIMException;
}
