/*
 * Stand-in for the phone's start-up (host side): runs inside a PhoneClassLoader (MicroEmulator with
 * its mends), registers the phone-like HTTP connection (PhoneHttpConnection) for "http" and
 * "https" with MicroEmulator, gives it the phone's file system (JSR-75 FileConnection: MicroEmulator's
 * FileSystem extension rooted in -Dbramble.fsRoot, default ~/.microemulator/filesystem, with the
 * "store/home/user/" folder of a BlackBerry), then starts MicroEmulator.
 * Usage: java -cp <microemu, stubs, app> stubs.host.Phone [--window] <MicroEmulator arguments>
 * Without --window it runs org.microemu.app.Headless, with it org.microemu.app.Main (a window).
 */
package stubs.host;

import org.microemu.cldc.file.FileSystem;
import org.microemu.microedition.ImplFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

public final class Phone {
    private Phone() {}

    public static void main(String[] args) throws Exception {
        if (!Phone.class.getClassLoader().getClass().getName().equals(PhoneClassLoader.class.getName())) {
            ClassLoader loader = PhoneClassLoader.fromClassPath();
            Thread.currentThread().setContextClassLoader(loader);
            loader.loadClass(Phone.class.getName()).getMethod("main", String[].class).invoke(null, (Object) args);
            return;
        }
        PhoneHttpConnection.Factory factory = new PhoneHttpConnection.Factory();
        ImplFactory.registerGCF("http", factory);
        ImplFactory.registerGCF("https", factory);
        File fsRoot = new File(System.getProperty("bramble.fsRoot", System.getProperty("user.home") + "/.microemulator/filesystem"));
        new File(fsRoot, "store/home/user").mkdirs();
        new FileSystem().registerImplementation(Collections.singletonMap("fsRoot", fsRoot.getAbsolutePath()));
        stubs.monitor.Monitor.start(); // the companion monitor program, beside the MIDlet (needs --rms memory)
        if (args.length > 0 && args[0].equals("--window")) {
            org.microemu.app.Main.main(Arrays.copyOfRange(args, 1, args.length));
        } else {
            org.microemu.app.Headless.main(args);
        }
    }
}
