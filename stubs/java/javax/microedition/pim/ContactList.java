package javax.microedition.pim;

/** Stand-in (see PIM): a list of contacts. */
public interface ContactList extends PIMList {
}
