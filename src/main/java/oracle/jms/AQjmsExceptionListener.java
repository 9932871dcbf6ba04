package oracle.jms;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import oracle.jdbc.pool.OracleOCIConnectionPool;

/**
 * The Oracle implementation of the JMS <code>ExceptionListener</code> interface.
 * It pings the database periodically and forwards failures to the
 * user-supplied <code>ExceptionListener</code>.
 */
class AQjmsExceptionListener extends Thread implements ExceptionListener
{
  /**
   * The default period (in milliseconds) between background pings  (120 seconds)
   */
  public static final long DEFAULT_PING_PERIOD = 120000;
  /** SQL query used for pinging database */
  private static final String PING_QUERY = "SELECT banner FROM v$version where 1<>1";
  /** Prepared statement for pinging */
  private PreparedStatement m_pstmt;
  /** User-supplied exception listener */
  private ExceptionListener m_el;
  /** Period between pings */
  private long m_period;
  /** Stop flag for this <code>Thread</code> */
  private volatile boolean m_stop;
  /** Suspend flag for the user supplied <code>ExceptionListener</code> */
  private volatile boolean m_suspended;
  /** Flag denoting whether the <code>ExceptionListener</code> is registered */
  private volatile boolean m_registered;
  /** Reference to the connection used for pinging, kept only for pooled connections */
  private Connection db_conn;
  /** Flag denoting whether an OracleOCIConnectionPool is used */
  private boolean using_cpool = false;

  /**
   * Creates a new <code>AQjmsExceptionListener</code> instance.
   *
   * @param  db_conn             Connection used to execute PING_QUERY
   * @exception AQjmsException if an error occurs during initialization
   */
  AQjmsExceptionListener(Connection db_conn) throws AQjmsException
  {
    using_cpool = false;
    init(db_conn);
  }

  /**
   * Creates a new <code>AQjmsExceptionListener</code> instance.
   *
   * @param  cpool             OracleOCIConnectionPool which provides the connection used for pinging
   * @exception AQjmsException if an error occurs during initialization
   */
  AQjmsExceptionListener(OracleOCIConnectionPool cpool) throws AQjmsException
  {
    try
    {
      Connection db_conn = cpool.getConnection();
      using_cpool = true;
      init(db_conn);
    }
    catch (SQLException ex)
    {
      AQjmsOracleDebug.traceEx(3,"AQjmsExceptionListener constructor", ex);
      throw new AQjmsException(ex);
    }
  }

  /**
   * Closes the <code>AQjmsExceptionListener</code> by stopping the background pinging thread
   * and releasing the ping statement and, for pooled connections, the connection.
   */
  void close()
  {
    try
    {
      // stop background thread
      if (!m_stop)
      {
        m_stop = true;
        if (this.isAlive())
        {
          this.interrupt();
          try
          {
            this.join(500);
          }
          catch (InterruptedException ie)
          {
            AQjmsOracleDebug.trace(5,"AQjmsExceptionListener", "in close, InterruptedException caught");
          }
        }
      }
      // close prepared statement
      if (m_pstmt != null) 
      {
        try { m_pstmt.close(); }
        catch (SQLException se) {}
        m_pstmt = null;
      }
                                                                                                                                  
      // close the connection
      try { 
        if (using_cpool && db_conn != null)
        {
          db_conn.close();
        }
      } 
      catch (SQLException es)  {}
    }
    catch (Exception ex) {}
  }

  public void finalize() throws Throwable {
    try
    {
      close();
    }
    finally
    {
      super.finalize();
    }
  }

  /**
   * Returns the user-supplied <code>ExceptionListener</code>.
   *
   * @return User-supplied <code>ExceptionListener</code> or null if not set.
   */
  ExceptionListener getExceptionListener()
  {
    return m_el;
  }

  /**
   * Returns the background ping period
   *
   * @return  ping period in milliseconds
   */
  long getPingPeriod()
  {
    return m_period;
  }

