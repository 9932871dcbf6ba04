/*
 * Rebuilds a connection factory from a directory entry. Only entries that have both a
 * javaclassname and an orclDBAQGeneric attribute, and whose class name is the queue or topic
 * factory, become objects; anything else gives null. The generic attribute's Key=value strings are
 * parsed into properties. A JDBC connect string, with an optional username and password, picks one
 * constructor; otherwise host, driver, port and SID pick the other.
 */
package oracle.jms;

import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.spi.DirObjectFactory;

/**
 * The JNDI object factory that the LDAP entries of AQjmsFactory.registerConnectionFactory
 * name in javafactory: it turns such an entry back into a queue or topic connection factory.
 */
public class AQjmsConnectionFactory implements DirObjectFactory
{
  public Object getObjectInstance(Object obj, Name name, Context nameCtx,
                                  Hashtable environment) throws Exception
  {
    // Without a directory context there are no attributes to read, so the result is null.
    if (!(nameCtx instanceof DirContext))
      return null;
    return getObjectInstance(obj, name, nameCtx, environment,
                             ((DirContext)nameCtx).getAttributes(name));
  }

  public Object getObjectInstance(Object obj, Name name, Context nameCtx,
                                  Hashtable environment, Attributes attrs)
    throws Exception
  {
    Attribute class_name = attrs == null ? null : attrs.get("javaclassname");
    Attribute generic = attrs == null ? null : attrs.get("orclDBAQGeneric");

    // Returning null rather than throwing signals that this entry is not one this factory handles.
    if (class_name == null || generic == null)
      return null;
    boolean queue = "oracle.jms.AQjmsQueueConnectionFactory".equals(class_name.get());
    if (!queue && !"oracle.jms.AQjmsTopicConnectionFactory".equals(class_name.get()))
      return null;

    // orclDBAQGeneric holds "Key=value" strings
    Properties values = new Properties();
    NamingEnumeration all = generic.getAll();
    while (all.hasMore())
    {
      String value = (String)all.next();
      // Splits at the first '=', so "Key=a=b" gives the key Key and the value a=b.
      int eq = value.indexOf('=');
      values.setProperty(value.substring(0, eq), value.substring(eq + 1));
    }

    String jdbc_string = values.getProperty("JDBC_connect_string");
    if (jdbc_string == null)
    {
      String host = values.getProperty("Host");
      // Driver defaults to thin when the entry has no Driver value.
      String driver = values.getProperty("Driver", "thin");
      int port = Integer.parseInt(values.getProperty("Port"));
      String sid = values.getProperty("Sid");
      if (queue)
        return new AQjmsQueueConnectionFactory(host, driver, port, sid);
      return new AQjmsTopicConnectionFactory(host, driver, port, sid);
    }
    Properties pr = null;
    // Credentials are passed only when Username is present; otherwise the factory gets null
    // properties.
    if (values.getProperty("Username") != null)
    {
      pr = new Properties();
      pr.setProperty("user", values.getProperty("Username"));
      pr.setProperty("password", values.getProperty("Password"));
    }
    if (queue)
      return new AQjmsQueueConnectionFactory(jdbc_string, pr);
    return new AQjmsTopicConnectionFactory(jdbc_string, pr);
  }
}
