// Stand-in for the phone's JSR-211 Content Handler API (javax.microedition.content), used on the desktop run/test classpath only.
// No other program runs beside the MIDlet here: the phone's handlers are only named, by the suffixes
// (without the dot) listed in -Dbramble.contentSuffixes (e.g. "csv,txt"; none by default), and
// invoke cannot start one. invoke records the request (see getInvocations), logs it
// and answers false, which JSR-211 defines as "the calling MIDlet need not exit".
package javax.microedition.content;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Registry {
    private static final Map<String, Registry> REGISTRIES = new HashMap<>();

    private final String classname;
    private final List<Invocation> invocations = Collections.synchronizedList(new ArrayList<Invocation>());

    private Registry(String classname) {
        this.classname = classname;
    }

    public static Registry getRegistry(String classname) {
        synchronized (REGISTRIES) {
            return REGISTRIES.computeIfAbsent(classname, Registry::new);
        }
    }

    public ContentHandler[] forSuffix(String suffix) {
        for (String s : System.getProperty("bramble.contentSuffixes", "").split(",")) {
            if (!s.trim().isEmpty() && s.trim().equalsIgnoreCase(suffix)) {
                return new ContentHandler[] {new ContentHandler() {}};
            }
        }
        return new ContentHandler[0];
    }

    public boolean invoke(Invocation invocation) throws IOException {
        invocations.add(invocation);
        System.err.println("[JSR-211 stand-in] " + classname + " asked to open " + invocation + "; no handler here");
        return false;
    }

    /** Desktop-only: the invocations passed to invoke, oldest first, for tests and manual checks. */
    public List<Invocation> getInvocations() {
        return new ArrayList<>(invocations);
    }
}
