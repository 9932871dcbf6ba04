/*
 * Buffers a bytes message body. Writes go through the write helper into an in-memory
 * DataOutputStream. reset freezes those bytes into an array and opens a DataInputStream over it
 * for the read helper. Each typed reader and writer is a lambda handed to those helpers, which
 * check the message mode first and turn stream errors into numbered JMS errors. clearBody empties
 * the buffer, and populateBytesMessageContainer hands the current bytes to the container.
 */
package oracle.jms;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

/**
 * The body is a stream of bytes written and read in the java.io.Data*Stream format.
 */
public class AQjmsBytesMessage extends AQjmsMessage implements BytesMessage
{
  /**
   * Returning Object lets one helper serve every type; each read method unboxes the result to its
   * primitive.
   */
  private interface Reader
  {
    Object read(DataInputStream in) throws IOException;
  }

  private interface Writer
  {
    void write(DataOutputStream out) throws IOException;
  }

  private ByteArrayOutputStream bout = new ByteArrayOutputStream();
  private DataOutputStream out = new DataOutputStream(bout);
  // the body fixed by reset() and its reader
  private byte[] data;
  private DataInputStream in;

  /**
   * checkRead runs before the stream is touched. Running out of data becomes error 151, a
   * MessageEOFException, and other IO errors become 122. The final return null is never reached,
   * because throwEx always throws.
   */
  private Object read(Reader r) throws JMSException
  {
    checkRead();
    try
    {
      return r.read(in);
    }
    catch (EOFException ex)
    {
      AQjmsError.throwEx(151);
    }
    catch (IOException ex)
    {
      AQjmsError.throwEx(122, ex.toString());
    }
    return null;
  }

  private void write(Writer w) throws JMSException
  {
    checkWrite();
    try
    {
      w.write(out);
    }
    catch (IOException ex)
    {
      AQjmsError.throwEx(122, ex.toString());
    }
  }

  public long getBodyLength() throws JMSException
  {
    checkRead();
    // This is the length of the frozen array, whatever has already been read from it.
    return data.length;
  }

  public boolean readBoolean() throws JMSException
  {
    return ((Boolean)read(in -> in.readBoolean())).booleanValue();
  }

  public byte readByte() throws JMSException
  {
    return ((Byte)read(in -> in.readByte())).byteValue();
  }

  public int readUnsignedByte() throws JMSException
  {
    return ((Integer)read(in -> in.readUnsignedByte())).intValue();
  }

  public short readShort() throws JMSException
  {
    return ((Short)read(in -> in.readShort())).shortValue();
  }

  public int readUnsignedShort() throws JMSException
  {
    return ((Integer)read(in -> in.readUnsignedShort())).intValue();
  }

  public char readChar() throws JMSException
  {
    return ((Character)read(in -> in.readChar())).charValue();
  }

  public int readInt() throws JMSException
  {
    return ((Integer)read(in -> in.readInt())).intValue();
  }

  public long readLong() throws JMSException
  {
    return ((Long)read(in -> in.readLong())).longValue();
  }

  public float readFloat() throws JMSException
  {
    return ((Float)read(in -> in.readFloat())).floatValue();
  }

  public double readDouble() throws JMSException
  {
    return ((Double)read(in -> in.readDouble())).doubleValue();
  }

  public String readUTF() throws JMSException
  {
    return (String)read(in -> in.readUTF());
  }

  /** Gives -1 at the end of the body. */
  public int readBytes(byte[] value) throws JMSException
  {
    return readBytes(value, value.length);
  }

  public int readBytes(byte[] value, int length) throws JMSException
  {
    // in.read returns -1 at the end of the data instead of throwing EOFException, so this method
    // signals the end by its value. It reads at most length bytes into value, starting at index 0.
    return ((Integer)read(in -> in.read(value, 0, length))).intValue();
  }

  public void writeBoolean(boolean value) throws JMSException
  {
    write(out -> out.writeBoolean(value));
  }

  public void writeByte(byte value) throws JMSException
  {
    write(out -> out.writeByte(value));
  }

  public void writeShort(short value) throws JMSException
  {
    write(out -> out.writeShort(value));
  }

  public void writeChar(char value) throws JMSException
  {
    write(out -> out.writeChar(value));
  }

  public void writeInt(int value) throws JMSException
  {
    write(out -> out.writeInt(value));
  }

  public void writeLong(long value) throws JMSException
  {
    write(out -> out.writeLong(value));
  }

  public void writeFloat(float value) throws JMSException
  {
    write(out -> out.writeFloat(value));
  }

  public void writeDouble(double value) throws JMSException
  {
    write(out -> out.writeDouble(value));
  }

  public void writeUTF(String value) throws JMSException
  {
    write(out -> out.writeUTF(value));
  }

  public void writeBytes(byte[] value) throws JMSException
  {
    write(out -> out.write(value));
  }

  public void writeBytes(byte[] value, int offset, int length) throws JMSException
  {
    write(out -> out.write(value, offset, length));
  }

  /**
   * Character and byte[] go straight to their own writers. Every other value passes through
   * checkValue first and is then written according to its boxed type.
   */
  public void writeObject(Object value) throws JMSException
  {
    if (value == null)
      throw new NullPointerException("null written to a BytesMessage");
    if (value instanceof Character)
      writeChar(((Character)value).charValue());
    else if (value instanceof byte[])
      writeBytes((byte[])value);
    else
    {
      Object checked = checkValue(value, false);

      write(out -> writeValue(out, checked));
    }
  }

  /**
   * Any value that is not one of the listed boxed types is cast to String and written with
   * writeUTF, which puts a two-byte length before modified UTF-8 bytes.
   */
  private static void writeValue(DataOutputStream out, Object value) throws IOException
  {
    if (value instanceof Boolean)
      out.writeBoolean(((Boolean)value).booleanValue());
    else if (value instanceof Byte)
      out.writeByte(((Byte)value).byteValue());
    else if (value instanceof Short)
      out.writeShort(((Short)value).shortValue());
    else if (value instanceof Integer)
      out.writeInt(((Integer)value).intValue());
    else if (value instanceof Long)
      out.writeLong(((Long)value).longValue());
    else if (value instanceof Float)
      out.writeFloat(((Float)value).floatValue());
    else if (value instanceof Double)
      out.writeDouble(((Double)value).doubleValue());
    else
      out.writeUTF((String)value);
  }

  /**
   * Only the first reset copies the written bytes. Later resets keep that array and open a fresh
   * reader at its start, so reading restarts from byte 0. After reset the message is read-only.
   */
  public void reset()
  {
    if (!read_only)
      data = bout.toByteArray();
    in = new DataInputStream(new ByteArrayInputStream(data));
    read_only = true;
  }

  /**
   * The buffer is reset so that later writes start from an empty body, and the frozen array and
   * reader are dropped.
   */
  public void clearBody() throws JMSException
  {
    super.clearBody();
    bout.reset();
    data = null;
    in = null;
  }

  void populateBytesMessageContainer()
  {
    // A message that is still writable sends the bytes written so far; after reset it sends the
    // frozen array.
    populate("BYTES", read_only ? data : bout.toByteArray());
  }

  AQjmsMessageContainer getBytesMessageCont()
  {
    return cont;
  }
}
