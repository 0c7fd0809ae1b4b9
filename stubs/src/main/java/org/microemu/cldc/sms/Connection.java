/*
 * Host stand-in (SMS, JSR-120): MicroEmulator's Connector opens "sms://" through this class
 * (org.microemu.cldc.<scheme>.Connection). send() prints the address and text and appends them as
 * one line, "address<TAB>text" (line breaks in the text written as \n), to the outbox file named
 * by the system property "sms.outbox", when it is set.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {
    static final String OUTBOX_PROPERTY = "sms.outbox";

    private String address;
    private boolean closed;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        if (!name.startsWith("sms://") || name.length() == "sms://".length()) {
            throw new IllegalArgumentException("not an SMS client address: " + name);
        }
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("message type " + type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!(msg instanceof TextMessage)) {
            throw new IllegalArgumentException("not a text message");
        }
        String to = msg.getAddress();
        String text = ((TextMessage) msg).getPayloadText();
        if (to == null) {
            throw new IllegalArgumentException("no address");
        }
        System.out.println("SMS to " + to + ": " + text);
        String outbox = System.getProperty(OUTBOX_PROPERTY);
        if (outbox != null) {
            StringBuffer line = new StringBuffer(to).append('\t');
            for (int i = 0; text != null && i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\n') {
                    line.append("\\n");
                } else {
                    line.append(c);
                }
            }
            OutputStream out = new FileOutputStream(outbox, true);
            try {
                out.write(line.append('\n').toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    public void close() throws IOException {
        closed = true;
    }

    static final class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
