/*
 * Registers a queue factory and a topic factory in an in-memory UnboundID LDAP directory and
 * checks the attributes stored for each. It then looks them up through JNDI to get working
 * factories, unregisters them, and checks that registering under a missing server entry fails.
 * BASE, SERVER and CONNS must exist before registration, since the entries are written as children
 * of the connections container below the server_dn in the environment.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.Hashtable;

import javax.jms.Session;
import javax.jms.TopicConnection;
import javax.naming.Context;
import javax.naming.directory.InitialDirContext;

import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

public class AQjmsLdapTest extends AQjmsTestBase
{
  static final String BASE = "dc=example,dc=com";
  static final String SERVER = "cn=orcl," + BASE;
  static final String CONNS = "cn=oracledbconnections," + SERVER;

  @Test
  public void registersFactoriesInDirectory() throws Exception
  {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
    config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
    // Port 0 on the loopback address lets the server choose a free port, which getListenPort
    // reports for the provider URL.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
      InetAddress.getLoopbackAddress(), 0, null));
    config.setSchema(null);  // the factories' object classes are not in the standard schema
    InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
    server.add("dn: " + BASE, "objectClass: domain", "dc: example");
    server.add("dn: " + SERVER, "objectClass: container", "cn: orcl");
    server.add("dn: " + CONNS, "objectClass: container", "cn: oracledbconnections");
    server.startListening();
    try
    {
      Hashtable<String, String> env = new Hashtable<String, String>();
      env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
      env.put(Context.PROVIDER_URL, "ldap://localhost:" + server.getListenPort());
      env.put(Context.SECURITY_PRINCIPAL, "cn=Directory Manager");
      env.put(Context.SECURITY_CREDENTIALS, "secret");
      // Registration takes its target from server_dn; the assertions show the entries landing
      // under the oracledbconnections container below it.
      env.put("server_dn", SERVER);
      AQjmsFactory.registerConnectionFactory(env, "QCF", "dbhost", "orcl", 1521, "thin", "queue");
      AQjmsFactory.registerConnectionFactory(env, "TCF", url, pr, "topic");
      // The host form stores its settings as several orclDBAQGeneric values plus the queue
      // factory's class name. The URL form stores the connect string and the credentials from pr,
      // with the topic factory's class name.
      server.assertValueExists("cn=QCF," + CONNS, "orclDBAQGeneric", "Host=dbhost", "Port=1521", "Sid=orcl",
        "Driver=thin");
      server.assertValueExists("cn=QCF," + CONNS, "javaclassname", "oracle.jms.AQjmsQueueConnectionFactory");
      server.assertValueExists("cn=TCF," + CONNS, "orclDBAQGeneric", "JDBC_connect_string=" + url,
        "Username=scott", "Password=tiger");
      server.assertValueExists("cn=TCF," + CONNS, "javaclassname", "oracle.jms.AQjmsTopicConnectionFactory");

      // a lookup gives the factories back through AQjmsConnectionFactory
      System.setProperty("jdk.jndi.ldap.object.factoriesFilter", "oracle.jms.AQjmsConnectionFactory");
      // NEWS must exist so the looked-up topic factory can be shown to open a session that finds
      // it.
      createQueue("NEWS", "SYS.AQ$_JMS_MESSAGE", true);
      InitialDirContext ctx = new InitialDirContext(env);
      // The lookup returns a factory instance, not a directory entry.
      assertEquals(AQjmsQueueConnectionFactory.class, ctx.lookup("cn=QCF," + CONNS).getClass());
      TopicConnection conn = ((AQjmsTopicConnectionFactory)ctx.lookup("cn=TCF," + CONNS)).createTopicConnection();
      assertNotNull(conn.createTopicSession(false, Session.AUTO_ACKNOWLEDGE).createTopic("NEWS"));
      conn.close();
      AQjmsFactory.unregisterConnectionFactory(env, "QCF");
      AQjmsFactory.unregisterConnectionFactory(env, "TCF");
      server.assertEntryMissing("cn=QCF," + CONNS);
      server.assertEntryMissing("cn=TCF," + CONNS);

      // Pointing server_dn at an entry that doesn't exist makes registration fail with error 205.
      env.put("server_dn", "cn=missing," + BASE);
      try
      {
        AQjmsFactory.registerConnectionFactory(env, "QCF", "dbhost", "orcl", 1521, "thin", "queue");
        fail("registered under a missing server entry");
      }
      catch (AQjmsException ex)
      {
        assertEquals(205, ex.getErrorNumber());
      }
    }
    finally
    {
      // shutDown(true) also closes open client connections, so the server stops even when an
      // assertion has failed.
      server.shutDown(true);
    }
  }
}
