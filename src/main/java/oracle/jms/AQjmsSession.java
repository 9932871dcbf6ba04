/*
 * Runs a JMS session over one JDBC connection that it owns and closes. The constructor turns off
 * autoCommit and reads the database version and user name. Destinations are resolved through
 * ALL_QUEUES and ALL_QUEUE_TABLES, and temporary ones are created with DBMS_AQADM. The
 * dbms_aq.enqueue calls are prepared lazily, one per payload kind, and cached until destroyStmt or
 * close. Producers register here so that close can close them before closing statements, rolling
 * back if transacted, and closing the connection.
 */
package oracle.jms;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.StreamMessage;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

import oracle.jdbc.OracleCallableStatement;

/**
 * A JMS session on its own database connection (autoCommit off). Only the producer side is
 * supported; consumer methods raise error 102.
 */
public class AQjmsSession implements QueueSession, TopicSession
{
  /**
   * Lists the enqueue parameter names in bind order. The trailing space lets getStmt append the
   * remaining names.
   */
  private static final String ENQ_PARAMS = "queue_name sender_name sender_address "
    + "sender_protocol original_msgid correlation visibility priority delay expiration "
    + "relative_msgid sequence_deviation exception_queue payload_kind payload ";
  /**
   * Shared by all sessions, and incremented under the class lock in createTemp, so temporary names
   * differ within one JVM.
   */
  private static long temp_count = 0;

  AQjmsConnection jms_conn;
  long oci_aq_cntxt = 0;   // no native AQ context: enqueue goes through JDBC
  private Connection db_conn;
  private boolean transacted;
  private int ack_mode;
  private boolean closed;
  /**
   * Enables the jms_type, signature and transformation parameters in getStmt.
   */
  private boolean compat_82;
  /**
   * Stored in uppercase. It is the default owner in lookup and the owner of temporary
   * destinations.
   */
  private String db_user;
  private Vector producers = new Vector();
  // text, bytes, stream, map, object, ADT with recipients, ADT without
  private OracleCallableStatement[] enq_stmts = new OracleCallableStatement[7];

  AQjmsSession(AQjmsConnection conn, Connection db_conn, boolean transacted, int ack_mode)
    throws JMSException
  {
    this.jms_conn = conn;
    this.db_conn = db_conn;
    this.transacted = transacted;
    this.ack_mode = ack_mode;
    try
    {
      // With autoCommit off, enqueues stay pending until commit, rollback or close.
      db_conn.setAutoCommit(false);
      DatabaseMetaData md = db_conn.getMetaData();
      int major = md.getDatabaseMajorVersion();
      // For example, 8.1 gives false, 8.2 gives true, and any major version above 8 gives true.
      compat_82 = major > 8 || (major == 8 && md.getDatabaseMinorVersion() >= 2);
      db_user = md.getUserName().toUpperCase();
    }
    catch (SQLException ex)
    {
      // The connection is closed on failure, because no session will own it.
      try { db_conn.close(); } catch (Exception ex2) {}
      throw new AQjmsException(ex);
    }
  }

  void checkClosed() throws JMSException
  {
    if (closed)
      AQjmsError.throwIllegalStateEx(131, null);
  }

  public Connection getDBConnection() throws JMSException
  {
    checkClosed();
    return db_conn;
  }

  public AQjmsConnection getJmsConnection()
  {
    return jms_conn;
  }

  boolean hasOciAQContext()
  {
    return oci_aq_cntxt != 0;
  }

  boolean is82compatible()
  {
    return compat_82;
  }

  long[] getOCIHandles()
  {
    return null;
  }

  /**
   * The check argument is ignored, and the result is just the transacted flag.
   */
  boolean isInTransaction(boolean check)
  {
    return transacted;
  }

  // messages

  public Message createMessage() throws JMSException
  {
    AQjmsTextMessage msg = new AQjmsTextMessage();
    // A plain Message is a text message flagged as header-only.
    msg.setHeaderOnly(true);
    return msg;
  }

  public TextMessage createTextMessage() throws JMSException
  {
    return new AQjmsTextMessage();
  }

  public TextMessage createTextMessage(String text) throws JMSException
  {
    AQjmsTextMessage msg = new AQjmsTextMessage();
    msg.setText(text);
    return msg;
  }

  public BytesMessage createBytesMessage() throws JMSException
  {
    return new AQjmsBytesMessage();
  }

