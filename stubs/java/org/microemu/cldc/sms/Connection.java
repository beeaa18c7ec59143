package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS sender. MicroEmulator's Connector.open looks up
 * "org.microemu.cldc." + protocol + ".Connection", so "sms://..." lands here. No message leaves the
 * machine: send prints the address and the text on standard output, and appends them as one line
 * "address<TAB>text" to the UTF-8 file named by the system property "sms.outbox", when it is set.
 */
public class Connection implements MessageConnection, ClosedConnection {
    private String url;

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (!name.startsWith("sms://")) {
            throw new IOException("not an sms address: " + name);
        }
        Connection connection = new Connection();
        connection.url = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unsupported message type " + type);
        }
        final String[] parts = new String[]{url, null};
        return new TextMessage() {
            public String getAddress() { return parts[0]; }
            public void setAddress(String address) { parts[0] = address; }
            public String getPayloadText() { return parts[1]; }
            public void setPayloadText(String text) { parts[1] = text; }
        };
    }

    public void send(Message message) throws IOException {
        if (url == null) {
            throw new IOException("connection closed");
        }
        String address = message.getAddress().substring("sms://".length());
        String text = ((TextMessage) message).getPayloadText();
        System.out.println("SMS to " + address + ": " + text);
        String outbox = System.getProperty("sms.outbox");
        if (outbox != null) {
            Writer out = new OutputStreamWriter(new FileOutputStream(outbox, true), "UTF-8");
            try {
                out.write(address + "\t" + text + "\n");
            } finally {
                out.close();
            }
        }
    }

    public void close() {
        url = null;
    }
}
