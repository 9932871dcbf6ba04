/*
 * Holds the state that every message kind shares: header fields, user properties, a database
 * header object and the container built for enqueue. The static conv and checkValue apply the
 * value-type rules for properties and for the map body of AQjmsMapMessage. serialize and
 * deserialize wrap Java serialization and report any failure as error 152. A body subclass fills
 * its body and then calls populate, which builds an AQjmsMessageContainer over the shared header.
 * convertHashtableToPropertyList turns the properties into the maps that AQjmsMessageHeaderExt
 * takes, and write_blob stores a body too long to go inline into the already enqueued row, found
 * by msgid.
 */
package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 * Headers, properties and the body plumbing shared by every message kind.
 */
public abstract class AQjmsMessage implements Message
{
  // Value kinds of the conversion helpers; 0..7 also index VALUE_CLASSES and SQL_TYPES.
  static final int T_BYTE = 0, T_SHORT = 1, T_INT = 2, T_LONG = 3, T_FLOAT = 4,
    T_DOUBLE = 5, T_BOOL = 6, T_STRING = 7, T_CHAR = 8, T_BYTES = 9;
  /**
   * The indices must match the T_ constants 0 to 7. The widening loop in conv depends on the order
   * Byte, Short, Integer, Long and then Float, Double.
   */
  static final Class[] VALUE_CLASSES = {Byte.class, Short.class, Integer.class, Long.class,
    Float.class, Double.class, Boolean.class, String.class};
  // Property type codes stored in SYS.AQ$_JMS_USERPROPERTY.type
  static final int[] SQL_TYPES = {Types.TINYINT, Types.SMALLINT, Types.INTEGER, Types.BIGINT,
    Types.REAL, Types.DOUBLE, Types.BIT, Types.VARCHAR};
  /**
   * Indexed by all ten kinds, including char and byte[]. It only supplies the text of error 147.
   */
  private static final String[] KIND_NAMES = {"byte", "short", "int", "long", "float",
    "double", "boolean", "String", "char", "byte[]"};

  private String message_id;
  private long timestamp;
  private String correlation_id;
  private Destination reply_to;
  private Destination destination;
  /**
   * Until set, a message is persistent and has Message.DEFAULT_PRIORITY.
   */
  private int delivery_mode = DeliveryMode.PERSISTENT;
  private boolean redelivered;
  private long expiration;
  private int priority = DEFAULT_PRIORITY;
  /**
   * A Hashtable cannot hold null values, so the property setters remove the entry when given null
   * instead of storing it.
   */
  private Hashtable properties = new Hashtable();
  /**
   * Created with the message and passed to every container that populate builds. The JMS type and
   * reply-to set on this message therefore reach the enqueued header.
   */
  private AQjmsMessageHeaderExt header = new AQjmsMessageHeaderExt();
  private int delay;
  private String exception_queue;
  private AQjmsSignature signature;
  private AQjmsAgent sender_id;
  private boolean header_only;
  /**
   * Null until populate runs. getMessageCont and write_blob read it.
   */
  AQjmsMessageContainer cont;
  // Bytes and stream bodies: write-only until reset(), read-only until clearBody()
  boolean read_only;

  // ---- conversions (JMS 1.1 table), shared by properties, map and stream bodies

