/*
 * Implements a JMS connection for both queues and topics over JDBC. The constructor merges the
 * user and password into the connection properties, opens a database connection for the connection
 * itself and registers the object in a static list. Each new session gets its own fresh database
 * connection from the same URL or DataSource. The optional exception listener runs as a daemon
 * thread, follows start and stop, and pings the connection's own database link. close stops the
 * listener, closes the sessions, drops the temporary queue tables, deregisters the object and
 * closes its database connection.
 */
package oracle.jms;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.jms.ConnectionConsumer;
import javax.jms.ConnectionMetaData;
import javax.jms.Destination;
import javax.jms.ExceptionListener;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleOCIConnectionPool;

/**
 * A JMS connection. It holds one database connection of its own (exception listener, dropping
 * temporary destinations) and gives each session another one.
 */
public class AQjmsConnection implements QueueConnection, TopicConnection
{
  // open connections, searched by findCloseTemp
  private static final Vector open_conns = new Vector();
  /**
   * Incremented only while holding the open_conns lock, so each connection in the JVM gets a
   * different suffix.
   */
  private static long conn_count = 0;

  /**
   * Registers the driver once when the class loads. A failure is only traced, so loading the class
   * does not fail because of it.
   */
  static
  {
    try
    {
      DriverManager.registerDriver(new oracle.jdbc.OracleDriver());
    }
    catch (SQLException ex)
    {
      AQjmsOracleDebug.traceEx(2, "AQjmsConnection", ex);
    }
  }

  private String     jdbc_url;
  private Properties db_props;
  private DataSource data_src;
  private String     user;
  private String     password;
  private Connection db_conn;
  private String     connection_id;
  private String     client_id;
  private boolean    started;
  private boolean    closed;
  private Vector     sessions = new Vector();
  private Vector     temp_dests = new Vector();
  private AQjmsExceptionListener exc_listener;
  /**
   * Copied into each listener when it is created, so a period set before any listener exists still
   * applies.
   */
  private long       ping_period = AQjmsExceptionListener.DEFAULT_PING_PERIOD;

  AQjmsConnection(String jdbc_url, Properties pr, DataSource ds, String user,
    String password) throws JMSException
  {
    this.jdbc_url = jdbc_url;
    this.data_src = ds;
    this.user = user;
    this.password = password;
    db_props = new Properties();
    // The caller's properties are copied so the user and password set below do not change the
    // caller's object. A password is added only when a user is given.
    if (pr != null)
      db_props.putAll(pr);
    if (user != null)
    {
      db_props.setProperty("user", user);
      if (password != null)
        db_props.setProperty("password", password);
    }
    db_conn = openDBConnection();
    synchronized (open_conns)
    {
      // For example, with currentTimeMillis at 255 and this being the third connection, the ID is
      // "AQJMSff_3".
      connection_id = "AQJMS" + Long.toHexString(System.currentTimeMillis()) + "_" + (++conn_count);
      open_conns.addElement(this);
    }
  }

  Connection openDBConnection() throws JMSException
  {
    try
    {
      // Without a DataSource the URL and merged properties are used. With a DataSource, the user
      // and password are passed only when a user was given.
      if (data_src == null)
        return DriverManager.getConnection(jdbc_url, db_props);
      return user == null ? data_src.getConnection() : data_src.getConnection(user, password);
    }
    catch (SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection.openDBConnection", ex);
      throw new AQjmsException(ex);
    }
  }

  void checkClosed() throws JMSException
  {
    if (closed)
      AQjmsError.throwIllegalStateEx(113, null);
  }

  public String getConnectionID()
  {
    return connection_id;
  }

  public String getClientID() throws JMSException
  {
    return client_id;
  }

  public void setClientID(String client_id) throws JMSException
  {
    checkClosed();
    this.client_id = client_id;
  }

  public ConnectionMetaData getMetaData() throws JMSException
  {
    checkClosed();
    return new ConnectionMetaData()
    {
      public String getJMSVersion() { return "1.1"; }
      public int getJMSMajorVersion() { return 1; }
      public int getJMSMinorVersion() { return 1; }
      public String getJMSProviderName() { return "AQjms"; }
      public String getProviderVersion() { return "1.0"; }
      public int getProviderMajorVersion() { return 1; }
      public int getProviderMinorVersion() { return 0; }
      public Enumeration getJMSXPropertyNames() { return new Vector().elements(); }
    };
  }

  public synchronized Session createSession(boolean transacted, int ack_mode)
    throws JMSException
  {
    checkClosed();
    // Each session opens its own database connection, so sessions do not share a JDBC transaction.
    AQjmsSession sess = new AQjmsSession(this, openDBConnection(), transacted, ack_mode);
    sessions.addElement(sess);
    return sess;
  }

  public QueueSession createQueueSession(boolean transacted, int ack_mode)
    throws JMSException
  {
    return (QueueSession)createSession(transacted, ack_mode);
  }

  public TopicSession createTopicSession(boolean transacted, int ack_mode)
    throws JMSException
  {
    return (TopicSession)createSession(transacted, ack_mode);
  }

  synchronized void removeSession(AQjmsSession sess)
  {
    sessions.removeElement(sess);
  }

  void addTemp(AQjmsDestination dest)
  {
    temp_dests.addElement(dest);
  }

