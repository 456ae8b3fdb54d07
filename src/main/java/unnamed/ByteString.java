/*
 * Wraps a byte array and gives it byte-wise ordering, a prefix-compressed encoding against another
 * string, a deep copy, and conversion to a String in the platform's default charset.
 */
package unnamed;

public final class ByteString {
    public byte[] data;
    
    public ByteString() {
    }
    
    public ByteString(final byte[] data) {
        this.data = data;
    }
    
    public ByteString(final String string) {
        this.data = string.getBytes();
    }
    
    /**
     * Compares bytes as signed values up to the shorter length. The first difference decides;
     * otherwise the length difference does, so "ab" against "abc" gives -1.
     */
    public final int compareTo(final ByteString s) {
        final int n = this.data.length;
        int i = 0;
        final int n2 = s.data.length;
        int min;
        if (n <= n2) {
            min = n;
        } else {
            min = n2;
        }
        int j = 0;
        int k = 0;
        while (min-- != 0) {
            final byte b = this.data[j++];
            final byte b3 = s.data[k++];
            i = b - b3;
            if (b != b3) {
                break;
            }
            i = 0;
        }
        if (i == 0) {
            return n - n2;
        }
        return i;
    }
    
    // The first byte of the result holds the length of the prefix shared with s
    public final ByteString prefixDelta(final ByteString s) {
        int n;
        int i;
        // Example: this "apple" against s "apply" shares 4 bytes, so the result holds the bytes 4
        // and 'e' and is two bytes long.
        for (n = ((s.data.length < this.data.length) ? s.data.length : this.data.length), i = 0; i < n && s.data[i] == this.data[i]; ++i) {}
        final ByteString s2;
        (s2 = new ByteString(new byte[this.data.length - i + 1])).data[0] = (byte)i;
        System.arraycopy(this.data, i, s2.data, 1, this.data.length - i);
        return s2;
    }
    
    public final String toString() {
        return new String(this.data);
    }
    
    public final ByteString copy() {
        // A null array yields a new ByteString whose data is also null.
        if (this.data == null) {
            return new ByteString();
        }
        final byte[] array = new byte[this.data.length];
        for (int length = this.data.length, i = 0; i < length; ++i) {
            array[i] = this.data[i];
        }
        return new ByteString(array);
    }
}
