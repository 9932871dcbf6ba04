/*
 * Static helpers that build queue or topic connection factories and publish or remove named
 * connection entries in a directory. A factory is built from one of three inputs: host, driver,
 * port and sid; a JDBC string with properties; or a DataSource. Registration takes one of two
 * routes. One calls dbms_aqadm procedures over a caller-supplied JDBC connection. The other opens
 * an InitialDirContext from the supplied environment table and works directly under the
 * oracledbconnections entry of its server_dn value. The type string picks queue or topic, SQL
 * errors come back wrapped in AQjmsException, and naming errors are handed to AQjmsError.throwEx
 * with code 205.
 */
package oracle.jms;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.QueueConnectionFactory;
import javax.jms.TopicConnectionFactory;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.sql.DataSource;

/**
 * The AQjmsFactory creates JMS connection factories and registers
 * connection factories in LDAP.
 */
public class AQjmsFactory 
{
  /**
   * Get a QueueConnectionFactory given the host, driver, port, and sid as 
   * arguments.
   */
  public static QueueConnectionFactory getQueueConnectionFactory(
                                        String host, String driver, 
                                        int port, String sid)
    throws JMSException
  {
    return new AQjmsQueueConnectionFactory(host, driver, port, sid);
  }

  /**
   * Get a QueueConnectionFactory given jdbc string, and other properties
   */
  public static QueueConnectionFactory getQueueConnectionFactory(
                                        String jdbc_string, Properties pr) 
   throws JMSException
  {
    return new AQjmsQueueConnectionFactory(jdbc_string, pr);
  }

  /**
   * Get a QueueConnectionFactory given a DataSource
   */
  public static QueueConnectionFactory getQueueConnectionFactory(
                                        DataSource ds) 
   throws JMSException
  {
    return new AQjmsQueueConnectionFactory(ds);
  }

  /**
   * Get a TopicConnectionFactory given the host, driver, port, and sid as 
   * arguments.
   */
  public static TopicConnectionFactory getTopicConnectionFactory(
                                       String host, String driver, 
                                       int port, String sid)
    throws JMSException
  {
    return new AQjmsTopicConnectionFactory(host, driver, port, sid);
  }

  /**
   * Get a TopicConnectionFactory given jdbc_string and other properties
   */
  public static TopicConnectionFactory getTopicConnectionFactory(
                                       String jdbc_string, Properties pr) 
   throws JMSException
  {
    return new AQjmsTopicConnectionFactory(jdbc_string, pr);
  }

  /**
   * Get a TopicConnectionFactory given a DataSource
   */
  public static TopicConnectionFactory getTopicConnectionFactory(
                                       DataSource ds) 
   throws JMSException
  {
    return new AQjmsTopicConnectionFactory(ds);
  }

  /**
   * Registers through the database rather than the directory; the caller owns db_conn, which is
   * used but never closed here, and 0 is returned once the call has executed.
   */
  public static int registerConnectionFactory(Connection db_conn, 
  String conn_name, String host, String sid, int port, String driver, String type) 
   throws JMSException
  {
    CallableStatement  s = null;

    try 
    {
      // The match ignores letter case, so "Queue" or "QUEUE" selects type=>1; any other value,
      // including "topic" or a misspelling, falls to type=>2.
      if (type.toLowerCase().equals("queue"))
      {
        s = db_conn.prepareCall(
          "begin "+
          "dbms_aqadm.add_connection_to_ldap(connection=>?, "+
          "host=>?, port=>?, sid=>?, driver=>?, type=>1); "+
          "end;");
      }
      else
      {
        s = db_conn.prepareCall(
          "begin "+
          "dbms_aqadm.add_connection_to_ldap(connection=>?, "+
          "host=>?, port=>?, sid=>?, driver=>?, type=>2); "+
          "end;");
      }
      // Binds follow the placeholder order connection, host, port, sid, driver; the type is fixed
      // in the PL/SQL text, so both branches share these binds.
      s.setString(1, conn_name);
      s.setString(2, host);
      s.setInt(3, port);
      s.setString(4, sid);
      s.setString(5, driver);
      s.execute();
      s.close();
      return 0;
    }
    catch (SQLException ex)
    {
      // The close error is swallowed so that the original SQLException, with its error code, is
      // what reaches the caller inside AQjmsException.
      try { s.close(); } catch(Exception ex2) {}
      AQjmsOracleDebug.traceEx(3,"AQjmsFactory.registerConnectionFactory", ex);
      throw new AQjmsException(ex);
    }
  }

