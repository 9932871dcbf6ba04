/*
 * Runs integration tests for administering destinations through AQjmsDestination against the test
 * database. The tests alter properties, stop and start a queue, grant, revoke and drop, and manage
 * propagation schedules. Each step is checked by querying dictionary views with the SQL constants
 * below, whose bind values are the owner or destination and then a name.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import javax.jms.QueueSender;

import org.junit.Test;

public class AQjmsDestinationTest extends AQjmsTestBase
{
  /**
   * Bound by owner and then name; the row indices in the tests follow this column order.
   */
  static final String Q_SQL = "select max_retries, retry_delay, user_comment, enqueue_enabled " +
    "from all_queues where owner = ? and name = ?";
  static final String GRANT_SQL = "select privilege from queue_privileges where name = ? and grantee = ?";
  static final String SCHED_SQL = "select propagation_window, latency, schedule_disabled " +
    "from queue_schedules where qname = ? and destination = ?";

  @Test
  public void administersQueuesAndTopics() throws Exception
  {
    createQueue("ORDERS", "SYS.AQ$_JMS_TEXT_MESSAGE", false);
    createQueue("NEWS", "SYS.AQ$_JMS_MESSAGE", true);
    AQjmsSession sess = session(false);
    AQjmsDestination queue = (AQjmsDestination)sess.createQueue("orders");
    AQjmsDestination topic = (AQjmsDestination)sess.createTopic("SCOTT.NEWS");
    // The retry delay is captured before alter, to show that a property left unset keeps its old
    // value.
    Object retry_delay = rows(Q_SQL, "SCOTT", "ORDERS").get(0)[1];

    AQjmsDestinationProperty prop = new AQjmsDestinationProperty();
    prop.setMaxRetries(7);
    prop.setComment("orders in");
    queue.alter(sess, prop);
    Object[] row = rows(Q_SQL, "SCOTT", "ORDERS").get(0);
    assertEquals(7, ((Number)row[0]).intValue());
    assertEquals(retry_delay, row[1]);
    assertEquals("orders in", row[2]);

    QueueSender sender = sess.createSender(queue);
    // With these arguments enqueueing is switched off, as enqueue_enabled then reads NO, and a
    // send on an existing sender fails with 25207.
    queue.stop(sess, true, false, true);
    assertEquals("NO", rows(Q_SQL, "SCOTT", "ORDERS").get(0)[3]);
    try
    {
      sender.send(sess.createTextMessage("refused"));
      fail("sent to a stopped queue");
    }
    catch (AQjmsException ex)
    {
      assertEquals(25207, ex.getErrorNumber());
    }
    // After starting again, the same sender can enqueue, leaving one row in the queue table.
    queue.start(sess, true, true);
    sender.send(sess.createTextMessage("taken"));
    assertEquals(1, rows("select msgid from scott.orders_qt").size());

    // Each privilege is read back by destination and grantee, and after revoking, the summed count
    // shows both are gone.
    queue.grantQueuePrivilege(sess, "ENQUEUE", "BOB", false);
    topic.grantTopicPrivilege(sess, "DEQUEUE", "BOB", true);
    assertEquals("ENQUEUE", value(GRANT_SQL, "ORDERS", "BOB"));
    assertEquals("DEQUEUE", value(GRANT_SQL, "NEWS", "BOB"));
    queue.revokeQueuePrivilege(sess, "ENQUEUE", "BOB");
    topic.revokeTopicPrivilege(sess, "DEQUEUE", "BOB");
    assertEquals(0, rows(GRANT_SQL, "ORDERS", "BOB").size() + rows(GRANT_SQL, "NEWS", "BOB").size());

    // The queue is stopped with all flags set before it is dropped, after which the dictionary has
    // no row for it.
    queue.stop(sess, true, true, true);
    queue.drop(sess);
    assertEquals(0, rows(Q_SQL, "SCOTT", "ORDERS").size());
  }

  @Test
  public void managesPropagationSchedules() throws Exception
  {
    createQueue("NEWS", "SYS.AQ$_JMS_MESSAGE", true);
    AQjmsSession sess = session(false);
    AQjmsDestination topic = (AQjmsDestination)sess.createTopic("NEWS");

    // The third number is the propagation window and the last is the latency, as the column checks
    // below show.
    topic.schedulePropagation(sess, "REMOTE", null, 60.0, null, 5.0);
    assertEquals("N", rows(SCHED_SQL, "NEWS", "REMOTE").get(0)[2]);
    // Only the window is changed; the null arguments leave the latency at 5.
    topic.alterPropagationSchedule(sess, "REMOTE", 120.0, null, null);
    Object[] row = rows(SCHED_SQL, "NEWS", "REMOTE").get(0);
    assertEquals(120.0, ((Number)row[0]).doubleValue(), 0);
    assertEquals(5.0, ((Number)row[1]).doubleValue(), 0);
    topic.disablePropagationSchedule(sess, "REMOTE");
    // Disabling and enabling only flip the schedule_disabled flag between Y and N.
    assertEquals("Y", rows(SCHED_SQL, "NEWS", "REMOTE").get(0)[2]);
    topic.enablePropagationSchedule(sess, "REMOTE");
    assertEquals("N", rows(SCHED_SQL, "NEWS", "REMOTE").get(0)[2]);
    topic.unschedulePropagation(sess, "REMOTE");
    // After unscheduling, the query yields no value for this destination.
    assertNull(value(SCHED_SQL, "NEWS", "REMOTE"));
    try
    {
      // Altering a schedule that no longer exists raises error 24042.
      topic.alterPropagationSchedule(sess, "REMOTE", 30.0, null, null);
      fail("altered a missing schedule");
    }
    catch (AQjmsException ex)
    {
      assertEquals(24042, ex.getErrorNumber());
    }
  }
}
