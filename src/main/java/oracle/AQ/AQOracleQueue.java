/*
 * Administers one named queue. The constructor keeps only the session and a schema-qualified queue
 * name. Each public method builds one dbms_aqadm procedure call through the private call helper,
 * which binds the queue name first and the remaining arguments after it. Database errors and
 * session errors both reach the caller as AQException.
 */
package oracle.AQ;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import javax.jms.JMSException;

import oracle.jms.AQjmsDestinationProperty;
import oracle.jms.AQjmsSession;

/**
 * Administers one queue: each method is one dbms_aqadm call on the session's
 * database connection.
 */
public class AQOracleQueue
{
  private AQjmsSession sess;
  private String       q_name;

  public AQOracleQueue(AQjmsSession sess, String owner, String name, String table,
    AQjmsDestinationProperty property, int pload_type, String p_data_type, boolean secure)
  {
    this.sess = sess;
    // A null or empty owner leaves the name unqualified; otherwise owner "SCOTT" and name "ORDERS"
    // give "SCOTT.ORDERS".
    q_name = (owner == null || owner.equals("")) ? name : owner + '.' + name;
  }

  /*
   * Runs dbms_aqadm.<proc>(queue_name=>?, <args>) with the queue name, then the values.
   */
  private void call(String proc, String args, Object... values) throws AQException
  {
    CallableStatement s = null;

    try
    {
      // args must begin with a comma because it is appended after queue_name=>?; drop passes ""
      // when there are no further arguments. The values then bind from position 2 onward.
      s = sess.getDBConnection().prepareCall("begin dbms_aqadm." + proc +
        "(queue_name=>?" + args + "); end;");
      s.setString(1, q_name);
      for (int i = 0; i < values.length; i++)
        s.setObject(i + 2, values[i]);
      s.execute();
      s.close();
    }
    catch (SQLException ex)
    {
      // s is still null if prepareCall threw, and close may fail too, so any error here is
      // swallowed and the original SQLException is the one reported.
      try { s.close(); } catch (Exception ex2) {}
      throw new AQException(ex.getMessage(), ex.getErrorCode(), ex);
    }
    catch (JMSException ex)
    {
      // A JMSException can only come from getDBConnection, and it is reported as 112, the
      // invalid-connection number in AQjmsError's table.
      throw new AQException(ex.getMessage(), 112, ex);
    }
  }

  public void alterQueue(AQjmsDestinationProperty pr) throws AQException
  {
    // The property getters give boxed values, or null for unset ones, in the same order as the
    // named parameters.
    call("alter_queue", ", max_retries=>?, retry_delay=>?, retention_time=>?, comment=>?",
      pr.getMaxRetries(), pr.getRetryDelay(), pr.getRetentionTime(), pr.getComment());
  }

  public void start(boolean enqueue, boolean dequeue) throws AQException
  {
    call("start_queue", ", enqueue=>?, dequeue=>?", enqueue, dequeue);
  }

  public void stop(boolean enqueue, boolean dequeue, boolean wait) throws AQException
  {
    call("stop_queue", ", enqueue=>?, dequeue=>?, wait=>?", enqueue, dequeue, wait);
  }

  public void drop() throws AQException
  {
    call("drop_queue", "");
  }

  public void grantQueuePrivilege(String privilege, String grantee, boolean grant_option)
    throws AQException
  {
    call("grant_queue_privilege", ", privilege=>?, grantee=>?, grant_option=>?",
      privilege, grantee, grant_option);
  }

  public void revokeQueuePrivilege(String privilege, String grantee) throws AQException
  {
    call("revoke_queue_privilege", ", privilege=>?, grantee=>?", privilege, grantee);
  }

  public void schedulePropagation(String destination, Date start_time, Double duration,
    String next_time, Double latency) throws AQException
  {
    call("schedule_propagation",
      ", destination=>?, start_time=>?, duration=>?, next_time=>?, latency=>?", destination,
      start_time == null ? null : new Timestamp(start_time.getTime()), duration, next_time, latency);
  }

  public void alterPropagationSchedule(String destination, Double duration, String next_time,
    Double latency) throws AQException
  {
    call("alter_propagation_schedule", ", destination=>?, duration=>?, next_time=>?, latency=>?",
      destination, duration, next_time, latency);
  }

  public void enablePropagationSchedule(String destination) throws AQException
  {
    call("enable_propagation_schedule", ", destination=>?", destination);
  }

  public void disablePropagationSchedule(String destination) throws AQException
  {
    call("disable_propagation_schedule", ", destination=>?", destination);
  }

  public void unschedulePropagation(String destination) throws AQException
  {
    call("unschedule_propagation", ", destination=>?", destination);
  }

  public void close()
  {
    sess = null;
  }
}