  public static int registerConnectionFactory(Connection db_conn, 
  String conn_name, String jdbc_string, Properties pr, String type) 
   throws JMSException
  {
    CallableStatement  s = null;

    try 
    {
      if (type.toLowerCase().equals("queue"))
      {
        s = db_conn.prepareCall(
          "begin "+
          "dbms_aqadm.add_connection_to_ldap(connection=>?, jdbc_string=>?, "+
          "type=>1, username=>?, password=>?); "+
          "end;");
      }
      else
      {
        s = db_conn.prepareCall(
          "begin "+
          "dbms_aqadm.add_connection_to_ldap(connection=>?, jdbc_string=>?, "+
          "type=>2, username=>?, password=>?); "+
          "end;");
      }
      s.setString(1, conn_name);
      s.setString(2, jdbc_string);
      // Without properties, username and password bind as SQL NULL; a Properties lacking either
      // key also yields null through the default argument.
      s.setString(3, pr == null ? null : pr.getProperty("user", null));
      s.setString(4, pr == null ? null : pr.getProperty("password", null));
      s.execute();
      s.close();
      return 0;
    }
    catch (SQLException ex)
    {
      try { s.close(); } catch(Exception ex2) {}
      AQjmsOracleDebug.traceEx(3,"AQjmsFactory.registerConnectionFactory", ex);
      throw new AQjmsException(ex);
    }
  }


  /**
   * Writes the entry straight into the directory using the JNDI environment in ht, which must also
   * hold the "server_dn" key that locates the parent entry.
   */
  public static int registerConnectionFactory(Hashtable ht, String db_conn, 
  String host, String sid, int port, String driver, String type)  
   throws JMSException
  {
    try 
    {
      // Query the server and retrieve the db connection subcontext
      InitialDirContext ldap_ctx = new InitialDirContext(ht);
      // For example, a server_dn of "cn=db1,cn=OracleContext" makes this look up
      // "cn=oracledbconnections,cn=db1,cn=OracleContext", under which the new entry is created.
      DirContext db_subctx = (DirContext)ldap_ctx.lookup("cn=oracledbconnections,"+((String)ht.get("server_dn")));
  
      // Setup attributes of connection
      Attributes aqobj  = new BasicAttributes(false);
      Attribute oc = new BasicAttribute("objectclass");
      oc.add("top");
      oc.add("javaContainer");
      oc.add("javaObject");
      oc.add("javaNamingReference");
      oc.add("orclDBAQConnection");

      // Connection details are stored as several "Key=value" strings in one multi-valued
      // attribute; host "h1", port 1521 and sid "orcl" give "Host=h1", "Port=1521" and "Sid=orcl".
      Attribute jndi = new BasicAttribute("orclDBAQGeneric");

      jndi.add("Host=" + host);
      jndi.add("Port=" + String.valueOf(port));
      jndi.add("Sid=" + sid);
      // Driver is optional; a null driver adds no Driver value at all rather than "Driver=null".
      if (driver!=null) jndi.add("Driver=" + driver); 
      aqobj.put("cn", db_conn);
      aqobj.put(jndi);
      if (type.toLowerCase().equals("queue"))
      {
        // javaclassname records which factory class the entry describes, while javafactory names
        // the object factory class recorded for reading it back.
        aqobj.put("javaclassname", "oracle.jms.AQjmsQueueConnectionFactory");
      }
      else
      {
        aqobj.put("javaclassname", "oracle.jms.AQjmsTopicConnectionFactory");
      }
      aqobj.put("javafactory", "oracle.jms.AQjmsConnectionFactory");
      aqobj.put(oc);
      // Register the db connection
      db_subctx.createSubcontext("cn="+db_conn, aqobj).close();
      // The subcontext returned by createSubcontext is closed at once, since only its creation
      // matters; the parent contexts are closed after it.
      db_subctx.close();
      ldap_ctx.close();
    } catch (NamingException ex)
    {
      AQjmsOracleDebug.traceEx(3,"AQjmsFactory.registerConnectionFactory", ex);
      AQjmsError.throwEx(205, ex);
    }
    // Reached after a successful registration, or if the error helper returns instead of throwing.
    return 0;
  }

