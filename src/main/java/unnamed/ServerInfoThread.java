/*
 * Runs a credential check on its own thread and passes the outcome to the owning form. The
 * connection settings are configured first, then SyncClient is asked for the server's protocol
 * details. Success yields a text naming the server and protocol version. Each exception type is
 * turned into a failure message, or into the address mismatch report.
 */
package unnamed;

/**
 * The following class is a thread used to get information about the
 * server.
 */
final class ServerInfoThread extends Thread {

    private final VerifyCredentialsForm owner;

    ServerInfoThread(VerifyCredentialsForm owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            String protocol = "Unable to get server information.";

            // The connection manager must be configured with the form's settings before the verify
            // call, because that call uses the connection.
            ConnectionManager.getInstance().configure(VerifyCredentialsForm.settingsOf(owner));
            ProtocolInfo res = SyncClient.verifyCredentials(VerifyCredentialsForm.settingsOf(owner));

            // A null result still counts as success, but with the default "Unable to get server
            // information." text.
            if (res != null) {

                String version;
                if (res.serverName != null) {
                    version = "Server version: " + res.serverName + "\r\n";
                } else {
                    version = "Server version: unknown";
                }

                // Codes 1, 2 and 3 map to versions 2.5, 12.0 and 12.1; any other code is reported
                // as Unknown.
                switch (res.protocolVersion) {
                case 1:
                    protocol = version + "Protocol Version: 2.5";
                    break;
                case 2:
                    protocol = version + "Protocol version: 12.0";
                    break;
                case 3:
                    protocol = version + "Protocol version: 12.1";
                    break;
                default:
                    protocol = version + "Protocol version: Unknown";

                }
            }

            VerifyCredentialsForm.reportResult(owner, true, protocol);

        } catch (AuthFailedException e1) {
            VerifyCredentialsForm.reportResult(owner, false, e1.getMessage());

        } catch (EmailMismatchException mme) {
            // Reports the mismatch using the overload that takes the address and the address list,
            // not a message.
            VerifyCredentialsForm.reportResult(owner, mme.getAddress(), mme.getAddresses());

        } catch (SyncException se) {
            VerifyCredentialsForm.reportResult(owner, false, se.getMessage());

        } catch (Exception e1) {
            final String rawMessage = e1.toString();
            String message = (rawMessage == null) ? "" : rawMessage;
            // DNS failures are replaced by a fixed hint. For other I/O errors the class name
            // prefix is removed, so "java.io.IOException: timeout" becomes " timeout", keeping its
            // leading space.
            if (message.indexOf("DNSException") != -1 ||
                    message.indexOf("UnresolvedAddressException") != -1) {
                message = "DNS lookup failed.  Check server host name.";
            } else if (message.indexOf("java.io.IOException:") != -1) {
                message = message.substring(message.indexOf("java.io.IOException:") + + "java.io.IOException:".length());
            }

            VerifyCredentialsForm.reportResult(owner, false, message);
        }
    }

}
