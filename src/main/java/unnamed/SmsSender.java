/*
 * Sends one text SMS on its own thread and reports the outcome to the GameCore listener:
 * showStatus on success, reportError with -2 when permission is refused and -1 for other failures.
 * start2 spawns the thread that calls run.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.zalvano.core.GameCore;

public final class SmsSender implements Runnable {

	private String message, address;
	private GameCore listener;

	public SmsSender(GameCore listener, String addr, String msg) {
		this.listener = listener;
		message = msg;
		address = addr;
	}

	public final void run() {
		MessageConnection c = null;
		try {
			String connString = "sms://" + address;
			c = (MessageConnection) Connector.open(connString + ":0");
			try {
				TextMessage txt;
				txt = (TextMessage) c.newMessage(MessageConnection.TEXT_MESSAGE);
				txt.setPayloadText(new String(message.getBytes()));
				txt.setAddress(connString);
				c.send(txt);
				listener.showStatus((byte) -3, "Đã gửi tin nhắn thành công tới đầu số " + address);
			} catch (SecurityException e) {
				// Rethrown so that, after the finally block closes the connection, the outer
				// handler reports the denial with code -2 instead of the generic -1.
				throw e;
			} catch (Exception e) {
				listener.reportError((byte) -1, "sms send message error", e);
			} finally {
				if (c != null) {
					try {
						c.close();
					} catch (Exception e) {
					}
				}
			}
		} catch (IOException e) {
			listener.reportError((byte) -1, "sms: open host error", e);
		} catch (SecurityException e) {
			listener.reportError((byte) -2, "Bạn chưa cho phép gửi sms", e);
		} catch (Exception e) {
			listener.reportError((byte) -1, "sms open host throws unknown error", e);
		}
	}

	public final void start2() {
		Thread t = new Thread(this);
		t.start();
	}
}