  public StreamMessage createStreamMessage() throws JMSException
  {
    return new AQjmsStreamMessage();
  }

  public MapMessage createMapMessage() throws JMSException
  {
    return new AQjmsMapMessage();
  }

  public ObjectMessage createObjectMessage() throws JMSException
  {
    return new AQjmsObjectMessage();
  }

  public ObjectMessage createObjectMessage(Serializable obj) throws JMSException
  {
    AQjmsObjectMessage msg = new AQjmsObjectMessage();
    msg.setObject(obj);
    return msg;
  }

  public AQjmsAdtMessage createAdtMessage(Object payload) throws JMSException
  {
    return new AQjmsAdtMessage(payload);
  }

  // enqueue statements, prepared once and kept until destroyStmt

  private synchronized OracleCallableStatement getStmt(int idx) throws JMSException
  {
    checkClosed();
    // Each slot is prepared once. The method is synchronized so concurrent callers share one
    // statement.
    if (enq_stmts[idx] == null)
    {
      // JMS bodies: recipients, msgid; ADT: msgid, recipients; ADT without recipients: msgid
      String params = ENQ_PARAMS
        + (idx < 5 ? "recipients msgid" : idx == 5 ? "msgid recipients" : "msgid");
      if (compat_82)
        params += (idx < 5 ? " jms_type" : "") + " signature transformation";
      try
      {
        // Each space becomes "=>?, ", and the final "=>?" closes the last name, so "a b" gives
        // "a=>?, b=>?".
        enq_stmts[idx] = (OracleCallableStatement)db_conn.prepareCall(
          "begin dbms_aq.enqueue(" + params.replace(" ", "=>?, ") + "=>?); end;");
      }
      catch (SQLException ex)
      {
        throw new AQjmsException(ex);
      }
    }
    return enq_stmts[idx];
  }

  OracleCallableStatement getTextStmt() throws JMSException
  { return getStmt(0); }
  OracleCallableStatement getBytesStmt() throws JMSException
  { return getStmt(1); }
  OracleCallableStatement getStreamStmt() throws JMSException
  { return getStmt(2); }
  OracleCallableStatement getMapStmt() throws JMSException
  { return getStmt(3); }
  OracleCallableStatement getObjectStmt() throws JMSException
  { return getStmt(4); }
  OracleCallableStatement getAdtStmt() throws JMSException
  { return getStmt(5); }
  OracleCallableStatement getAdtNoRecplStmt() throws JMSException
  { return getStmt(6); }

  synchronized void destroyStmt(Statement stmt) throws SQLException
  {
    for (int i = 0; i < enq_stmts.length; i++)
    {
      // Matches by identity. A cleared slot makes the next getStmt prepare a new statement, and
      // stmt is closed whether or not it was cached.
      if (enq_stmts[i] == stmt)
        enq_stmts[i] = null;
    }
    stmt.close();
  }

  // destinations

  public Queue createQueue(String name) throws JMSException
  {
    return lookup(name, 10);
  }

  public Topic createTopic(String name) throws JMSException
  {
    return lookup(name, 20);
  }

  /**
   * Resolves "OWNER.NAME" or "NAME" to a queue (type 10, single consumer) or topic (type 20,
   * multiple consumers).
   */
  private AQjmsDestination lookup(String qname, int type) throws JMSException
  {
    checkClosed();
    if (qname == null)
      AQjmsError.throwInvalidDestEx(130);
    int dot = qname.indexOf('.');
    // "scott.q1" gives owner SCOTT and name Q1. "q1" has dot -1, so it gives db_user and
    // substring(0), which is Q1.
    String owner = dot < 0 ? db_user : qname.substring(0, dot).toUpperCase();
    String name = qname.substring(dot + 1).toUpperCase();
    // When no row is found, queue is null and the check below raises error 130.
    String[] queue = exec("select queue_table from all_queues where owner = ? and name = ?",
      owner, name, 1);
    String[] table = queue == null ? null : exec("select type, object_type, recipients, secure "
      + "from all_queue_tables where owner = ? and queue_table = ?", owner, queue[0], 4);
    // A topic needs MULTIPLE recipients, and a queue needs anything else. A mismatch or a missing
    // queue-table row gives error 130.
    if (table == null || "MULTIPLE".equals(table[2]) != (type == 20))
      AQjmsError.throwInvalidDestEx(130);
    // Passes 1 when the queue table's type is OBJECT and 2 otherwise. A secure value of YES gives
    // true.
    return new AQjmsDestination(owner, name, type, "OBJECT".equals(table[0]) ? 1 : 2, table[1],
      queue[0], "YES".equals(table[3]));
  }

