/*
 * Builds and throws the provider's numbered JMS exceptions. A static table maps each number to a
 * MessageFormat pattern; text formats that pattern with up to two arguments and adds a
 * JMS-<number> prefix, and make picks the exception class. The throw methods differ only in their
 * arguments and in whether a linked exception is attached. The last two always throw an
 * IllegalStateException or an InvalidDestinationException, whatever the number.
 */
package oracle.jms;

import java.text.MessageFormat;
import java.util.Hashtable;

import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

/**
 * Raises the provider's JMS errors by number; {0} and {1} in a text are the arguments.
 */
public class AQjmsError
{
  private static final Hashtable texts = new Hashtable();

  static
  {
    // Entries come in pairs, number then text, and the loop below steps by two, so the list must
    // keep an even length.
    String[] list = {
      "101", "Invalid delivery mode {0}",
      "102", "Not supported: {0}",
      "104", "Message payload must be specified",
      "107", "Operation not allowed on {0}",
      "108", "Messages of type {0} not allowed with destinations of payload type {1}",
      "112", "Connection is invalid",
      "113", "Connection is closed",
      "122", "Internal error: {0}",
      "125", "Invalid queue specified",
      "127", "Invalid destination",
      "129", "Invalid payload type",
      "130", "Destination does not exist or is of the wrong kind",
      "131", "Session is closed",
      "132", "Session is not transacted",
      "133", "Message must be specified",
      "138", "Producer is closed",
      "143", "Queue must be specified",
      "145", "Invalid recipient list",
      "146", "Registration of the agent type failed",
      "147", "Invalid conversion: {0}",
      "148", "Property name {0} is reserved or invalid",
      "149", "Message body is not readable",
      "150", "Message is not writeable",
      "151", "End of message stream reached",
      "152", "Object could not be serialized or read: {0}",
      "154", "Invalid sequence deviation",
      "166", "Topic must be specified",
      "201", "All recipients in the list must be specified",
      "204", "An error occurred during enqueue",
      "205", "A naming error occurred"};

    for (int i = 0; i < list.length; i += 2)
      texts.put(list[i], list[i + 1]);
  }

  static String text(int num, String a, String b)
  {
    // An unknown number falls back to "Error {0}", so 999 with "x" gives "JMS-999: Error x".
    String fmt = (String)texts.get(String.valueOf(num));

    if (fmt == null)
      fmt = "Error {0}";
    // Single quotes are doubled because MessageFormat treats ' as a quoting character that would
    // hide the placeholders after it. A null argument prints as "null". For example, 102 with
    // "connection consumer" gives "JMS-102: Not supported: connection consumer".
    return "JMS-" + num + ": " + MessageFormat.format(fmt.replace("'", "''"), a, b);
  }

  private static JMSException make(int num, String a, String b)
  {
    String txt = text(num, a, b);
    String code = String.valueOf(num);

    // Four numbers map to specific JMS exception classes so callers can catch them by type; every
    // other number becomes an AQjmsException carrying the number.
    switch (num)
    {
      case 147: return new MessageFormatException(txt, code);
      case 149: return new MessageNotReadableException(txt, code);
      case 150: return new MessageNotWriteableException(txt, code);
      case 151: return new MessageEOFException(txt, code);
      default: return new AQjmsException(txt, num);
    }
  }

  public static void throwEx(int num) throws JMSException
  {
    throw make(num, null, null);
  }

  public static void throwEx(int num, String a) throws JMSException
  {
    throw make(num, a, null);
  }

  public static void throwEx(int num, String a, String b) throws JMSException
  {
    throw make(num, a, b);
  }

  public static void throwEx(int num, Exception linked) throws JMSException
  {
    // The linked exception's toString fills {0}; for example, 122 gives "Internal error: "
    // followed by that string.
    JMSException ex = make(num, String.valueOf(linked), null);

    ex.setLinkedException(linked);
    throw ex;
  }

  public static void throwIllegalStateEx(int num, String a) throws JMSException
  {
    throw new IllegalStateException(text(num, a, null), String.valueOf(num));
  }

  public static void throwInvalidDestEx(int num) throws JMSException
  {
    throw new InvalidDestinationException(text(num, null, null), String.valueOf(num));
  }
}
