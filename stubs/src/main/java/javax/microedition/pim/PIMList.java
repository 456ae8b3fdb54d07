// Stand-in for the phone's JSR-75 PIM API (javax.microedition.pim), used on the desktop run/test classpath only.
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    String getName();

    void close() throws PIMException;

    Enumeration items() throws PIMException;

    Enumeration items(PIMItem matchingItem) throws PIMException;

    Enumeration items(String matchingValue) throws PIMException;

    boolean isCategory(String category) throws PIMException;

    void addCategory(String category) throws PIMException;

    boolean isSupportedField(int field);

    int[] getSupportedFields();

    boolean isSupportedAttribute(int field, int attribute);

    int getFieldDataType(int field);

    int stringArraySize(int stringArrayField);
}