  public static int registerConnectionFactory(Hashtable ht, String db_conn, 
  String jdbc_string, Properties pr, String type) 
   throws JMSException
  {
    try 
    {
      // Query the server and retrieve the db connection subcontext
      InitialDirContext ldap_ctx = new InitialDirContext(ht);
      DirContext db_subctx = 
        (DirContext)ldap_ctx.lookup("cn=oracledbconnections,"+((String)ht.get("server_dn")));
  
      // Setup attributes of connection
      Attributes aqobj  = new BasicAttributes(false);
      Attribute oc = new BasicAttribute("objectclass");
      oc.add("top");
      oc.add("javaContainer");
      oc.add("javaObject");
      oc.add("javaNamingReference");
      oc.add("orclDBAQConnection");

      Attribute jndi = new BasicAttribute("orclDBAQGeneric");

      // The JDBC string goes in as a single value.
      jndi.add("JDBC_connect_string=" + jdbc_string);
      // If both user and password are non-null
      if (pr != null && pr.getProperty("user", null) != null &&
           pr.getProperty("password", null) != null)
      {
        jndi.add("Username=" + pr.getProperty("user"));
        jndi.add("Password=" + pr.getProperty("password"));
      }
      aqobj.put("cn", db_conn);
      aqobj.put(jndi);
      if (type.toLowerCase().equals("queue"))
      {
        aqobj.put("javaclassname", "oracle.jms.AQjmsQueueConnectionFactory");
      }
      else
      {
        aqobj.put("javaclassname", "oracle.jms.AQjmsTopicConnectionFactory");
      }
      aqobj.put("javafactory", "oracle.jms.AQjmsConnectionFactory");
      aqobj.put(oc);
      // Register the db connection
      db_subctx.createSubcontext("cn="+db_conn, aqobj).close();
      db_subctx.close();
      ldap_ctx.close();
    } catch (NamingException ex)
    {
      AQjmsOracleDebug.traceEx(3,"AQjmsFactory.registerConnectionFactory", ex);
      AQjmsError.throwEx(205, ex);
    }
    return 0;
  }

  /**
   * Removal through the database needs only the connection name; the queue or topic type is not
   * part of the key.
   */
  public static int unregisterConnectionFactory(Connection db_conn, String conn_name) 
   throws JMSException
  {
    CallableStatement  s = null;

    try
    {
      s = db_conn.prepareCall(
        "begin "+
        "dbms_aqadm.del_connection_from_ldap(connection=>?); "+
        "end;");
      s.setString(1, conn_name);
      s.execute();
      s.close();
      return 0;
    }
    catch (SQLException ex) 
    {
      try { s.close(); } catch(Exception ex2) {}
      AQjmsOracleDebug.traceEx(3,"AQjmsFactory.unregisterConnectionFactory", ex);
      throw new AQjmsException(ex);
    }
  }

  public static int unregisterConnectionFactory(Hashtable ht, String db_conn) 
   throws JMSException
  {
    try 
    {
      // Query the server and retrieve the db connection subcontext
      InitialDirContext ldap_ctx = new InitialDirContext(ht);
      // Looks up the same parent entry that the directory registration methods write under, so the
      // name passed here must match the one used when registering.
      DirContext db_subctx = (DirContext)ldap_ctx.lookup("cn=oracledbconnections,"+((String)ht.get("server_dn")));
  
      // Unregister the db connection
      db_subctx.destroySubcontext("cn="+db_conn);
      db_subctx.close();
      ldap_ctx.close();
    } catch (NamingException ex)
    {
      AQjmsOracleDebug.traceEx(3,"AQjmsFactory.unregisterConnectionFactory", ex);
      AQjmsError.throwEx(205, ex);
    }
    return 0;
  }
}