  static Object conv(Object v, int kind) throws JMSException
  {
    // A string read accepts any stored value except byte[], using toString; for example, Integer 7
    // gives "7". Null stays null.
    if (kind == T_STRING && !(v instanceof byte[]))
      return v == null ? null : v.toString();
    if (kind == T_CHAR && v == null)
      throw new NullPointerException("null read as char");
    // Null may be read as byte[]. A char is returned only from a stored Character, and a byte[]
    // only from a stored byte[].
    if (v == null && kind == T_BYTES || v instanceof Character && kind == T_CHAR
        || v instanceof byte[] && kind == T_BYTES)
      return v;
    // Strings and null are parsed into the numeric and boolean kinds. Boolean.valueOf(null) gives
    // false, while the numeric kinds throw on null or on text such as "abc".
    if (kind < T_STRING && (v == null || v instanceof String))
    {
      String s = (String)v;

      switch (kind)
      {
        case T_BYTE: return Byte.valueOf(s);
        case T_SHORT: return Short.valueOf(s);
        case T_INT: return Integer.valueOf(s);
        case T_LONG: return Long.valueOf(s);
        case T_FLOAT: return Float.valueOf(s);
        case T_DOUBLE: return Double.valueOf(s);
        default: return Boolean.valueOf(s);
      }
    }
    // widening only: integral to a wider integral, float to double
    for (int i = kind; kind < T_BOOL && i >= (kind < T_FLOAT ? 0 : T_FLOAT); i--)
      if (VALUE_CLASSES[i].isInstance(v))
        return v;
    if (kind == T_BOOL && v instanceof Boolean)
      return v;
    // v cannot be null here, because every null case has already returned or thrown above. A
    // failed read reports, for example, "java.lang.Integer to short".
    AQjmsError.throwEx(147, v.getClass().getName() + " to " + KIND_NAMES[kind]);
    return null;
  }

  /** Refuses values that are not of the JMS kinds; char and byte[] only in bodies. */
  static Object checkValue(Object v, boolean body) throws JMSException
  {
    // Properties accept only the eight classes in VALUE_CLASSES. Bodies additionally accept null,
    // Character and byte[], and anything else, such as a java.util.Date, fails with error 147.
    for (int i = 0; i < VALUE_CLASSES.length; i++)
      if (VALUE_CLASSES[i].isInstance(v))
        return v;
    if (body && (v == null || v instanceof Character || v instanceof byte[]))
      return v;
    AQjmsError.throwEx(147, v == null ? "null" : v.getClass().getName());
    return null;
  }

  static byte[] serialize(Object obj) throws JMSException
  {
    try
    {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      ObjectOutputStream out = new ObjectOutputStream(bout);

      // Any failure, such as a NotSerializableException, becomes error 152 carrying the
      // exception's text.
      out.writeObject(obj);
      out.close();
      return bout.toByteArray();
    }
    catch (Exception ex)
    {
      AQjmsError.throwEx(152, ex.toString());
      return null;
    }
  }

  static Object deserialize(byte[] data) throws JMSException
  {
    try
    {
      // Corrupt bytes or an unknown class also become error 152.
      return new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
    }
    catch (Exception ex)
    {
      AQjmsError.throwEx(152, ex.toString());
      return null;
    }
  }

  void checkRead() throws JMSException
  {
    // A read needs read_only to be true (error 149 otherwise), and a write needs it to be false
    // (error 150 otherwise).
    if (!read_only)
      AQjmsError.throwEx(149);
  }

  void checkWrite() throws JMSException
  {
    if (read_only)
      AQjmsError.throwEx(150);
  }

  // ---- provider members

  boolean isJMSBody()
  {
    return true;
  }

  /** The J2EE-compliant priority: 0 to 9. */
  static int toJMSPriority(int priority)
  {
    // Clamps the value into range: -3 gives 0, 12 gives 9, and 5 stays 5.
    return priority < 0 ? 0 : priority > 9 ? 9 : priority;
  }

  boolean isHeaderOnly()
  {
    return header_only;
  }

  void setHeaderOnly(boolean header_only)
  {
    this.header_only = header_only;
  }

  /** Sets a property, JMS_Oracle names included. */
  void setStringProperty2(String name, String value)
  {
    // Unlike setObjectProperty, this does no name check and no checkValue, so names starting with
    // JMS_Oracle are accepted. A null value removes the property.
    if (value == null)
      properties.remove(name);
    else
      properties.put(name, value);
  }

  AQjmsMessageHeaderExt getMessageHeaderExt()
  {
    return header;
  }

