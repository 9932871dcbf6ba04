package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * The payload of a JMS body (SYS.AQ$_JMS_*_MESSAGE): header, length, inline body and LOB body.
 * A body too long for the inline attribute is left out here and written after the enqueue.
 */
public class AQjmsMessageContainer implements ORAData
{
  private String type_name;
  private AQjmsMessageHeaderExt header;
  private String prefix;
  private int len;
  private Object inline;
  // the body to write into lob_attr after the enqueue, or null
  Object lob;
  String lob_attr;

  /** body is a String (text) or a byte[] (the other kinds), or null. */
  AQjmsMessageContainer(String type_name, AQjmsMessageHeaderExt header, boolean text, Object body)
  {
    this.type_name = type_name;
    this.header = header;
    prefix = text ? "text" : "bytes";
    lob_attr = prefix + "_lob";
    if (body != null)
      len = text ? ((String)body).length() : ((byte[])body).length;
    if (len <= (text ? 4000 : 2000))
      inline = body;
    else
      lob = body;
  }

  public Datum toDatum(Connection conn) throws SQLException
  {
    Map attrs = new LinkedHashMap();

    attrs.put("header", header.toDatum(conn));
    attrs.put(prefix + "_len", Integer.valueOf(len));
    attrs.put(prefix.equals("text") ? "text_vc" : "bytes_raw", inline);
    attrs.put(lob_attr, null);
    return new STRUCT(StructDescriptor.createDescriptor(type_name, conn), conn, attrs);
  }
}
