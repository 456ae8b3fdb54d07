/*
 * Holds a record store enumeration for code in the same package to reach.
 */
package unnamed;

import javax.microedition.rms.RecordEnumeration;

public final class RecordEnumWrapper
{
    RecordEnumeration enumeration;

    protected RecordEnumWrapper(RecordEnumeration enumeration)
    {
        this.enumeration = enumeration;
    }
}
