/*
 * Holds a server's name, host, address and timestamp, as given to the constructor.
 */
package unnamed;

public final class ServerInfo
{
    String name;
    String host;
    String address;
    long timestamp;

    public ServerInfo(final String name, final String host, final String address, final long timestamp) {
        this.name = name;
        this.host = host;
        this.address = address;
        this.timestamp = timestamp;
    }
}
