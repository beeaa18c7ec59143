/**
 * Holds a name, value, extra string and timestamp, each filled in by the constructor and kept as
 * package-visible fields.
 */
final class CachedEntry {
    String name;
    String value;
    String extra;
    long timestamp;

    public CachedEntry(final String name, final String value, final String extra, final long timestamp) {
        this.name = name;
        this.value = value;
        this.extra = extra;
        this.timestamp = timestamp;
    }
}
