package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Stand-in for the JSR 75 PIM API, which MicroEmulator does not have: only the members this
 * program calls. The phone has one contact list. Its contacts are read from the plain UTF-8 file
 * named by the system property "pim.contacts", one contact a line as "name;phone;phone..."; with
 * the property unset the list is empty.
 */
public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;
    static final String LIST_NAME = "Danh bạ";

    private static final PIM instance = new PIM() {
        public String[] listPIMLists(int pimListType) {
            return pimListType == CONTACT_LIST ? new String[]{LIST_NAME} : new String[0];
        }

        public PIMList openPIMList(int pimListType, int mode, String name) throws PIMException {
            if (pimListType != CONTACT_LIST || !LIST_NAME.equals(name)) {
                throw new PIMException("no such list: " + name);
            }
            return new FileContactList(readContacts());
        }
    };

    public static PIM getInstance() {
        return instance;
    }

    public abstract String[] listPIMLists(int pimListType);

    public abstract PIMList openPIMList(int pimListType, int mode, String name) throws PIMException;

    private static Vector readContacts() throws PIMException {
        Vector contacts = new Vector();
        String path = System.getProperty("pim.contacts");
        if (path == null) {
            return contacts;
        }
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    if (line.trim().length() > 0) {
                        contacts.addElement(new FileContactList.Entry(line.split(";")));
                    }
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new PIMException(e.getMessage());
        }
        return contacts;
    }
}