  // Runs sql with a and b (if not null) bound; a query (ncols > 0) gives its first row or null.
  private String[] exec(String sql, String a, String b, int ncols) throws JMSException
  {
    PreparedStatement s = null;
    String[] row = null;
    try
    {
      // ncols 0 runs a PL/SQL call and returns null. a is always bound, and b only when it is
      // non-null, so one-parameter statements pass null for b.
      s = ncols == 0 ? db_conn.prepareCall(sql) : db_conn.prepareStatement(sql);
      s.setString(1, a);
      if (b != null)
        s.setString(2, b);
      if (ncols == 0)
        s.execute();
      else
      {
        ResultSet rs = s.executeQuery();
        if (rs.next())
        {
          row = new String[ncols];
          for (int i = 0; i < ncols; i++)
            row[i] = rs.getString(i + 1);
        }
        rs.close();
      }
      s.close();
      return row;
    }
    catch (SQLException ex)
    {
      // s is null if prepare failed. The resulting NullPointerException, like any error from
      // close, is caught, and the SQLException is rethrown.
      try { s.close(); } catch (Exception ex2) {}
      throw new AQjmsException(ex);
    }
  }

  public TemporaryQueue createTemporaryQueue() throws JMSException
  {
    return createTemp(10);
  }

  public TemporaryTopic createTemporaryTopic() throws JMSException
  {
    return createTemp(20);
  }

  private AQjmsDestination createTemp(int type) throws JMSException
  {
    checkClosed();
    String name;
    synchronized (AQjmsSession.class)
    {
      // The name is the current time in base 36, uppercase, then "_" and the counter, for example
      // "AQJMS_TMP…_1". The queue table adds "_T" to it.
      name = "AQJMS_TMP" + Long.toString(System.currentTimeMillis(), 36).toUpperCase()
        + "_" + (++temp_count);
    }
    String table = name + "_T";
    // multiple_consumers receives the literal true for topics and false for queues. The table must
    // exist before the queue, and the queue before start_queue.
    exec("begin dbms_aqadm.create_queue_table(queue_table=>?, queue_payload_type=>?, "
      + "multiple_consumers=>" + (type == 20) + "); end;", table, "SYS.AQ$_JMS_MESSAGE", 0);
    exec("begin dbms_aqadm.create_queue(queue_name=>?, queue_table=>?); end;", name, table, 0);
    exec("begin dbms_aqadm.start_queue(queue_name=>?); end;", name, null, 0);
    AQjmsDestination dest = new AQjmsDestination(db_user, name, type, 1, "SYS.AQ$_JMS_MESSAGE",
      table, false);
    // The temporary destination is registered with the connection through addTemp.
    dest.makeTemp();
    jms_conn.addTemp(dest);
    return dest;
  }

  // producers

  private AQjmsProducer createProducer(Destination dest, int type) throws JMSException
  {
    checkClosed();
    // A null destination is allowed. Any non-AQ destination fails with error 127.
    if (dest != null && !(dest instanceof AQjmsDestination))
      AQjmsError.throwInvalidDestEx(127);
    AQjmsProducer prod = new AQjmsProducer(this, (AQjmsDestination)dest, type);
    producers.addElement(prod);
    return prod;
  }

  public QueueSender createSender(Queue queue) throws JMSException
  {
    return createProducer(queue, 10);
  }

  public TopicPublisher createPublisher(Topic topic) throws JMSException
  {
    return createProducer(topic, 20);
  }

  public MessageProducer createProducer(Destination dest) throws JMSException
  {
    // Null and non-AQ destinations take type 10. A non-AQ one is then rejected with error 127.
    boolean topic = dest instanceof AQjmsDestination && ((AQjmsDestination)dest).isTopic();
    return createProducer(dest, topic ? 20 : 10);
  }

  void removeProducer(AQjmsProducer prod)
  {
    producers.removeElement(prod);
  }

  // transactions and close

  public boolean getTransacted() throws JMSException
  {
    checkClosed();
    return transacted;
  }

  public int getAcknowledgeMode() throws JMSException
  {
    checkClosed();
    // A transacted session reports SESSION_TRANSACTED whatever ack_mode was given.
    return transacted ? SESSION_TRANSACTED : ack_mode;
  }