  /**
   * Drops a temporary destination made by an open connection.
   */
  static void findCloseTemp(AQjmsDestination dest) throws JMSException
  {
    // Searching a snapshot lets other threads add or remove connections during the search. The
    // first connection whose list held dest drops it, so at most one drop happens.
    Object[] conns = open_conns.toArray();
    for (int i = 0; i < conns.length; i++)
    {
      AQjmsConnection conn = (AQjmsConnection)conns[i];
      if (conn.temp_dests.removeElement(dest))
      {
        conn.dropTemp(dest);
        return;
      }
    }
  }

  private void dropTemp(AQjmsDestination dest) throws JMSException
  {
    CallableStatement s = null;
    try
    {
      // force=>true drops the queue table together with the queues in it.
      s = db_conn.prepareCall(
        "begin dbms_aqadm.drop_queue_table(queue_table=>?, force=>true); end;");
      s.setString(1, dest.getCompleteTableName());
      s.execute();
      s.close();
    }
    catch (SQLException ex)
    {
      // s is still null if prepareCall failed, and any error from close is ignored so the
      // SQLException is the one reported.
      try { s.close(); } catch (Exception ex2) {}
      AQjmsOracleDebug.traceEx(3, "AQjmsConnection.dropTemp", ex);
      throw new AQjmsException(ex);
    }
  }

  public synchronized ExceptionListener getExceptionListener() throws JMSException
  {
    checkClosed();
    return exc_listener == null ? null : exc_listener.getExceptionListener();
  }

  public synchronized void setExceptionListener(ExceptionListener el) throws JMSException
  {
    checkClosed();
    // a listener whose ping failed has ended and cannot start again
    if (exc_listener != null && exc_listener.getState() == Thread.State.TERMINATED)
    {
      exc_listener.close();
      exc_listener = null;
    }
    // A listener is built only when none exists, and passing null with none is a no-op. Otherwise
    // el replaces the listener on the existing thread, and that includes null.
    if (exc_listener == null)
    {
      if (el == null)
        return;
      if (data_src instanceof OracleOCIConnectionPool)
        exc_listener = new AQjmsExceptionListener((OracleOCIConnectionPool)data_src);
      else
        exc_listener = new AQjmsExceptionListener(db_conn);
      exc_listener.setPingPeriod(ping_period);
      exc_listener.setDaemon(true);
      // A new listener is resumed right away only if start has already been called; otherwise a
      // later start resumes it.
      if (started)
        exc_listener.resumeExceptionListener();
    }
    exc_listener.setExceptionListener(el);
  }

  /**
   * Sets the period, in milliseconds, between the exception listener's pings.
   */
  public synchronized void setPingPeriod(long period)
  {
    ping_period = period;
    if (exc_listener != null)
      exc_listener.setPingPeriod(period);
  }

  public synchronized void start() throws JMSException
  {
    checkClosed();
    started = true;
    if (exc_listener != null)
      exc_listener.resumeExceptionListener();
  }

  public synchronized void stop() throws JMSException
  {
    checkClosed();
    started = false;
    if (exc_listener != null)
      exc_listener.suspendExceptionListener();
  }

  public void close() throws JMSException
  {
    // Only setting the flag is synchronized, so a second close returns early while the rest of the
    // work runs outside the lock.
    synchronized (this)
    {
      if (closed)
        return;
      closed = true;
    }
    if (exc_listener != null)
      exc_listener.close();
    // Snapshots are iterated so that changes to the vectors while things close do not disturb the
    // loop.
    Object[] sess = sessions.toArray();
    Object[] temp = temp_dests.toArray();
    temp_dests.removeAllElements();
    // One loop covers sessions and then temporary destinations. With 2 sessions and 1 temp, i = 0
    // and 1 close sessions and i = 2 drops temp[0]. An error is traced and the loop goes on to the
    // next item.
    for (int i = 0; i < sess.length + temp.length; i++)
    {
      try
      {
        if (i < sess.length)
          ((AQjmsSession)sess[i]).close();
        else
          dropTemp((AQjmsDestination)temp[i - sess.length]);
      }
      catch (JMSException ex)
      {
        AQjmsOracleDebug.traceEx(3, "AQjmsConnection.close", ex);
      }
    }
    // Removed before db_conn closes, so findCloseTemp no longer picks this connection to drop a
    // table.
    open_conns.removeElement(this);
    try
    {
      db_conn.close();
    }
    catch (SQLException ex)
    {
      throw new AQjmsException(ex);
    }
  }

  /**
   * Always throws error 102, so the return is never reached.
   */
  private ConnectionConsumer notSupported() throws JMSException
  {
    AQjmsError.throwEx(102, "connection consumer");
    return null;
  }

  public ConnectionConsumer createConnectionConsumer(Destination dest, String selector,
    ServerSessionPool pool, int max) throws JMSException
  {
    return notSupported();
  }

  public ConnectionConsumer createConnectionConsumer(Queue queue, String selector,
    ServerSessionPool pool, int max) throws JMSException
  {
    return notSupported();
  }

  public ConnectionConsumer createConnectionConsumer(Topic topic, String selector,
    ServerSessionPool pool, int max) throws JMSException
  {
    return notSupported();
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String name,
    String selector, ServerSessionPool pool, int max) throws JMSException
  {
    return notSupported();
  }
}
