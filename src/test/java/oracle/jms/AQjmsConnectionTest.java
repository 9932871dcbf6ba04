/*
 * Runs integration tests for connection-level behaviour against a live database, using the
 * AQjmsTestBase helpers and fields (createQueue, session, rows, value, url, pr, dba, db_name).
 * Most tests create the queues they need, open a session, act, and then check results by querying
 * dictionary views or queue tables with rows(). Expected failures go through fails(), which runs
 * several calls and requires each one to throw a JMSException of a given class with a given error
 * code.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;

import oracle.jdbc.OracleDriver;
import oracle.jdbc.pool.OracleOCIConnectionPool;

import org.junit.Test;

public class AQjmsConnectionTest extends AQjmsTestBase
{
  static final String TEXT = "SYS.AQ$_JMS_TEXT_MESSAGE";
  /**
   * Shared tail of the queries on the table where database registration stores factories; its one
   * bind value is the factory name.
   */
  static final String LDAP_SQL = "from ldap_connections where connection = ?";

  /**
   * Like Runnable but allowed to throw checked exceptions, so the lambdas passed to fails() can
   * call JMS methods directly.
   */
  interface Call
  {
    void run() throws Exception;
  }

  @Test
  public void factoriesOfEachFormGiveWorkingConnections() throws Exception
  {
    createQueue("ORDERS", TEXT, false);
    // The final true makes NEWS usable as a topic with a different payload type, so opensSession
    // can look up one destination of each kind.
    createQueue("NEWS", "SYS.AQ$_JMS_MESSAGE", true);
    // The sid is whatever follows the last colon of db_name; a name ending in ":orcl" gives
    // "orcl".
    String sid = db_name.substring(db_name.lastIndexOf(':') + 1);
    OracleOCIConnectionPool pool = new OracleOCIConnectionPool(url, "scott", "tiger");
    // Index 0 is built from host, port and sid, index 1 from the URL and properties, and index 2
    // from an OCI pool; tcf mirrors this order for topics.
    QueueConnectionFactory[] qcf = { AQjmsFactory.getQueueConnectionFactory("localhost", "thin", 1521, sid),
      AQjmsFactory.getQueueConnectionFactory(url, pr), AQjmsFactory.getQueueConnectionFactory(pool) };
    TopicConnectionFactory[] tcf = { AQjmsFactory.getTopicConnectionFactory("localhost", "thin", 1521, sid),
      AQjmsFactory.getTopicConnectionFactory(url, pr), AQjmsFactory.getTopicConnectionFactory(pool) };

    for (int i = 0; i < 3; i++)
    {
      opensSession(qcf[i].createQueueConnection("bob", "secret"), false, "BOB");
      opensSession(tcf[i].createTopicConnection("bob", "secret"), true, "BOB");
      // Only the URL and pool factories carry default credentials, so only they are tried without
      // a user and must log in as the default schema.
      if (i > 0)
      {
        opensSession(qcf[i].createQueueConnection(), false, "SCOTT");
        opensSession(tcf[i].createTopicConnection(), true, "SCOTT");
      }
    }
    // The host, port and sid factories have no credentials of their own, so their connections
    // without a user must fail with error 1017.
    fails(AQjmsException.class, 1017, () -> qcf[0].createQueueConnection(),
      () -> tcf[0].createTopicConnection());
  }

  // A session of the connection's user that finds an existing destination of its kind.
  private void opensSession(Connection conn, boolean topic, String user) throws Exception
  {
    AQjmsSession sess = (AQjmsSession)(topic
      ? ((TopicConnection)conn).createTopicSession(false, Session.AUTO_ACKNOWLEDGE)
      : ((QueueConnection)conn).createQueueSession(false, Session.AUTO_ACKNOWLEDGE));

    // The user of the underlying JDBC session shows which credentials the connection really used.
    assertEquals(user, sess.getDBConnection().getMetaData().getUserName());
    // Schema-qualified names make the lookup work for whichever user is logged in.
    assertNotNull(topic ? sess.createTopic("SCOTT.NEWS") : sess.createQueue("SCOTT.ORDERS"));
    conn.close();
  }

  @Test
  public void temporaryDestinationsAreDroppedByDeleteAndClose() throws Exception
  {
    AQjmsSession sess = session(false);
    AQjmsDestination queue = (AQjmsDestination)sess.createTemporaryQueue();
    AQjmsDestination topic = (AQjmsDestination)sess.createTemporaryTopic();
    String sql = "select name from all_queues where name = ?";

    // Both temporary destinations show up in the queue dictionary as soon as they are created.
    assertEquals(1, rows(sql, queue.getQueueName()).size());
    assertEquals(1, rows(sql, topic.getTopicName()).size());
    // delete drops only the temporary queue; the topic row must remain.
    queue.delete();
    assertEquals(0, rows(sql, queue.getQueueName()).size());
    assertEquals(1, rows(sql, topic.getTopicName()).size());
    // Closing the connection drops the temporary topic that was never deleted.
    sess.getJmsConnection().close();
    assertEquals(0, rows(sql, topic.getTopicName()).size());
  }

  @Test
  public void registersFactoriesInDatabase() throws Exception
  {
    AQjmsFactory.registerConnectionFactory(dba, "QCF", "dbhost", "orcl", 1521, "thin", "queue");
    AQjmsFactory.registerConnectionFactory(dba, "TCF", url, pr, "topic");
    // The host form stores host, port, sid and driver with type 1. The URL form stores the URL,
    // type 2 and the user and password taken from pr.
    assertEquals("[dbhost, 1521, orcl, thin, 1]",
      Arrays.toString(rows("select host, port, sid, driver, type " + LDAP_SQL, "QCF").get(0)));
    assertEquals("[" + url + ", 2, scott, tiger]",
      Arrays.toString(rows("select jdbc_string, type, username, password " + LDAP_SQL, "TCF").get(0)));

    AQjmsFactory.unregisterConnectionFactory(dba, "QCF");
    AQjmsFactory.unregisterConnectionFactory(dba, "TCF");
    // Summing both counts checks in one assertion that both rows are gone.
    assertEquals(0, rows("select connection " + LDAP_SQL, "QCF").size()
      + rows("select connection " + LDAP_SQL, "TCF").size());
    // Unregistering a name that is no longer registered is error 24100.
    fails(AQjmsException.class, 24100, () -> AQjmsFactory.unregisterConnectionFactory(dba, "QCF"));
  }

  @Test
  public void exceptionListenerHearsOfShutdownOnlyWhileStarted() throws Exception
  {
    BlockingQueue<JMSException> plain_heard = new LinkedBlockingQueue<JMSException>();
    BlockingQueue<JMSException> pool_heard = new LinkedBlockingQueue<JMSException>();
    AQjmsConnection plain =
      (AQjmsConnection)AQjmsFactory.getQueueConnectionFactory(url, pr).createQueueConnection();
    AQjmsConnection pooled = (AQjmsConnection)AQjmsFactory.getTopicConnectionFactory(
      new OracleOCIConnectionPool(url, "scott", "tiger")).createTopicConnection();

    // A 50 ms ping period lets a lost database be noticed well within the 2-second polls.
    plain.setPingPeriod(50);
    pooled.setPingPeriod(50);
    // The plain connection gets its listener and is then stopped. The pooled one is started before
    // its listener is set, so the order of setting and starting does not matter.
    plain.setExceptionListener(plain_heard::add);
    plain.start();
    plain.stop();
    pooled.start();
    pooled.setExceptionListener(pool_heard::add);
    OracleDriver.shutdown(db_name);
    assertNotNull(pool_heard.poll(2, TimeUnit.SECONDS));
    // The stopped plain connection must stay silent for 250 ms after the shutdown.
    assertNull(plain_heard.poll(250, TimeUnit.MILLISECONDS));
    // Starting it again must then deliver the error it missed.
    plain.start();
    assertNotNull(plain_heard.poll(2, TimeUnit.SECONDS));
    plain.close();
    pooled.close();
  }

  @Test
  public void refusesInvalidDestinationNames() throws Exception
  {
    createQueue("ORDERS", TEXT, false);
    createQueue("NEWS", "SYS.AQ$_JMS_MESSAGE", true);
    AQjmsSession sess = session(false);

    // An unknown name, a topic asked for as a queue and a queue asked for as a topic must each
    // give InvalidDestinationException 130.
    fails(InvalidDestinationException.class, 130, () -> sess.createQueue("NOSUCH"),
      () -> sess.createQueue("NEWS"), () -> sess.createTopic("SCOTT.ORDERS"));
  }

  @Test
  public void transactedSessionCommitsAndRollsBack() throws Exception
  {
    createQueue("ORDERS", TEXT, false);
    AQjmsSession sess = session(true);
    QueueSender sender = sess.createSender(sess.createQueue("ORDERS"));
    String sql = "select msgid from scott.orders_qt";

    sender.send(sess.createTextMessage("one"));
    // Inside a transacted session nothing reaches the queue table until commit.
    assertEquals(0, rows(sql).size());
    sess.commit();
    assertEquals(1, rows(sql).size());
    sender.send(sess.createTextMessage("two"));
    // The rolled-back send is discarded, so the next commit adds nothing and the count stays at 1.
    sess.rollback();
    sess.commit();
    assertEquals(1, rows(sql).size());
  }

  @Test
  public void consumerCallsAreNotSupported() throws Exception
  {
    createQueue("ORDERS", TEXT, false);
    createQueue("NEWS", "SYS.AQ$_JMS_MESSAGE", true);
    AQjmsSession sess = session(false);
    Queue queue = sess.createQueue("ORDERS");
    Topic topic = sess.createTopic("NEWS");

    // Every receiving path must be refused with error 102, from consumers, receivers, browsers and
    // subscribers to unsubscribe, listeners, recover and connection consumers.
    fails(AQjmsException.class, 102, () -> sess.createConsumer(queue), () -> sess.createReceiver(queue),
      () -> sess.createBrowser(queue), () -> sess.createSubscriber(topic),
      () -> sess.createDurableSubscriber(topic, "sub"), () -> sess.unsubscribe("sub"),
      () -> sess.setMessageListener(null), () -> sess.recover(),
      () -> sess.getJmsConnection().createConnectionConsumer(queue, null, null, 1));
  }

  // Each call throws an exception of that type carrying that error number.
  private static void fails(Class<? extends JMSException> type, int number, Call... calls)
    throws Exception
  {
    // Each call is tried on its own, so a call that doesn't throw fails the test with the expected
    // type and number in its message.
    for (Call call : calls)
    {
      try
      {
        call.run();
        fail("no " + type.getSimpleName() + " " + number);
      }
      catch (JMSException ex)
      {
        // The class check comes after catching any JMSException, so a wrong subclass is reported
        // by its toString. The code is compared as text because getErrorCode returns a String.
        assertTrue(ex.toString(), type.isInstance(ex));
        assertEquals(String.valueOf(number), ex.getErrorCode());
      }
    }
  }
}
