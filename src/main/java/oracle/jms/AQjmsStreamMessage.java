/*
 * Holds a stream message body as an ordered list of values. Each write call boxes its primitive
 * and appends it through writeObject. After reset, read calls walk the list with a cursor and
 * convert each value with conv to the kind asked for. pos indexes the next unread value, and
 * bytes_off tracks how far readBytes has handed out a byte array in pieces; reset and clearBody
 * both rewind these. populateStreamMessageContainer serializes the whole list into the message
 * container under the STREAM kind.
 */
package oracle.jms;

import java.util.ArrayList;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

/**
 * The body is a sequence of values, carried as the serialized list.
 */
public class AQjmsStreamMessage extends AQjmsMessage implements StreamMessage
{
  /**
   * Values in write order; writeBytes stores copies, so the caller's arrays stay separate from the
   * body.
   */
  private ArrayList items = new ArrayList();
  /**
   * Index of the next value to read; it moves only after a value has been fully returned.
   */
  private int pos;
  // offset in the byte[] field being read by readBytes, or -1
  private int bytes_off = -1;

  /**
   * Returns the value at pos without moving; reading past the last value raises error 151 rather
   * than an index exception.
   */
  private Object peek() throws JMSException
  {
    checkRead();
    if (pos >= items.size())
      AQjmsError.throwEx(151);
    return items.get(pos);
  }

  /** Reads the next value as kind; a failed conversion leaves the position as it was. */
  private Object read(int kind) throws JMSException
  {
    Object v = conv(peek(), kind);

    pos++;
    return v;
  }

  public boolean readBoolean() throws JMSException
  {
    return ((Boolean)read(T_BOOL)).booleanValue();
  }

  public byte readByte() throws JMSException
  {
    return ((Number)read(T_BYTE)).byteValue();
  }

  public short readShort() throws JMSException
  {
    return ((Number)read(T_SHORT)).shortValue();
  }

  public char readChar() throws JMSException
  {
    return ((Character)read(T_CHAR)).charValue();
  }

  public int readInt() throws JMSException
  {
    return ((Number)read(T_INT)).intValue();
  }

  public long readLong() throws JMSException
  {
    return ((Number)read(T_LONG)).longValue();
  }

  public float readFloat() throws JMSException
  {
    return ((Number)read(T_FLOAT)).floatValue();
  }

  public double readDouble() throws JMSException
  {
    return ((Number)read(T_DOUBLE)).doubleValue();
  }

  public String readString() throws JMSException
  {
    return (String)read(T_STRING);
  }

  public Object readObject() throws JMSException
  {
    // Returns the stored value with no conversion; byte arrays go out as clones so the caller's
    // changes don't reach the body.
    Object v = peek();

    pos++;
    return v instanceof byte[] ? ((byte[])v).clone() : v;
  }

  /** Reads a byte[] field in pieces; -1 once it is all read, or for a null field. */
  public int readBytes(byte[] value) throws JMSException
  {
    // The field is fetched and converted again on every call, because pos stays on it until it is
    // finished.
    byte[] field = (byte[])conv(peek(), T_BYTES);
    boolean start = bytes_off < 0;

    // A null field ends at once. If the previous call copied exactly to the field's end, this is
    // the follow-up call that returns -1 and moves on.
    if (field == null || !start && bytes_off >= field.length)
    {
      bytes_off = -1;
      pos++;
      return -1;
    }
    if (start)
      bytes_off = 0;
    // Example: a 10-byte field read with a 4-byte buffer gives 4 (offset 4), then 4 (offset 8),
    // then min(4, 2) = 2.
    int n = Math.min(value.length, field.length - bytes_off);

    System.arraycopy(field, bytes_off, value, 0, n);
    bytes_off += n;
    // A short copy means the field ran out, so the cursor moves on now and no separate -1 call
    // comes. An 8-byte field with a 4-byte buffer instead ends with 4, 4 and then -1.
    if (n < value.length)
    {
      bytes_off = -1;
      pos++;
    }
    return n;
  }

  public void writeObject(Object value) throws JMSException
  {
    checkWrite();
    items.add(checkValue(value, true));
  }

  public void writeBoolean(boolean value) throws JMSException
  {
    writeObject(Boolean.valueOf(value));
  }

  public void writeByte(byte value) throws JMSException
  {
    writeObject(Byte.valueOf(value));
  }

  public void writeShort(short value) throws JMSException
  {
    writeObject(Short.valueOf(value));
  }

  public void writeChar(char value) throws JMSException
  {
    writeObject(Character.valueOf(value));
  }

  public void writeInt(int value) throws JMSException
  {
    writeObject(Integer.valueOf(value));
  }

  public void writeLong(long value) throws JMSException
  {
    writeObject(Long.valueOf(value));
  }

  public void writeFloat(float value) throws JMSException
  {
    writeObject(Float.valueOf(value));
  }

  public void writeDouble(double value) throws JMSException
  {
    writeObject(Double.valueOf(value));
  }

  public void writeString(String value) throws JMSException
  {
    writeObject(value);
  }

  public void writeBytes(byte[] value) throws JMSException
  {
    // Copies the array so the caller's later changes don't alter the stored body.
    writeObject(value == null ? null : (Object)value.clone());
  }

  public void writeBytes(byte[] value, int offset, int length) throws JMSException
  {
    // Stores a new array with only the given slice. A bad offset or length throws before anything
    // is added.
    byte[] part = new byte[length];

    System.arraycopy(value, offset, part, 0, length);
    writeObject(part);
  }

  /**
   * Switches to reading and rewinds to the first value; the list is kept, so the body can be read
   * again.
   */
  public void reset()
  {
    read_only = true;
    pos = 0;
    bytes_off = -1;
  }

  /**
   * Drops all values and rewinds both cursors, so the next write starts a fresh body.
   */
  public void clearBody() throws JMSException
  {
    super.clearBody();
    items.clear();
    pos = 0;
    bytes_off = -1;
  }

  void populateStreamMessageContainer() throws JMSException
  {
    // Serializes every value in the list, including ones already read.
    populate("STREAM", serialize(items));
  }

  AQjmsMessageContainer getStreamMessageCont()
  {
    return cont;
  }
}
