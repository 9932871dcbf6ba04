package oracle.jms;

import java.util.Properties;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.sql.DataSource;

/**
 * A TopicConnectionFactory for a database given by host, port and sid, by a JDBC URL, or by a
 * DataSource. The connections it makes do the work.
 */
public class AQjmsTopicConnectionFactory implements TopicConnectionFactory
{
  private String     jdbc_url;
  private Properties db_props;
  private DataSource data_src;

  public AQjmsTopicConnectionFactory(String host, String driver, int port, String sid)
    throws JMSException
  {
    this("jdbc:oracle:" + driver + ":@" + host + ":" + port + ":" + sid, null);
  }

  public AQjmsTopicConnectionFactory(String jdbc_string, Properties pr)
    throws JMSException
  {
    jdbc_url = jdbc_string;
    db_props = pr;
  }

  public AQjmsTopicConnectionFactory(DataSource ds) throws JMSException
  {
    data_src = ds;
  }

  public TopicConnection createTopicConnection() throws JMSException
  {
    return createTopicConnection(null, null);
  }

  public TopicConnection createTopicConnection(String user, String password)
    throws JMSException
  {
    return new AQjmsConnection(jdbc_url, db_props, data_src, user, password);
  }

  public Connection createConnection() throws JMSException
  {
    return createTopicConnection(null, null);
  }

  public Connection createConnection(String user, String password)
    throws JMSException
  {
    return createTopicConnection(user, password);
  }
}