  Hashtable getPropertiesHashtable()
  {
    return properties;
  }

  /**
   * Gives one attribute map per property (name, type, str_value, num_value) for the
   * SYS.AQ$_JMS_USERPROPERTY elements of the header; numbers go to num_value, the rest to str_value.
   */
  static Map[] convertHashtableToPropertyList(Hashtable props)
  {
    // The array is sized to the property count. i advances with each enumerated key, so each slot
    // is filled once, in the Hashtable's key order.
    Map[] list = new Map[props.size()];
    int i = 0;

    for (Enumeration e = props.keys(); e.hasMoreElements(); i++)
    {
      String name = (String)e.nextElement();
      Object value = props.get(name);
      int type = 0;
      Map prop = new LinkedHashMap();

      // Stops at the first class the value is an instance of. For example, a Boolean stops at
      // index 6 and gives Types.BIT with str_value "true", while a Long 9 gives Types.BIGINT with
      // num_value 9.
      while (!VALUE_CLASSES[type].isInstance(value))
        type++;
      prop.put("name", name);
      prop.put("type", Integer.valueOf(SQL_TYPES[type]));
      prop.put("str_value", value instanceof Number ? null : value.toString());
      prop.put("num_value", value instanceof Number ? value : null);
      list[i] = prop;
    }
    return list;
  }

  public int getDelay()
  {
    return delay;
  }

  public void setDelay(int delay)
  {
    this.delay = delay;
  }

  public String getExceptionQueue()
  {
    return exception_queue;
  }

  public void setExceptionQueue(String exception_queue)
  {
    this.exception_queue = exception_queue;
  }

  public AQjmsSignature getSignature()
  {
    return signature;
  }

  public void setSignature(AQjmsSignature signature)
  {
    this.signature = signature;
  }

  public AQjmsAgent getSenderID()
  {
    return sender_id;
  }

  public void setSenderID(AQjmsAgent sender_id)
  {
    this.sender_id = sender_id;
  }

  void setJMSMessageID(byte[] msgid)
  {
    // Each byte becomes two uppercase hex digits, and masking with 15 handles negative bytes. For
    // example, {0x1A, (byte)0xFF} gives "ID:1AFF", and a null array gives a null ID.
    String hex = "0123456789ABCDEF";
    StringBuilder buf = new StringBuilder("ID:");

    for (int i = 0; msgid != null && i < msgid.length; i++)
      buf.append(hex.charAt((msgid[i] >> 4) & 15)).append(hex.charAt(msgid[i] & 15));
    message_id = msgid == null ? null : buf.toString();
  }

  /** The bytes of an "ID:" + hex message ID; null for any other form. */
  byte[] getJMSMessageIDAsBytes()
  {
    // "ID:" plus an even number of hex digits always has an odd length. So "ID:1AFF" (7
    // characters) passes, and "ID:1AF" (6 characters) returns null.
    if (message_id == null || !message_id.startsWith("ID:") || message_id.length() % 2 == 0)
      return null;
    byte[] msgid = new byte[(message_id.length() - 3) / 2];

    for (int i = 0; i < msgid.length; i++)
    {
      // Character.digit accepts either letter case and returns -1 for a non-hex character, which
      // makes the result null. "ID:1AFF" gives {0x1A, 0xFF}, the inverse of
      // setJMSMessageID(byte[]).
      int hi = Character.digit(message_id.charAt(3 + 2 * i), 16);
      int lo = Character.digit(message_id.charAt(4 + 2 * i), 16);

      if (hi < 0 || lo < 0)
        return null;
      msgid[i] = (byte)(hi * 16 + lo);
    }
    return msgid;
  }