  /**
   * Initialize the <code>AQjmsExceptionListener</code> object
   *
   * @param  db_conn             Connection used to execute PING_QUERY
   * @exception AQjmsException if an error occurs during initialization
   */
  private void init(Connection db_conn) throws AQjmsException
  {
    m_stop       = false;
    m_suspended  = true;
    m_registered = false;
    m_period     = DEFAULT_PING_PERIOD;

    if (db_conn != null)
    {
      try
      {
        m_pstmt = db_conn.prepareStatement(PING_QUERY);
        m_pstmt.setQueryTimeout(1); // set timeout to 1 second
      }
      catch (SQLException ex)
      {
        AQjmsOracleDebug.traceEx(3,"AQjmsExceptionListener constructor", ex);
        if (using_cpool)
          try { db_conn.close(); } catch (SQLException es) {}
        throw new AQjmsException(ex);
      }

      if (using_cpool)
      {
        // keep the pooled connection so that close() can release it
        this.db_conn = db_conn;
      }
      else
      {
        // the caller owns the connection; it is not closed here
        this.db_conn = null;
      }
    }
  }

  /**
   * OnException implementation as required by the <code>ExceptionListener</code> interface
   * to forward a onException call to the user's exception listener.
   *
   * @param jmse  The JMSE given to the user by this class's caller.
   */
  public synchronized void onException(JMSException jmse)
  {
    if (m_el != null)
    {
      try
      {
        m_el.onException(jmse);
      }
      catch(RuntimeException ep) { AQjmsOracleDebug.traceEx(2, "Exception thrown by onException()", ep); throw ep; }
      catch(Error err) { AQjmsOracleDebug.traceErr(2, "Error thrown by onException()", err); throw err; }
    }
  }

  /**
   * Resumes pinging for the user supplied <code>ExceptionListener</code>.
   */
  synchronized void resumeExceptionListener()
  {
    if (m_suspended)
    {
      m_suspended = false;
    }
  }

  /**
   * Runs the background pinging thread. No query is executed while
   * the exception listener is suspended or not registered.
   */
  public void run()
  {
                                                                                                   
    while (!m_stop)
    {
      try
      {
        // sleep for pre-configured period of time
        sleep(m_period);

        // execute ping query if application layer exception listener
        // is registered and is not suspended
        if (m_registered && !m_suspended)
        {
          AQjmsOracleDebug.trace(5, "AQjmsExceptionListener", "executing query");
          m_pstmt.executeQuery();
          AQjmsOracleDebug.trace(5, "AQjmsExceptionListener", "done executing query");
        }
        
      }
      catch (InterruptedException ie)
      {
        if (m_stop)
        {
          AQjmsOracleDebug.trace(5,"AQjmsExceptionListener", "run stopped");
          return;
        }
      }
      catch (SQLException se)
      {
        onException(new JMSException(se.toString()));
        // do not continue to ping. 
        m_stop = true;
      }
    }
  }

  /**
   * Registers user-supplied <code>ExceptionListener</code> and starts background thread if necessary.
   *
   * @param el           User supplied <code>ExceptionListener</code>. If set to null, this unregisters the exception listener.
   */
  synchronized void setExceptionListener(ExceptionListener el)
  {
    if (el == null)
    {
      m_registered = false;
    }
    else
    {
      // start thread if it is not running yet
      m_registered = true;
      if (!this.isAlive())
      {
        this.start();
      }
    }

    m_el = el;
  }

  /**
   * Sets the background ping period. If smaller than or equal to 0,
   * the current period is kept.
   *
   * @param  period              new ping period in milliseconds
   */
  void setPingPeriod(long period)
  {
    if (period <= 0)
    {
    }
    else
    {
      m_period = period;
    }
  }

  /**
   * Suspends pinging for the user supplied <code>ExceptionListener</code>.
   */
  synchronized void suspendExceptionListener()
  {
    m_suspended = true;
  }
}
