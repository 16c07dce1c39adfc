package org.microemu.cldc.sms;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS sending, for "sms://" URLs: MicroEmulator loads this class ahead
 * of the one in microemu-jsr-120, whose open returns null. A sent text message is written to the
 * console and appended to the file the sms.outbox setting names (default sms-outbox.txt) as
 * "to ADDRESS: TEXT". Receiving is not supported.
 */
public class Connection implements MessageConnection, ClosedConnection {

    private String address;

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return newMessage(type, address);
    }

    public Message newMessage(String type, String to) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages are supported: " + type);
        }
        Text message = new Text();
        message.setAddress(to);
        return message;
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public Message receive() throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void send(Message message) throws IOException {
        String line = "to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText();
        System.out.println("SMS sent " + line);
        FileWriter out = new FileWriter(System.getProperty("sms.outbox", "sms-outbox.txt"), true);
        try {
            out.write(line + "\n");
        } finally {
            out.close();
        }
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        throw new IOException("receiving is not supported");
    }

    public void close() {
    }

    private static class Text implements TextMessage {

        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
