/*
 * Base for the producer tests. Before each test it connects as scott to a newly numbered database
 * URL, and after the test it closes that connection. Subclasses use aqadm and createQueue to set
 * up queues, session to open a queue session, and rows or value to read results through the same
 * connection.
 */
package oracle.jms;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.jms.Session;

import org.junit.After;
import org.junit.Before;

/**
 * A fresh stand-in database for each test, with a DBA connection to it.
 */
public abstract class AQjmsTestBase
{
  /**
   * Static and only incremented, so each test in the JVM gets a different name: test1, test2 and
   * so on.
   */
  static int db_count = 0;

  String     db_name;
  String     url;
  Properties pr;
  Connection dba;

  @Before
  public void openDatabase() throws Exception
  {
    db_name = "localhost:1521:test" + (++db_count);
    url = "jdbc:oracle:thin:@" + db_name;
    pr = new Properties();
    pr.setProperty("user", "scott");
    pr.setProperty("password", "tiger");
    Class.forName("oracle.jms.AQjmsConnection");  // registers the driver
    dba = DriverManager.getConnection(url, pr);
  }

  @After
  public void closeDatabase() throws Exception
  {
    dba.close();
  }

  void aqadm(String call, Object... values) throws Exception
  {
    // Values bind to the call's ? placeholders in order, starting at position 1.
    CallableStatement s = dba.prepareCall("begin dbms_aqadm." + call + "; end;");

    for (int i = 0; i < values.length; i++)
      s.setObject(i + 1, values[i]);
    s.execute();
    s.close();
  }

  /* A started queue NAME in queue table NAME_QT. */
  void createQueue(String name, String payload_type, boolean multi) throws Exception
  {
    aqadm("create_queue_table(queue_table=>?, queue_payload_type=>?, multiple_consumers=>?)",
      name + "_QT", payload_type, multi);
    aqadm("create_queue(queue_name=>?, queue_table=>?)", name, name + "_QT");
    aqadm("start_queue(queue_name=>?)", name);
  }

  AQjmsSession session(boolean transacted) throws Exception
  {
    return (AQjmsSession)AQjmsFactory.getQueueConnectionFactory(url, pr)
      .createQueueConnection().createQueueSession(transacted, Session.AUTO_ACKNOWLEDGE);
  }

  List<Object[]> rows(String sql, Object... args) throws Exception
  {
    PreparedStatement s = dba.prepareStatement(sql);
    List<Object[]> rows = new ArrayList<Object[]>();

    for (int i = 0; i < args.length; i++)
      s.setObject(i + 1, args[i]);
    ResultSet rs = s.executeQuery();
    // The column count comes from the SQL text between "select " (7 characters) and " from ",
    // split on commas. The query must be lower case with plain column names; the inbox query in
    // the producer test gives 5.
    int cols = sql.substring(7, sql.indexOf(" from ")).split(",").length;
    while (rs.next())
    {
      Object[] row = new Object[cols];
      for (int i = 0; i < cols; i++)
        row[i] = rs.getObject(i + 1);
      rows.add(row);
    }
    s.close();
    return rows;
  }

  Object value(String sql, Object... args) throws Exception
  {
    List<Object[]> r = rows(sql, args);
    // null when nothing matches; otherwise the first column of the first row.
    return r.isEmpty() ? null : r.get(0)[0];
  }
}
