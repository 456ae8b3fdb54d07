package unnamed;

import java.util.Vector;

/**
 * Thrown when the email address that the user puts in doesn't match
 * what the server gave us.
 */
public final class EmailMismatchException
    extends SyncException {

    private String address;

    private Vector addresses;

    public EmailMismatchException( String address, Vector addresses ) {
        // Passes true as SyncException's second argument. The entered address and the server's
        // list are kept and returned as given.
        super( "The email address entered did not match the address provided by the server.", true );

        this.address = address;
        this.addresses = addresses;
    }

    public final Vector getAddresses() {
        return addresses;
    }

    public final String getAddress() {
        return address;
    }
}