  /** Builds the container; kind is TEXT, BYTES, STREAM, MAP or OBJECT. */
  void populate(String kind, Object body)
  {
    // For example, "MAP" gives SYS.AQ$_JMS_MAP_MESSAGE. Only "TEXT" makes a text container, with a
    // String body and a 4000-character inline limit; the other kinds carry byte[] with a 2000-byte
    // limit.
    cont = new AQjmsMessageContainer("SYS.AQ$_JMS_" + kind + "_MESSAGE", header,
                                     kind.equals("TEXT"), body);
  }

  AQjmsMessageContainer getMessageCont()
  {
    return cont;
  }

  /**
   * Writes a body too long for the inline attribute into the enqueued row. The stand-in keeps
   * every payload kind (mesg_ADT, sys_anydata) in its own type, so one attribute path serves.
   */
  void write_blob(Connection db_conn, String table, byte[] msgid,
                  boolean mesg_ADT, boolean sys_anydata) throws SQLException
  {
    // There is nothing to write unless populate placed the body in the LOB.
    if (cont == null || cont.lob == null)
      return;
    // Updates the row just enqueued, found by msgid, setting user_data.text_lob or
    // user_data.bytes_lob. The table and attribute names go into the SQL text, and the values are
    // bound. The statement is closed in finally even when the update fails.
    PreparedStatement stmt = db_conn.prepareStatement("update " + table + " set user_data."
      + cont.lob_attr + " = ? where msgid = ?");

    try
    {
      stmt.setObject(1, cont.lob);
      stmt.setBytes(2, msgid);
      stmt.executeUpdate();
    }
    finally
    {
      stmt.close();
    }
  }

  // ---- javax.jms.Message headers

  public String getJMSMessageID()
  {
    return message_id;
  }

  public void setJMSMessageID(String id)
  {
    message_id = id;
  }

  public long getJMSTimestamp()
  {
    return timestamp;
  }

  public void setJMSTimestamp(long timestamp)
  {
    this.timestamp = timestamp;
  }

  public byte[] getJMSCorrelationIDAsBytes()
  {
    // ISO-8859-1 maps each byte value 0 to 255 to exactly one character and back. Bytes given to
    // setJMSCorrelationIDAsBytes therefore come back unchanged.
    return correlation_id == null ? null : correlation_id.getBytes(StandardCharsets.ISO_8859_1);
  }

  public void setJMSCorrelationIDAsBytes(byte[] id)
  {
    correlation_id = id == null ? null : new String(id, StandardCharsets.ISO_8859_1);
  }

  public String getJMSCorrelationID()
  {
    return correlation_id;
  }

  public void setJMSCorrelationID(String id)
  {
    correlation_id = id;
  }

  public Destination getJMSReplyTo()
  {
    return reply_to;
  }

  /** An AQ destination is carried in the header as an agent addressed to its complete name. */
  public void setJMSReplyTo(Destination reply_to)
  {
    this.reply_to = reply_to;
    // An AQjmsAgent is used as the header agent directly. Any other destination, or null, clears
    // the header's reply-to, while getJMSReplyTo still returns the value given.
    if (reply_to instanceof AQjmsDestination)
      header.setReplyto(new AQjmsAgent(null, ((AQjmsDestination)reply_to).getCompleteName(), 0));
    else
      header.setReplyto(reply_to instanceof AQjmsAgent ? (AQjmsAgent)reply_to : null);
  }

  public Destination getJMSDestination()
  {
    return destination;
  }

  public void setJMSDestination(Destination destination)
  {
    this.destination = destination;
  }

  public int getJMSDeliveryMode()
  {
    return delivery_mode;
  }

  public void setJMSDeliveryMode(int delivery_mode)
  {
    this.delivery_mode = delivery_mode;
  }

  public boolean getJMSRedelivered()
  {
    return redelivered;
  }

  public void setJMSRedelivered(boolean redelivered)
  {
    this.redelivered = redelivered;
  }

  public String getJMSType()
  {
    // The JMS type is kept only in the shared header, so it is sent as the header's type
    // attribute.
    return header.type;
  }