  public void commit() throws JMSException
  {
    checkClosed();
    // Error 132 is raised when the session is not transacted, and the connection is left
    // untouched.
    if (!transacted)
      AQjmsError.throwIllegalStateEx(132, "commit");
    try
    {
      db_conn.commit();
    }
    catch (SQLException ex)
    {
      throw new AQjmsException(ex);
    }
  }

  public void rollback() throws JMSException
  {
    checkClosed();
    if (!transacted)
      AQjmsError.throwIllegalStateEx(132, "rollback");
    try
    {
      db_conn.rollback();
    }
    catch (SQLException ex)
    {
      throw new AQjmsException(ex);
    }
  }

  public void close() throws JMSException
  {
    synchronized (this)
    {
      // A second close returns at once.
      if (closed)
        return;
      // Iterates over a copy, so the vector can change, for example through removeProducer, while
      // producers close.
      Object[] prods = producers.toArray();
      for (int i = 0; i < prods.length; i++)
        ((AQjmsProducer)prods[i]).close();
      for (int i = 0; i < enq_stmts.length; i++)
      {
        // Failures to close are ignored, so the remaining statements and the connection still get
        // closed.
        try { if (enq_stmts[i] != null) enq_stmts[i].close(); } catch (SQLException ex) {}
        enq_stmts[i] = null;
      }
      closed = true;
    }
    // Runs after the lock is released.
    jms_conn.removeSession(this);
    try
    {
      // uncommitted work of a transacted session is rolled back
      if (transacted)
        db_conn.rollback();
    }
    catch (SQLException ex)
    {
      // A failed rollback is only traced at level 3, and the connection is still closed.
      AQjmsOracleDebug.traceEx(3, "AQjmsSession.close", ex);
    }
    try
    {
      db_conn.close();
    }
    catch (SQLException ex)
    {
      throw new AQjmsException(ex);
    }
  }

  // consumer side: not supported

  private Object notSupported(String what) throws JMSException
  {
    // Raises error 102 naming the method. Callers cast the null return to their own return type.
    AQjmsError.throwEx(102, what);
    return null;
  }

  public MessageConsumer createConsumer(Destination d) throws JMSException
  { return (MessageConsumer)notSupported("createConsumer"); }
  public MessageConsumer createConsumer(Destination d, String sel) throws JMSException
  { return (MessageConsumer)notSupported("createConsumer"); }
  public MessageConsumer createConsumer(Destination d, String sel, boolean nl) throws JMSException
  { return (MessageConsumer)notSupported("createConsumer"); }
  public QueueReceiver createReceiver(Queue q) throws JMSException
  { return (QueueReceiver)notSupported("createReceiver"); }
  public QueueReceiver createReceiver(Queue q, String sel) throws JMSException
  { return (QueueReceiver)notSupported("createReceiver"); }
  public QueueBrowser createBrowser(Queue q) throws JMSException
  { return (QueueBrowser)notSupported("createBrowser"); }
  public QueueBrowser createBrowser(Queue q, String sel) throws JMSException
  { return (QueueBrowser)notSupported("createBrowser"); }
  public TopicSubscriber createSubscriber(Topic t) throws JMSException
  { return (TopicSubscriber)notSupported("createSubscriber"); }
  public TopicSubscriber createSubscriber(Topic t, String sel, boolean nl) throws JMSException
  { return (TopicSubscriber)notSupported("createSubscriber"); }
  public TopicSubscriber createDurableSubscriber(Topic t, String name) throws JMSException
  { return (TopicSubscriber)notSupported("createDurableSubscriber"); }
  public TopicSubscriber createDurableSubscriber(Topic t, String name, String sel, boolean nl)
    throws JMSException
  { return (TopicSubscriber)notSupported("createDurableSubscriber"); }
  public void unsubscribe(String name) throws JMSException
  { notSupported("unsubscribe"); }
  public MessageListener getMessageListener() throws JMSException
  { return (MessageListener)notSupported("getMessageListener"); }
  public void setMessageListener(MessageListener l) throws JMSException
  { notSupported("setMessageListener"); }
  public void recover() throws JMSException
  { notSupported("recover"); }

  public void run()
  {
    try
    {
      notSupported("run");
    }
    catch (JMSException ex)
    {
      // run cannot throw a checked exception, so the JMSException is wrapped in a
      // RuntimeException.
      throw new RuntimeException(ex);
    }
  }
}
