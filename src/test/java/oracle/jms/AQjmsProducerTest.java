/*
 * Exercises the JMS producer against queues set up in the test database. Each test creates queue
 * tables through the base class's DBMS_AQADM helpers and sends or publishes through sessions from
 * the AQjmsFactory connection factories. It then reads the stored rows back with SQL and compares
 * the payload, header columns and properties with the message objects. Private helpers decode a
 * payload STRUCT into a body or a property map and format a raw msgid as a JMS message ID. The
 * nested Order types supply ADT payloads. One test sets a system property and clears it in
 * finally, so later tests keep the default priority mapping.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;

import oracle.jdbc.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.CustomDatum;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;
import org.junit.Test;

public class AQjmsProducerTest extends AQjmsTestBase
{
  @Test
  public void sendsEveryKindToAQueue() throws Exception
  {
    // Single-consumer queue with the generic JMS message payload type, so this one table receives
    // every message kind sent below.
    createQueue("INBOX", "SYS.AQ$_JMS_MESSAGE", false);
    AQjmsSession sess = session(false);
    Queue queue = sess.createQueue("INBOX");
    QueueSender sender = sess.createSender(queue);
    BytesMessage bytes = sess.createBytesMessage();
    bytes.writeBytes(new byte[] {1, 2, 3});
    StreamMessage stream = sess.createStreamMessage();
    stream.writeString("a");
    stream.writeInt(7);
    MapMessage map = sess.createMapMessage();
    map.setInt("k", 1);
    // 4001 characters; the last entry of bodies expects it in text_lob with text_vc null.
    String big = new String(new char[4001]).replace('\0', 'x');
    Message[] msgs = {sess.createTextMessage("hi"), bytes, stream, map,
      sess.createObjectMessage(new Date(5)), sess.createMessage(), foreign("hello"),
      sess.createTextMessage(big)};
    // Expected body for each entry of msgs, index for index, in the form body() returns. Bytes are
    // given as Arrays.toString text, stream and map bodies are compared by List and Map equality,
    // and the bodyless createMessage gives null.
    Object[] bodies = {"hi", "[1, 2, 3]", Arrays.asList("a", 7), Collections.singletonMap("k", 1),
      new Date(5), null, "hello", Arrays.asList(null, big)};

    for (int i = 0; i < msgs.length; i++)
    {
      Message msg = msgs[i];
      boolean own = msg instanceof AQjmsMessage;
      msg.setJMSCorrelationID("m" + i);
      msg.setIntProperty("n", i);
      // Only provider messages have setDelay, so the foreign proxy at index 6 is expected with
      // delay 0.
      if (own)
        ((AQjmsMessage)msg).setDelay(i);
      long before = System.currentTimeMillis();
      // Priority i and a time to live of i*1000+1500 ms. For i = 2 that is 3500 ms, which the row
      // must hold as expiration 3 and the header as timestamp plus 3000, so whole seconds rounded
      // down.
      sender.send(msg, DeliveryMode.NON_PERSISTENT, i, i * 1000 + 1500);
      long ts = msg.getJMSTimestamp();
      Object[] row = rows("select msgid, priority, delay, expiration, user_data from scott.inbox_qt " +
        "where corrid = ?", "m" + i).get(0);
      Map<String, Object> props = props((STRUCT)row[4]);
      assertEquals(bodies[i], body((STRUCT)row[4]));
      // Priority, delay and expiration columns in that order; num() reduces whatever Number type
      // the row returns to int, so the lists compare equal.
      assertEquals(Arrays.asList(i, own ? i : 0, i + 1),
        Arrays.asList(num(row[1]), num(row[2]), num(row[3])));
      // NON_PERSISTENT is expected as the string "1" in JMS_OracleDeliveryMode, and only the
      // bodyless message at index 5 carries JMS_OracleHeaderOnly.
      assertEquals(Arrays.asList(i, "1", i == 5 ? "yes" : null), Arrays.asList(props.get("n"),
        props.get("JMS_OracleDeliveryMode"), props.get("JMS_OracleHeaderOnly")));
      // The send must stamp a timestamp between the two clock readings. This holds for the foreign
      // proxy too, whose header starts at 0.
      assertTrue(ts >= before && ts <= System.currentTimeMillis());
      // After the send, the message must carry the row's msgid in ID: hex form, the whole-second
      // expiration, priority i and the queue.
      assertEquals(Arrays.asList(id((byte[])row[0]), ts + (i + 1) * 1000, i, queue), Arrays.asList(
        msg.getJMSMessageID(), msg.getJMSExpiration(), msg.getJMSPriority(), msg.getJMSDestination()));
    }
  }

  @Test
  public void publishesWithAndWithoutRecipients() throws Exception
  {
    createQueue("NEWS", "SYS.AQ$_JMS_MESSAGE", true);
    createQueue("ORDERS", "SCOTT.ORDER_T", true);
    AQjmsSession sess = (AQjmsSession)AQjmsFactory.getTopicConnectionFactory(url, pr)
      .createTopicConnection().createTopicSession(false, Session.AUTO_ACKNOWLEDGE);
    AQjmsTopicPublisher news = (AQjmsTopicPublisher)sess.createPublisher(sess.createTopic("NEWS"));
    AQjmsTopicPublisher orders = (AQjmsTopicPublisher)sess.createPublisher(sess.createTopic("ORDERS"));
    // BILLING has no address, which recipients() renders as "BILLING null".
    AQjmsAgent[] agents = {new AQjmsAgent("BILLING", null, 0), new AQjmsAgent("SHIPPING", "SCOTT.OUT", 0)};
    // Indices 0 and 1 go to NEWS; 2 to 5 go to the ADT queue ORDERS, alternating ORAData and
    // CustomDatum payloads. Even indices are published with the agents and odd ones without, so
    // Order goes only with recipients and OldOrder only without.
    Message[] msgs = {sess.createMapMessage(), sess.createTextMessage("t"),
      sess.createAdtMessage(new Order("o2")), sess.createAdtMessage(new OldOrder("o3")),
      sess.createAdtMessage(new Order("o4")), sess.createAdtMessage(new OldOrder("o5"))};

    for (int i = 0; i < msgs.length; i++)
    {
      AQjmsTopicPublisher pub = i < 2 ? news : orders;
      msgs[i].setJMSCorrelationID("p" + i);
      if (i % 2 == 0)
        pub.publish(msgs[i], agents);
      else
        pub.publish(msgs[i]);
      Object[] row = rows("select msgid, recipients, user_data from scott." +
        (i < 2 ? "news_qt" : "orders_qt") + " where corrid = ?", "p" + i).get(0);
      STRUCT data = (STRUCT)row[2];
      assertEquals(id((byte[])row[0]), msgs[i].getJMSMessageID());
      // A message published without recipients leaves the recipients column null.
      assertEquals(i % 2 == 0 ? "[BILLING null, SHIPPING SCOTT.OUT]" : null, recipients((ARRAY)row[1]));
      // JMS payloads must carry the publishing connection's ID as a property; ADT payloads are
      // checked by type name and first attribute instead.
      if (i < 2)
        assertEquals(sess.getJmsConnection().getConnectionID(), props(data).get("JMS_OracleConnectionID"));
      else
        assertEquals(Arrays.asList("SCOTT.ORDER_T", "o" + i),
          Arrays.asList(data.getSQLTypeName(), data.getAttributes()[0]));
    }
  }

  @Test
  public void convertsAndRefusesProperties() throws Exception
  {
    AQjmsSession sess = session(false);
    Message msg = sess.createMessage();
    msg.setIntProperty("i", 7);
    msg.setStringProperty("s", "12");
    msg.setFloatProperty("f", 1.5f);

    // Allowed conversions: int to long and to string, a numeric string to int, float to double; a
    // missing property reads as false or null.
    assertEquals(Arrays.asList(7L, "7", 12, 1.5, false, null), Arrays.asList(msg.getLongProperty("i"),
      msg.getStringProperty("i"), msg.getIntProperty("s"), msg.getDoubleProperty("f"),
      msg.getBooleanProperty("none"), msg.getStringProperty("none")));
    // A missing property is null, and reading it as int fails as number parsing does rather than
    // with a JMS exception.
    assertThrows(NumberFormatException.class, () -> msg.getIntProperty("none"));
    assertThrows(MessageFormatException.class, () -> msg.getBooleanProperty("i"));
    assertThrows(MessageFormatException.class, () -> msg.getShortProperty("i"));
    assertThrows(MessageFormatException.class, () -> msg.getFloatProperty("i"));
    // An arbitrary object is refused as a property value.
    assertThrows(MessageFormatException.class, () -> msg.setObjectProperty("o", new Object()));
    // The provider fills JMS_OracleDeliveryMode on send, and a client write to it is refused with
    // error 148.
    assertEquals(148, assertThrows(AQjmsException.class,
      () -> msg.setStringProperty("JMS_OracleDeliveryMode", "2")).getErrorNumber());

    MapMessage map = sess.createMapMessage();
    map.setChar("c", 'z');
    map.setBytes("b", new byte[] {1});
    // A char entry reads back as a one-character string, but a byte array has no string
    // conversion.
    assertEquals("z", map.getString("c"));
    assertThrows(MessageFormatException.class, () -> map.getString("b"));
  }

  @Test
  public void enforcesBodyReadAndWriteModes() throws Exception
  {
    AQjmsSession sess = session(false);
    BytesMessage bytes = sess.createBytesMessage();
    StreamMessage stream = sess.createStreamMessage();

    // A new bytes message is write-only until reset().
    bytes.writeInt(5);
    assertThrows(MessageNotReadableException.class, () -> bytes.readInt());
    bytes.reset();
    assertEquals(5, bytes.readInt());
    // At the end of the body, readBytes returns -1 while readByte throws.
    assertEquals(-1, bytes.readBytes(new byte[4]));
    assertThrows(MessageEOFException.class, () -> bytes.readByte());
    // After reset() the body is read-only; clearBody() empties it and makes it writable again.
    assertThrows(MessageNotWriteableException.class, () -> bytes.writeInt(6));
    bytes.clearBody();
    bytes.writeInt(6);
    bytes.reset();
    assertEquals(6, bytes.readInt());

    stream.writeString("x");
    assertThrows(MessageNotReadableException.class, () -> stream.readString());
    stream.reset();
    // The failed conversion does not consume the value, so the next readString still returns "x".
    assertThrows(NumberFormatException.class, () -> stream.readInt());
    assertEquals("x", stream.readString());
    assertThrows(MessageEOFException.class, () -> stream.readString());
    assertThrows(MessageNotWriteableException.class, () -> stream.writeString("y"));
  }

  @Test
  public void mapsPrioritiesWhenJ2eeCompliant() throws Exception
  {
    createQueue("INBOX", "SYS.AQ$_JMS_TEXT_MESSAGE", false);
    AQjmsSession sess = session(false);
    Queue queue = sess.createQueue("INBOX");
    QueueSender plain = sess.createSender(queue);

    // Without the property, the default priority is 1 and 12 is stored unchanged.
    assertEquals("1/1", sendAt(sess, plain, "a", null));
    assertEquals("12/12", sendAt(sess, plain, "b", 12));
    try
    {
      // The mapped results below are checked on a sender created after the property is set.
      System.setProperty("oracle.jms.j2eeCompliant", "true");
      QueueSender sender = sess.createSender(queue);
      // Compliant mode: the default becomes 4 and values are clamped to 0..9, so 12 gives 9 and -3
      // gives 0.
      assertEquals("4/4", sendAt(sess, sender, "c", null));
      assertEquals("9/9", sendAt(sess, sender, "d", 12));
      assertEquals("0/0", sendAt(sess, sender, "e", -3));
    }
    finally
    {
      // Cleared so other tests in the same JVM see the default mapping.
      System.clearProperty("oracle.jms.j2eeCompliant");
    }
  }

  @Test
  public void refusesBadSends() throws Exception
  {
    createQueue("RAWB", "SYS.AQ$_JMS_BYTES_MESSAGE", false);
    createQueue("ORDERS", "SCOTT.ORDER_T", false);
    AQjmsSession sess = session(false);
    QueueSender sender = sess.createSender(sess.createQueue("RAWB"));
    QueueSender adt = sess.createSender(sess.createQueue("ORDERS"));

    // Error 108 for a text message on a bytes queue, 101 for delivery mode 3 and 133 for a null
    // message.
    assertEquals(108, assertThrows(AQjmsException.class,
      () -> sender.send(sess.createTextMessage("x"))).getErrorNumber());
    assertEquals(101, assertThrows(AQjmsException.class, () -> sender.setDeliveryMode(3)).getErrorNumber());
    assertEquals(133, assertThrows(AQjmsException.class, () -> sender.send((Message)null)).getErrorNumber());
    // An ADT message with a null payload fails as 204, with error 104 as the linked exception.
    AQjmsException ex = assertThrows(AQjmsException.class, () -> adt.send(sess.createAdtMessage(null)));
    assertEquals(204, ex.getErrorNumber());
    assertEquals(104, ((AQjmsException)ex.getLinkedException()).getErrorNumber());
    sender.close();
    // A send on a closed sender raises the JMS IllegalStateException, whose error code is the
    // string "138".
    assertEquals("138", assertThrows(javax.jms.IllegalStateException.class,
      () -> sender.send(sess.createBytesMessage())).getErrorCode());
  }

  /* Sends with that correlation (and priority, if given); gives the row's and header's priority. */
  private String sendAt(AQjmsSession sess, QueueSender sender, String corrid, Integer priority)
    throws Exception
  {
    TextMessage msg = sess.createTextMessage(corrid);
    msg.setJMSCorrelationID(corrid);
    if (priority == null)
      sender.send(msg);
    else
      sender.send(msg, DeliveryMode.PERSISTENT, priority, 0);
    // For example "4/4": the stored priority column, then the priority the send set on the message
    // header.
    return value("select priority from scott.inbox_qt where corrid = ?", corrid) + "/" + msg.getJMSPriority();
  }

  /* Another provider's TextMessage: headers and properties kept in maps. */
  private static TextMessage foreign(String text)
  {
    // Primitive header getters read these preset values; a proxy that returned null for a
    // primitive return type would throw NullPointerException.
    Map<String, Object> hdr = new HashMap<String, Object>();
    Map<Object, Object> props = new HashMap<Object, Object>();
    Object[] init = {"Text", text, "JMSDeliveryMode", 2, "JMSPriority", 4, "JMSExpiration", 0L,
      "JMSTimestamp", 0L, "JMSRedelivered", false};
    for (int i = 0; i < init.length; i += 2)
      hdr.put((String)init[i], init[i + 1]);
    // Dispatch by method name: property setters and getters use a[0] as the key, while other
    // setters and getters use the name after the three-letter prefix, so setText and getText share
    // "Text".
    return (TextMessage)Proxy.newProxyInstance(AQjmsProducerTest.class.getClassLoader(),
      new Class<?>[] {TextMessage.class}, (proxy, method, a) ->
      {
        String name = method.getName();
        if (name.equals("getPropertyNames"))
          return Collections.enumeration(props.keySet());
        if (name.endsWith("Property"))
          return name.startsWith("set") ? props.put(a[0], a[1]) : props.get(a[0]);
        return name.startsWith("set") ? hdr.put(name.substring(3), a[0]) : hdr.get(name.substring(3));
      });
  }

  /* The body in a JMS payload row: text (with the LOB, if any), bytes as a list, the rest deserialized. */
  private static Object body(STRUCT data) throws Exception
  {
    // Text payloads have text_vc and text_lob; the other kinds are read from bytes_raw.
    Map<String, Object> a = data.getAttributeMap();
    if (a.containsKey("text_vc"))
    {
      Object vc = a.get("text_vc");
      return a.get("text_lob") == null ? vc : Arrays.asList(vc, a.get("text_lob"));
    }
    byte[] raw = (byte[])a.get("bytes_raw");
    // Bytes payloads are compared as Arrays.toString text; other non-text payloads are read back
    // with Java deserialization.
    if (data.getSQLTypeName().contains("BYTES"))
      return Arrays.toString(raw);
    return new ObjectInputStream(new ByteArrayInputStream(raw)).readObject();
  }

  /* The user properties in the header of a JMS payload row. */
  private static Map<String, Object> props(STRUCT data)
  {
    Map<String, Object> props = new HashMap<String, Object>();
    STRUCT header = (STRUCT)data.getAttributeMap().get("header");
    for (Object p : ((ARRAY)header.getAttributeMap().get("properties")).getArray())
    {
      Map<String, Object> a = ((STRUCT)p).getAttributeMap();
      // When a property has both str_value and num_value, the string wins.
      props.put((String)a.get("name"), a.get("str_value") != null ? a.get("str_value") : a.get("num_value"));
    }
    return props;
  }

  /**
   * Formats each agent as "name address", e.g. "[BILLING null, SHIPPING SCOTT.OUT]"; null when the
   * row has no recipient array.
   */
  private static String recipients(ARRAY recp)
  {
    if (recp == null)
      return null;
    List<String> agents = new ArrayList<String>();
    for (Object agent : recp.getArray())
      agents.add(((STRUCT)agent).getAttributes()[0] + " " + ((STRUCT)agent).getAttributes()[1]);
    return agents.toString();
  }

  /**
   * "ID:" followed by two upper-case hex digits per byte; bytes 0x0A 0xFF give "ID:0AFF".
   */
  private static String id(byte[] msgid)
  {
    StringBuilder id = new StringBuilder("ID:");
    for (byte b : msgid)
      id.append(String.format("%02X", b));
    return id.toString();
  }

  private static int num(Object v)
  {
    return ((Number)v).intValue();
  }

  /* An ADT payload of type SCOTT.ORDER_T, as an ORAData and as a CustomDatum. */
  static class Order implements ORAData
  {
    String no;

    Order(String no)
    {
      this.no = no;
    }

    /**
     * A one-attribute STRUCT whose descriptor is resolved for SCOTT.ORDER_T through the given
     * connection.
     */
    public Datum toDatum(Connection c) throws SQLException
    {
      return new STRUCT(StructDescriptor.createDescriptor("SCOTT.ORDER_T", c), c, new Object[] {no});
    }
  }

  /**
   * The same payload through the older CustomDatum interface; it delegates to Order, so both
   * produce the same kind of STRUCT.
   */
  static class OldOrder implements CustomDatum
  {
    String no;

    OldOrder(String no)
    {
      this.no = no;
    }

    public Datum toDatum(OracleConnection c) throws SQLException
    {
      return new Order(no).toDatum(c);
    }
  }
}
