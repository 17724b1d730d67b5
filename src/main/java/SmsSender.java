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

	/**
	 * Reports the result in a message box. Running out of memory goes to the error screen and
	 * shows no message.
	 */
	public final void run()
	{
		try
		{
			MessageConnection connection = (MessageConnection)Connector.open("sms://" + address);
			TextMessage message = (TextMessage) connection.newMessage("text");
			message.setPayloadText(text);
			connection.send(message);
			MessageBox.show(Strings.get(58), Strings.get(212), 1, 0, 0, THJava.activeSession);
		}
		catch (Exception e)
		{
			MessageBox.show(Strings.get(52), Strings.get(213), 1, 0, 0, THJava.activeSession);
			return;
		}
		catch (OutOfMemoryError e)
		{
			THJava.switchTo(THJava.errorScreen, (ScreenData) null);
		}
	}
}
