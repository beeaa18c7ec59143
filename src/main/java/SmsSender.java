/*
 * Sends a text SMS through the Wireless Messaging API on a thread started by start2. Success is
 * reported with postMessage code -3. Security failures are reported with postError code -2, and
 * other failures with code -1.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable
{
    private String address;
    private String message;
    private GameCore app;

    public SmsSender(GameCore app, String address, String message) {
        this.app = app;
        this.message = message;
        this.address = address;
    }

    public final void run()
    {
        MessageConnection conn = null;
        try {
            String sAddr = "sms://" + this.address;
            // The connection is opened on the address with ":0" appended, while the message itself
            // is addressed without that suffix.
            conn = (MessageConnection) Connector.open(sAddr + ":0");
            try {
                TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
                // The text makes a round trip through the platform default encoding.
                msg.setPayloadText(new String(this.message.getBytes()));
                msg.setAddress(sAddr);
                conn.send(msg);
                app.postMessage((byte) -3, "\u0111\u00e3 g\u1eedi tin nh\u1eafn th\u00e0nh c\u00f4ng t\u1edbi \u0111\u1ea7u s\u1ed1 " + this.address);
            }
            catch (SecurityException sEx) {
                // Rethrown so that, after finally closes the connection, the outer handler reports
                // it with code -2 instead of the generic -1 below.
                throw sEx;
            }
            catch (Exception pEx) {
                app.postError((byte) -1, "sms send message error", pEx);
            } finally {
                // The connection is always closed after an attempt, and errors raised by closing
                // are ignored.
                if(conn != null) {
                    try {
                        conn.close();
                    } catch (Exception ignored) {}
                }
            }
        }
        catch (IOException opEx) {
            // Raised when Connector.open cannot open the SMS connection.
            app.postError((byte) -1, "sms: open host error", opEx);
        }
        catch (SecurityException ex1) {
            app.postError((byte) -2, "B\u1ea1n ch\u01b0a cho ph\u00e9p g\u1eedi sms", ex1);
        }
        catch (Exception ex2) {
            app.postError((byte) -1, "sms open host throws unknown error", ex2);
        }
    }

    public final void start2() {
        // run executes on its own thread, so the blocking open and send do not hold up the caller.
        new Thread(this).start();
    }
}
