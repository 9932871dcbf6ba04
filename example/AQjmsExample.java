/*
 * Runs the provider end to end against one database. Plain JDBC calls to dbms_aqadm first create
 * and start a single-consumer queue for text messages and a multi-consumer queue for JMS messages.
 * A queue connection then sends to the first queue, and a topic connection publishes to the
 * second. Finally the DBA connection selects the rows of both queue tables. The aqadm calls come
 * first because the queues must exist and be started before the JMS sessions use them, and the DBA
 * connection stays open to the end because print reads through it.
 */
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;

import javax.jms.DeliveryMode;
import javax.jms.MapMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

import oracle.jms.AQjmsAgent;
import oracle.jms.AQjmsFactory;
import oracle.jms.AQjmsTopicPublisher;
import oracle.sql.ARRAY;
import oracle.sql.STRUCT;

/**
 * The library's example, run against the stand-in database of stubs/: a DBA makes the
 * queues, a queue connection sends two text messages, a topic connection publishes a map
 * message to two recipients, and the rows found in the queue tables are printed.
 */
public class AQjmsExample
{
  public static void main(String[] args) throws Exception
  {
    Properties pr = new Properties();
    pr.setProperty("user", "scott");
    pr.setProperty("password", "tiger");
    String url = "jdbc:oracle:thin:@localhost:1521:example";

    // As a DBA would: the queue tables and queues, with plain JDBC
    DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
    Connection dba = DriverManager.getConnection(url, pr);
    aqadm(dba, "create_queue_table(queue_table=>?, queue_payload_type=>?)",
      "ORDERS_QT", "SYS.AQ$_JMS_TEXT_MESSAGE");
    aqadm(dba, "create_queue(queue_name=>?, queue_table=>?)", "ORDERS", "ORDERS_QT");
    aqadm(dba, "start_queue(queue_name=>?)", "ORDERS");
    // multiple_consumers=>true is what lets NEWS serve as a topic with a recipient list; ORDERS_QT
    // is left single-consumer.
    aqadm(dba, "create_queue_table(queue_table=>?, queue_payload_type=>?, multiple_consumers=>?)",
      "NEWS_QT", "SYS.AQ$_JMS_MESSAGE", Boolean.TRUE);
    aqadm(dba, "create_queue(queue_name=>?, queue_table=>?)", "NEWS", "NEWS_QT");
    aqadm(dba, "start_queue(queue_name=>?)", "NEWS");

    QueueConnection q_conn = AQjmsFactory.getQueueConnectionFactory(url, pr)
      .createQueueConnection();
    QueueSession q_sess = q_conn.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
    Queue queue = q_sess.createQueue("ORDERS");
    QueueSender sender = q_sess.createSender(queue);
    // Two passes send "order number 1" and "order number 2", with correlation IDs order-1 and
    // order-2.
    for (int i = 1; i <= 2; i++)
    {
      TextMessage msg = q_sess.createTextMessage("order number " + i);
      msg.setJMSCorrelationID("order-" + i);
      // Priority i + 2 gives 3 to the first message and 4 to the second; a time to live of 0 means
      // the message never expires under JMS.
      sender.send(msg, DeliveryMode.PERSISTENT, i + 2, 0);
      System.out.println("sent      " + msg.getJMSMessageID());
    }

    // This factory is built from host, driver, port and SID rather than a URL, so the credentials
    // go to createTopicConnection instead.
    TopicConnection t_conn = AQjmsFactory.getTopicConnectionFactory("localhost", "thin", 1521,
      "example").createTopicConnection("scott", "tiger");
    TopicSession t_sess = t_conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    Topic topic = t_sess.createTopic("NEWS");
    // The cast is needed because publishing with an explicit recipient array is a method of
    // AQjmsTopicPublisher, not of the JMS TopicPublisher.
    AQjmsTopicPublisher publisher = (AQjmsTopicPublisher)t_sess.createPublisher(topic);
    MapMessage map = t_sess.createMapMessage();
    map.setString("item", "lamp");
    map.setInt("count", 3);
    map.setJMSCorrelationID("stock");
    // The agent array addresses this one message to the two named recipients.
    publisher.publish(map, new AQjmsAgent[] {
      new AQjmsAgent("BILLING", null, 0), new AQjmsAgent("SHIPPING", null, 0)});
    System.out.println("published " + map.getJMSMessageID());

    // The rows are printed while the JMS connections are still open, then all three connections
    // are closed.
    print(dba, "SCOTT.ORDERS_QT");
    print(dba, "SCOTT.NEWS_QT");
    q_conn.close();
    t_conn.close();
    dba.close();
  }

  /**
   * Wraps the call in an anonymous PL/SQL block and binds the values to its placeholders in order,
   * starting at 1. The values must therefore match the count and order of the ? marks; for
   * example, ("start_queue(queue_name=>?)", "ORDERS") binds ORDERS to parameter 1.
   */
  static void aqadm(Connection dba, String call, Object... values) throws Exception
  {
    CallableStatement s = dba.prepareCall("begin dbms_aqadm." + call + "; end;");
    for (int i = 0; i < values.length; i++)
      s.setObject(i + 1, values[i]);
    s.execute();
    s.close();
  }

  static void print(Connection dba, String table) throws Exception
  {
    // The table name is concatenated into the SQL because identifiers cannot be bound as
    // parameters.
    ResultSet rs = dba.prepareStatement(
      "select corrid, priority, recipients, user_data from " + table).executeQuery();
    System.out.println(table + ":");
    while (rs.next())
    {
      StringBuilder recipients = new StringBuilder();
      // recipients is null for rows without a recipient list, so the loop checks recp first. Each
      // element is a STRUCT whose first attribute is printed, which is the name in the agent
      // type's name, address, protocol order.
      ARRAY recp = (ARRAY)rs.getObject("recipients");
      for (int i = 0; recp != null && i < ((Object[])recp.getArray()).length; i++)
        recipients.append(((STRUCT)((Object[])recp.getArray())[i]).getAttributes()[0]).append(' ');
      // The third attribute of the payload object is printed as text only when it is a String;
      // other rows show just the type name.
      Object[] body = ((STRUCT)rs.getObject("user_data")).getAttributes();
      System.out.println("  corrid=" + rs.getString("corrid") + " priority=" + rs.getInt("priority") +
        " recipients=[" + recipients.toString().trim() + "] type=" +
        ((STRUCT)rs.getObject("user_data")).getSQLTypeName() +
        (body[2] instanceof String ? " text=" + body[2] : ""));
    }
  }
}
