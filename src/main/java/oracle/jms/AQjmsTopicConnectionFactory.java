package oracle.jms;

import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.sql.DataSource;

/**
 * A TopicConnectionFactory for a database given by host, port and sid, by a JDBC URL, or by a
 * DataSource. Its connections are the same as the queue factory's, which holds the settings.
 */
public class AQjmsTopicConnectionFactory extends AQjmsQueueConnectionFactory
  implements TopicConnectionFactory
{
  public AQjmsTopicConnectionFactory(String host, String driver, int port, String sid)
    throws JMSException
  {
    super(host, driver, port, sid);
  }

  public AQjmsTopicConnectionFactory(String jdbc_string, Properties pr)
    throws JMSException
  {
    super(jdbc_string, pr);
  }

  public AQjmsTopicConnectionFactory(DataSource ds) throws JMSException
  {
    super(ds);
  }

  public TopicConnection createTopicConnection() throws JMSException
  {
    return (TopicConnection)createConnection();
  }

  public TopicConnection createTopicConnection(String user, String password)
    throws JMSException
  {
    return (TopicConnection)createConnection(user, password);
  }
}
