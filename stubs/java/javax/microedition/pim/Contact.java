package javax.microedition.pim;

/** Stand-in (see PIM): the contact members this program calls, with the JSR 75 field ids. */
public interface Contact {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);
}
