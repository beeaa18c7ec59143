package javax.microedition.pim;

import java.util.Enumeration;

/** Stand-in (see PIM): the list members this program calls. */
public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    boolean isSupportedArrayElement(int stringArrayField, int arrayElement);

    void close() throws PIMException;
}
