package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3 over protocol 2.5: the app asks for the policy as an XML provisioning document
 * (MS-WAP-Provisioning-XML) and reads its rules from the wap-provisioningdoc's parm elements
 * (ProvisionCommand, XmlTreeBuilder). The rest of the job is ServerPolicyJobTest's (12.x).
 */
public class ServerPolicyXmlJobTest {

    @Test
    public void xmlPolicyOfA25ServerIsApplied() throws Exception {
        JobHarness phone = JobHarness.start();
        try {
            phone.eas.versions = "2.5";
            phone.storeAccount("carol", "carol123", "carol@localhost");
            phone.launch();
            phone.waitUntil("the policy dialog", () -> AppController.getConfirmScreen().isActive);
            // users.txt: policy, pinlength=4; the stand-in's lock of 900 s (AEFrequencyValue 15) and 8 attempts
            SecurityManager rules = SecurityManager.getInstance();
            assertTrue(rules.isPasswordRequired());
            assertEquals(4, rules.getMinPasswordLength());
            assertEquals(15, rules.getMaxInactivityTimeout());
            assertEquals(8, rules.getMaxFailedAttempts());
            assertFalse(rules.isAlphanumericRequired());
        } finally {
            phone.stop();
        }
    }
}
