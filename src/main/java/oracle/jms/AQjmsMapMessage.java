/*
 * Keeps a MapMessage body as an insertion-ordered map from names to values. Each typed setter
 * boxes its argument and goes through setObject, which checks the name and the value kind. Each
 * typed getter reads the raw entry and passes it through the shared conv rules of AQjmsMessage, so
 * a read can widen a number or parse a string. For sending, populateMapMessageContainer serializes
 * the whole map into bytes for a SYS.AQ$_JMS_MAP_MESSAGE container.
 */
package oracle.jms;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;

import javax.jms.JMSException;
import javax.jms.MapMessage;

/**
 * The body is a name-value map, carried as the serialized map.
 */
public class AQjmsMapMessage extends AQjmsMessage implements MapMessage
{
  /**
   * A LinkedHashMap keeps names in the order they were first set, so getMapNames enumerates them
   * in that order. Setting an existing name again replaces its value and keeps its place.
   */
  private LinkedHashMap map = new LinkedHashMap();

  /**
   * An absent name reads as null, and conv then decides by kind. getString gives null, getBoolean
   * gives false, getChar throws NullPointerException, and the numeric getters throw while parsing
   * null.
   */
  private Object get(String name, int kind) throws JMSException
  {
    return conv(map.get(name), kind);
  }

  public boolean getBoolean(String name) throws JMSException
  {
    return ((Boolean)get(name, T_BOOL)).booleanValue();
  }

  public byte getByte(String name) throws JMSException
  {
    return ((Number)get(name, T_BYTE)).byteValue();
  }

  public short getShort(String name) throws JMSException
  {
    return ((Number)get(name, T_SHORT)).shortValue();
  }

  public char getChar(String name) throws JMSException
  {
    return ((Character)get(name, T_CHAR)).charValue();
  }

  public int getInt(String name) throws JMSException
  {
    // For example, a stored Short 5 passes conv's widening check and gives 5, and a stored "42" is
    // parsed to 42. A stored Long fails with error 147.
    return ((Number)get(name, T_INT)).intValue();
  }

  public long getLong(String name) throws JMSException
  {
    return ((Number)get(name, T_LONG)).longValue();
  }

  public float getFloat(String name) throws JMSException
  {
    return ((Number)get(name, T_FLOAT)).floatValue();
  }

  public double getDouble(String name) throws JMSException
  {
    return ((Number)get(name, T_DOUBLE)).doubleValue();
  }

  public String getString(String name) throws JMSException
  {
    return (String)get(name, T_STRING);
  }

  public byte[] getBytes(String name) throws JMSException
  {
    return (byte[])get(name, T_BYTES);
  }

  /**
   * Returns the stored value with no conversion. It gives null both for an absent name and for a
   * name that was set to null.
   */
  public Object getObject(String name)
  {
    return map.get(name);
  }

  public Enumeration getMapNames()
  {
    return Collections.enumeration(map.keySet());
  }

  public boolean itemExists(String name)
  {
    return map.containsKey(name);
  }

  public void setObject(String name, Object value) throws JMSException
  {
    // Every typed setter ends here, so this name check and checkValue with body set to true apply
    // to all of them. Null, Character and byte[] values pass only because this is a body.
    if (name == null || name.length() == 0)
      throw new IllegalArgumentException("map name must be given");
    map.put(name, checkValue(value, true));
  }

  public void setBoolean(String name, boolean value) throws JMSException
  {
    setObject(name, Boolean.valueOf(value));
  }

  public void setByte(String name, byte value) throws JMSException
  {
    setObject(name, Byte.valueOf(value));
  }

  public void setShort(String name, short value) throws JMSException
  {
    setObject(name, Short.valueOf(value));
  }

  public void setChar(String name, char value) throws JMSException
  {
    setObject(name, Character.valueOf(value));
  }

  public void setInt(String name, int value) throws JMSException
  {
    setObject(name, Integer.valueOf(value));
  }

  public void setLong(String name, long value) throws JMSException
  {
    setObject(name, Long.valueOf(value));
  }

  public void setFloat(String name, float value) throws JMSException
  {
    setObject(name, Float.valueOf(value));
  }

  public void setDouble(String name, double value) throws JMSException
  {
    setObject(name, Double.valueOf(value));
  }

  public void setString(String name, String value) throws JMSException
  {
    setObject(name, value);
  }

  public void setBytes(String name, byte[] value) throws JMSException
  {
    // The array is cloned, so later changes by the caller do not alter the stored value. A null
    // array is stored as null.
    setObject(name, value == null ? null : (Object)value.clone());
  }

  public void setBytes(String name, byte[] value, int offset, int length) throws JMSException
  {
    // Copies length bytes starting at offset into a new array. For example, offset 2 and length 3
    // take value[2], value[3] and value[4].
    byte[] part = new byte[length];

    System.arraycopy(value, offset, part, 0, length);
    setObject(name, part);
  }

  public void clearBody() throws JMSException
  {
    // super.clearBody resets read_only. The map is then emptied, so getMapNames enumerates
    // nothing.
    super.clearBody();
    map.clear();
  }

  void populateMapMessageContainer() throws JMSException
  {
    // The map is written with Java serialization. populate wraps the bytes in a
    // SYS.AQ$_JMS_MAP_MESSAGE container, which keeps them inline up to 2000 bytes and otherwise
    // holds them as the LOB body.
    populate("MAP", serialize(map));
  }
}
