package unnamed;

/**
 * Thrown if the server replies that a provisioning handshake needs to be
 * completed before the user can continue.
 */
public final class ProvisionRequiredException extends RuntimeException {
    
    /**
     * Carries no details. The message is always the same.
     */
    public ProvisionRequiredException() {
        super("Server requires that a Provision command be sent " +
              "before continuing");
    }
}
