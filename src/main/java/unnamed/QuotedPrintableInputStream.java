package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a quoted-printable body (RFC 2045) while it is read: "=XX" gives the byte with hex
 * value XX, and "=" at the end of a line is a soft line break that gives nothing. An "=" not
 * followed by two hex digits is passed on as it stands.
 */
public final class QuotedPrintableInputStream extends InputStream {

    private final InputStream in;

    /** Bytes read ahead and not yet handed out, oldest first. */
    private final int[] pending = new int[2];
    private int pendingCount = 0;

    public QuotedPrintableInputStream(InputStream in) {
        this.in = in;
    }

    private int next() throws IOException {
        if (pendingCount > 0) {
            int b = pending[0];
            pending[0] = pending[1];
            pendingCount--;
            return b;
        }
        return in.read();
    }

    private void pushBack(int b) {
        if (b < 0) {
            return;
        }
        if (pendingCount > 0) {
            pending[1] = pending[0];
        }
        pending[0] = b;
        pendingCount++;
    }

    private static int hexValue(int c) {
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        return -1;
    }

    public int read() throws IOException {
        while (true) {
            int c = next();
            if (c != '=') {
                return c;
            }
            int c1 = next();
            if (c1 == '\r') {
                int c2 = next();
                if (c2 != '\n') {
                    pushBack(c2);
                }
                continue;
            }
            if (c1 == '\n') {
                continue;
            }
            int hi = hexValue(c1);
            if (hi >= 0) {
                int c2 = next();
                int lo = hexValue(c2);
                if (lo >= 0) {
                    return (hi << 4) | lo;
                }
                pushBack(c2);
            }
            pushBack(c1);
            return c;
        }
    }

    public void close() throws IOException {
        in.close();
    }
}
