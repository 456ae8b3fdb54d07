package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

import stubs.licence.LicenceServer;

/**
 * Job 1, the setup wizard's autodiscovery, through the whole MIDlet: on first start the notices,
 * the licence and the network screen (its detection test asks the licence stand-in); then the server screen gets only the e-mail address, user
 * and password, and Next runs autodiscovery (ServerConfigScreen.startAutodiscovery). The address
 * alice@localhost:PORT makes Method 3 post to http://autodiscover.localhost:PORT/autodiscover/
 * autodiscover.xml, the stand-in; the server URL of its answer is what the wizard stores.
 */
public class AutodiscoveryJobTest {

    static {
        try {
            // autodiscover.localhost is this machine (as /etc/hosts would say), for this JVM only
            File hosts = File.createTempFile("hosts", ".txt");
            hosts.deleteOnExit();
            Files.write(hosts.toPath(), "127.0.0.1 localhost autodiscover.localhost\n".getBytes("US-ASCII"));
            System.setProperty("jdk.net.hosts.file", hosts.getPath());
            // The stand-in speaks plain HTTP: the https tries (Methods 1 and 2) reach it as TLS
            // handshakes it never answers; its JDK server drops a request not read within 3 s,
            // so they fail as on a phone whose https connection is refused.
            System.setProperty("sun.net.httpserver.maxReqTime", "3");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Test
    public void wizardStoresTheServerAutodiscoveryFound() throws Exception {
        JobHarness phone = JobHarness.start();
        LicenceServer licence = LicenceServer.start(0, "1.0.0", null);
        try {
            phone.jad.put("License-Server-URL", "http://127.0.0.1:" + licence.port() + "/licence");
            String server = "http://127.0.0.1:" + phone.eas.port();
            phone.eas.publicUrl = server;
            phone.launch();
            // the first-run notices (AppController states 15 and 16), then the licence
            phone.waitUntil("the first notice", () -> AppController.currentState == 15);
            press(phone, "OK");
            phone.waitUntil("the second notice", () -> AppController.currentState == 16);
            press(phone, "OK");
            phone.waitUntil("the licence", () -> phone.panel() instanceof LicenseScreen);
            press(phone, "Accept");
            phone.waitUntil("the network screen", () -> phone.panel() instanceof NetworkConfigScreen);
            press(phone, "Next");
            phone.waitUntil("the server screen", () -> phone.panel() instanceof ServerConfigScreen);

            // e-mail address, (domain left empty), user, password
            phone.type("alice@localhost:" + phone.eas.port());
            phone.next();
            phone.next();
            phone.type("alice@localhost");
            phone.next();
            phone.type("alice123");
            press(phone, "Next");

            phone.waitUntil("the found server stored", () -> server.equals(AppController.getAppData().config.serverUrl));
            AccountSettings config = AppController.getAppData().config;
            assertEquals("alice@localhost", config.username);
            assertTrue(config.autoDiscoveryInUse);
            // every plan answered: the first in the screen's order (BES, BIS, WAP, TCP) is kept
            assertEquals(";deviceside=false", config.cellularConnectionParameters);
        } finally {
            licence.stop();
            phone.stop();
        }
    }

    /** Autodiscover answers as the requests read them: declaration, comment, entities, blanks; a redirect. */
    @Test
    public void responsesAreRead() {
        String settings = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n"
                + "<Autodiscover xmlns=\"http://schemas.microsoft.com/exchange/autodiscover/responseschema/2006\">\r\n"
                + " <Response xmlns='http://schemas.microsoft.com/exchange/autodiscover/mobilesync/responseschema/2006'>\r\n"
                + "  <!-- mobile sync -->\r\n"
                + "  <Culture>en:us</Culture>\r\n"
                + "  <User><DisplayName>Alice &amp; Bob &lt;Archer&gt;</DisplayName><EMailAddress>alice@localhost</EMailAddress></User>\r\n"
                + "  <Action>\r\n   <Settings>\r\n    <Server>\r\n     <Type>MobileSync</Type>\r\n"
                + "     <Url>\r\n      https://mail.example.com/Microsoft-Server-ActiveSync\r\n     </Url>\r\n"
                + "     <Name>https://mail.example.com/Microsoft-Server-ActiveSync</Name>\r\n"
                + "    </Server>\r\n   </Settings>\r\n  </Action>\r\n </Response>\r\n</Autodiscover>\r\n";
        assertEquals("https://mail.example.com", AutoDiscoveryManager.getServerUrlFromXml(settings));
        assertNull(AutoDiscoveryManager.getRedirectEmailFromXml(settings));

        String redirect = "<?xml version=\"1.0\" encoding=\"utf-8\"?><Autodiscover><Response><Action>"
                + "<Redirect>o&apos;brien@example.com</Redirect></Action></Response></Autodiscover>";
        assertEquals("o'brien@example.com", AutoDiscoveryManager.getRedirectEmailFromXml(redirect));
        assertNull(AutoDiscoveryManager.getServerUrlFromXml(redirect));
    }

    /** The soft-key command of that label, once the current screen has it. */
    private static void press(JobHarness phone, String label) throws InterruptedException {
        phone.waitUntil("the command " + label, () -> {
            for (Object o : MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrentUI().getCommandsUI()) {
                if (((CommandUI) o).getCommand().getLabel().equals(label)) {
                    return true;
                }
            }
            return false;
        });
        phone.press(label);
    }
}