  public void setJMSType(String type)
  {
    header.type = type;
  }

  public long getJMSExpiration()
  {
    return expiration;
  }

  public void setJMSExpiration(long expiration)
  {
    this.expiration = expiration;
  }

  public int getJMSPriority()
  {
    return priority;
  }

  public void setJMSPriority(int priority)
  {
    this.priority = priority;
  }

  public void acknowledge()
  {
  }

  public void clearBody() throws JMSException
  {
    // This clears only the read-only state. AQjmsMapMessage.clearBody calls it and then empties
    // its own map.
    read_only = false;
  }

  // ---- javax.jms.Message properties

  public void clearProperties()
  {
    properties.clear();
  }

  public boolean propertyExists(String name)
  {
    // A null name gives false instead of reaching Hashtable.containsKey, which throws on null.
    return name != null && properties.containsKey(name);
  }

  private Object prop(String name, int kind) throws JMSException
  {
    // Applies the same conv rules as the map body. An absent property, or a null name, is read as
    // null.
    return conv(name == null ? null : properties.get(name), kind);
  }

  public boolean getBooleanProperty(String name) throws JMSException
  {
    return ((Boolean)prop(name, T_BOOL)).booleanValue();
  }

  public byte getByteProperty(String name) throws JMSException
  {
    return ((Number)prop(name, T_BYTE)).byteValue();
  }

  public short getShortProperty(String name) throws JMSException
  {
    return ((Number)prop(name, T_SHORT)).shortValue();
  }

  public int getIntProperty(String name) throws JMSException
  {
    return ((Number)prop(name, T_INT)).intValue();
  }

  public long getLongProperty(String name) throws JMSException
  {
    return ((Number)prop(name, T_LONG)).longValue();
  }

  public float getFloatProperty(String name) throws JMSException
  {
    return ((Number)prop(name, T_FLOAT)).floatValue();
  }

  public double getDoubleProperty(String name) throws JMSException
  {
    return ((Number)prop(name, T_DOUBLE)).doubleValue();
  }

  public String getStringProperty(String name) throws JMSException
  {
    return (String)prop(name, T_STRING);
  }

  public Object getObjectProperty(String name)
  {
    return name == null ? null : properties.get(name);
  }

  public Enumeration getPropertyNames()
  {
    // Enumerates names in Hashtable key order, including names set through setStringProperty2.
    return properties.keys();
  }

  /** User setters: JMS_Oracle names are the provider's (error 148); a null value unsets. */
  public void setObjectProperty(String name, Object value) throws JMSException
  {
    // A null, empty or JMS_Oracle-prefixed name fails with error 148, which is checked before the
    // value.
    if (name == null || name.length() == 0 || name.startsWith("JMS_Oracle"))
      AQjmsError.throwEx(148, name);
    if (value == null)
      properties.remove(name);
    else
      properties.put(name, checkValue(value, false));
  }

  public void setBooleanProperty(String name, boolean value) throws JMSException
  {
    setObjectProperty(name, Boolean.valueOf(value));
  }

  public void setByteProperty(String name, byte value) throws JMSException
  {
    setObjectProperty(name, Byte.valueOf(value));
  }

  public void setShortProperty(String name, short value) throws JMSException
  {
    setObjectProperty(name, Short.valueOf(value));
  }

  public void setIntProperty(String name, int value) throws JMSException
  {
    setObjectProperty(name, Integer.valueOf(value));
  }

  public void setLongProperty(String name, long value) throws JMSException
  {
    setObjectProperty(name, Long.valueOf(value));
  }

  public void setFloatProperty(String name, float value) throws JMSException
  {
    setObjectProperty(name, Float.valueOf(value));
  }

  public void setDoubleProperty(String name, double value) throws JMSException
  {
    setObjectProperty(name, Double.valueOf(value));
  }

  public void setStringProperty(String name, String value) throws JMSException
  {
    setObjectProperty(name, value);
  }
}
