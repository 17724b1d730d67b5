/*
 * Sends one text message to the given address through a messaging connection, then shows a message
 * box for success or failure.
 */
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

final class SmsSender implements Runnable
{
	private String address;
	private String text;

	public SmsSender(String address, String text)
	{
		this.address = address;
		this.text = text;
	}

	public final void run()
	{
		MessageConnection connection = null;
		try
		{
			connection = (MessageConnection)Connector.open("sms://" + address);
			TextMessage message = (TextMessage) connection.newMessage("text");
			message.setPayloadText(text);
			connection.send(message);
			MessageBox.show(StringTable.get(58), StringTable.get(212), 1, 0, 0, THJava.focusIndex);
		}
		catch (Exception e)
		{
			MessageBox.show(StringTable.get(52), StringTable.get(213), 1, 0, 0, THJava.focusIndex);
			return;
		}
		catch (OutOfMemoryError e)
		{
			// Running out of memory shows the error screen instead of a message box; the finally
			// block closes the connection in every case.
			THJava.switchTo(THJava.errorScreen, null);
		}
		finally
		{
			try
			{
				connection.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
