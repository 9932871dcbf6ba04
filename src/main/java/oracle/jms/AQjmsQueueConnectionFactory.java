/*
 * Stores where connections should come from: either a JDBC URL with optional Properties, or a
 * DataSource. Each create method builds an AQjmsConnection from these settings plus the user and
 * password passed in. The no-argument and generic Connection variants all delegate to
 * createQueueConnection(user, password).
 */
package oracle.jms;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.sql.DataSource;

/**
 * A QueueConnectionFactory for a database given by host, port and sid, by a JDBC URL, or by a
 * DataSource. The connections it makes do the work.
 */
public class AQjmsQueueConnectionFactory implements QueueConnectionFactory
{
  private String     jdbc_url;
  private Properties db_props;
  private DataSource data_src;

  public AQjmsQueueConnectionFactory(String host, String driver, int port, String sid)
    throws JMSException
  {
    // For example, host "h", driver "thin", port 1521 and sid "S" give
    // "jdbc:oracle:thin:@h:1521:S".
    this("jdbc:oracle:" + driver + ":@" + host + ":" + port + ":" + sid, null);
  }

  public AQjmsQueueConnectionFactory(String jdbc_string, Properties pr)
    throws JMSException
  {
    jdbc_url = jdbc_string;
    db_props = pr;
  }

  public AQjmsQueueConnectionFactory(DataSource ds) throws JMSException
  {
    data_src = ds;
  }

  public QueueConnection createQueueConnection() throws JMSException
  {
    return createQueueConnection(null, null);
  }

  public QueueConnection createQueueConnection(String user, String password)
    throws JMSException
  {
    // Fields that the chosen constructor did not set are null. The connection receives all three
    // along with the credentials.
    return new AQjmsConnection(jdbc_url, db_props, data_src, user, password);
  }

  public Connection createConnection() throws JMSException
  {
    // The no-argument form passes null for both user and password.
    return createQueueConnection(null, null);
  }

  public Connection createConnection(String user, String password)
    throws JMSException
  {
    return createQueueConnection(user, password);
  }
}
