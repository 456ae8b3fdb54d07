/*
 * Wraps an Enumeration of Integer values and unboxes each one; the package-private constructor is
 * used by IntMap.keys.
 */
package unnamed;

import java.util.Enumeration;

public final class IntEnumeration {

    private Enumeration enumeration;

    IntEnumeration(Enumeration enumeration) {
        this.enumeration = enumeration;
    }

    public final boolean hasMoreElements() {
        return enumeration.hasMoreElements();
    }

    public final int nextInt() {
        return ((Integer)enumeration.nextElement()).intValue();
    }
}
