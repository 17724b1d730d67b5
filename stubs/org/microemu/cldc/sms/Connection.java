/*
 * Stand-in for the SMS network, which cannot be had here. It replaces the class of the same name
 * in microemu-jsr-120 (that one opens no connection, so every send failed): MicroEmulator's
 * ConnectorImpl turns "sms://..." into Class.forName("org.microemu.cldc.sms.Connection"),
 * creates it with the no-argument constructor and calls
 * ConnectionImplementation.openConnection(name, mode, timeouts).
 * send() delivers a text message where a user can read it: one line per message,
 * "TIMESTAMP to ADDRESS: TEXT" (newlines in TEXT written as \n), appended to the file named by
 * the system property sms.outbox (default: sms-outbox.txt in user.home) and printed to
 * System.out. An address that is not a phone number fails with an IOException, as a network
 * would.
 */
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation
{
	private static final int SEGMENT_CHARS = 160;

	private String address;
	private boolean closed;
	private MessageListener listener;

	public Connection()
	{
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
		throws IOException
	{
		Connection connection = new Connection();
		connection.address = name;
		return connection;
	}

	public Message newMessage(String type)
	{
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address)
	{
		// Binary messages are rejected, though JSR-120 defines them.
		if (!TEXT_MESSAGE.equals(type))
			throw new IllegalArgumentException("message type not supported: " + type);
		Text message = new Text();
		message.address = address;
		return message;
	}

	public int numberOfSegments(Message message)
	{
		if (!(message instanceof TextMessage))
			return 0;
		String text = ((TextMessage) message).getPayloadText();
		int length = text == null ? 0 : text.length();
		// Segments are always 160 characters here, whatever the encoding; UCS-2 text fits fewer
		// per real segment.
		return Math.max(1, (length + SEGMENT_CHARS - 1) / SEGMENT_CHARS);
	}

	/**
	 * JSR-120's receive() blocks until a message arrives; this one throws at once.
	 */
	public Message receive() throws IOException
	{
		throw new IOException("no incoming messages");
	}

	public void send(Message message) throws IOException
	{
		if (closed)
			throw new IOException("connection closed");
		if (!(message instanceof TextMessage))
			throw new IOException("only text messages can be sent");
		String number = number(message.getAddress());
		if (!isPhoneNumber(number))
			throw new IOException("not a phone number: " + message.getAddress());
		String text = ((TextMessage) message).getPayloadText();
		Date now = new Date();
		if (message instanceof Text)
			((Text) message).timestamp = now;
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now) + " to " + number
			+ ": " + (text == null ? "" : text.replace("\r\n", "\n").replace('\r', '\n')
				.replace("\n", "\\n"));
		deliver(line);
	}

	/**
	 * The listener is kept but never notified.
	 */
	public void setMessageListener(MessageListener listener) throws IOException
	{
		this.listener = listener;
	}

	public void close() throws IOException
	{
		closed = true;
	}

	/** The part after "sms://" (or "sms:"), without any ":port"; null stays null. */
	private static String number(String address)
	{
		if (address == null)
			return null;
		int start = address.indexOf("://");
		start = start >= 0 ? start + 3 : address.startsWith("sms:") ? 4 : 0;
		int end = address.indexOf(':', start);
		return address.substring(start, end < 0 ? address.length() : end);
	}

	/** An optional leading '+', then at least 3 digits and nothing else. */
	private static boolean isPhoneNumber(String number)
	{
		if (number == null)
			return false;
		String digits = number.startsWith("+") ? number.substring(1) : number;
		if (digits.length() < 3)
			return false;
		for (int i = 0; i < digits.length(); i++)
			if (digits.charAt(i) < '0' || digits.charAt(i) > '9')
				return false;
		return true;
	}

	private static synchronized void deliver(String line) throws IOException
	{
		String name = System.getProperty("sms.outbox");
		File file = name != null && name.length() > 0 ? new File(name)
			: new File(System.getProperty("user.home"), "sms-outbox.txt");
		File dir = file.getAbsoluteFile().getParentFile();
		if (dir != null)
			dir.mkdirs();
		OutputStream out = new FileOutputStream(file, true);
		try
		{
			out.write((line + "\n").getBytes("UTF-8"));
		}
		finally
		{
			out.close();
		}
		System.out.println(line);
	}

	/** A text message; its timestamp is set when it is sent. */
	static final class Text implements TextMessage
	{
		String address;
		String text;
		Date timestamp;

		public String getAddress()
		{
			return address;
		}

		public void setAddress(String address)
		{
			this.address = address;
		}

		public Date getTimestamp()
		{
			return timestamp;
		}

		public String getPayloadText()
		{
			return text;
		}

		public void setPayloadText(String text)
		{
			this.text = text;
		}
	}
}
