/*
 * The test copies the shared test data into a temporary folder, starts a phone on that copy and
 * syncs alice's inbox once. It then switches both peak and off-peak schedules to Direct Push and
 * waits for status 2. Next it writes a new .eml file into the copied Inbox. The test passes only
 * if that mail reaches inbox folder 2 with its sender's display name, with no further sync call.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Direct Push branch of the email sync: with the schedule on Direct Push (SyncScheduleScreen),
 * mail that reaches the server comes into the inbox through Ping, without a Sync Now.
 */
public class DirectPushTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void newMailArrivesByDirectPush() throws Exception {
        Path data = tmp.newFolder("data").toPath();
        Path from = JobHarness.data().toPath();
        // Files.walk returns the root first and each directory before its contents. Files.copy on
        // a directory creates it empty, so every file has its parent in place. The root resolves
        // to data itself, which exists already and is skipped.
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(from.relativize(f).toString());
                if (!Files.exists(to)) {
                    Files.copy(f, to);
                }
            }
        }
        JobHarness phone = JobHarness.start(data.toFile());
        try {
            phone.storeAccount("alice", "alice123", "alice@localhost");
            phone.boot();
            phone.syncEmail();
            phone.waitUntil("alice's inbox", () -> phone.message(2, "Project review") != null);
            // then Options › Sync schedule, Direct Push at peak and off-peak times, saved
            // (SyncScheduleScreen.save, OptionsController's save)
            phone.appData.config.syncSchedule.setPeakSync(-1);
            phone.appData.config.syncSchedule.setOffPeakSync(-1);
            phone.appData.saveConfig();
            // The new mail is written only after this wait, so only the push can bring it in.
            phone.waitUntil("listening for changes (Ping)", () -> phone.status.states.contains(2));

            String mail = "From: \"Bob Baker\" <bob@localhost>\r\nTo: alice@localhost\r\nSubject: Lunch on Friday?\r\n"
                    + "Date: Fri, 10 May 2024 11:00:00 +0000\r\nMessage-ID: <lunch.5@localhost>\r\n"
                    + "Content-Type: text/plain; charset=utf-8\r\n\r\nThe usual place at noon?\r\n";
            Files.write(data.resolve("alice/Inbox/05-lunch.eml"), mail.getBytes(StandardCharsets.UTF_8));
            phone.waitUntil("the pushed mail", () -> phone.message(2, "Lunch on Friday?") != null);
            assertEquals("Bob Baker", phone.message(2, "Lunch on Friday?").getFromAddress().getComment());
        } finally {
            phone.stop();
        }
    }
}
