/*
 * Keeps a text message body as a single String, which setText replaces and clearBody sets to null.
 * populateTextMessageContainer copies the current text into the container under the TEXT kind, and
 * write_lob passes all its arguments straight to write_blob.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import oracle.jdbc.OracleConnection;

public class AQjmsTextMessage extends AQjmsMessage implements TextMessage
{
  private String text;

  public String getText()
  {
    return text;
  }

  public void setText(String text)
  {
    this.text = text;
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    text = null;
  }

  void populateTextMessageContainer(OracleConnection db_conn)
  {
    populate("TEXT", text);
  }

  void write_lob(Connection db_conn, String table, byte[] msgid,
                 boolean mesg_ADT, boolean sys_anydata) throws SQLException
  {
    write_blob(db_conn, table, msgid, mesg_ADT, sys_anydata);
  }
}
