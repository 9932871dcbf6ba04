/*
 * Represents an AQ agent as a JMS Destination that can also turn itself into a database object.
 * toDatum builds a SYS.AQ$_AGENT STRUCT from the name, address and protocol fields, so the agent
 * can be bound directly in JDBC calls.
 */
package oracle.jms;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Destination;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * An AQ agent (SYS.AQ$_AGENT): a recipient, a sender or a reply-to.
 */
public class AQjmsAgent implements Destination, Serializable, ORAData
{
  private String name;
  private String address;
  private int protocol;

  public AQjmsAgent(String name, String address, int protocol)
  {
    this.name = name;
    this.address = address;
    this.protocol = protocol;
  }

  public String getName()
  {
    return name;
  }

  public String getAddress()
  {
    return address;
  }

  public int getProtocol()
  {
    return protocol;
  }

  public Datum toDatum(Connection conn) throws SQLException
  {
    // The keys are the object type's attribute names, and LinkedHashMap keeps them in name,
    // address, protocol order. protocol is boxed as an Integer.
    Map attrs = new LinkedHashMap();

    attrs.put("name", name);
    attrs.put("address", address);
    attrs.put("protocol", Integer.valueOf(protocol));
    return new STRUCT(StructDescriptor.createDescriptor("SYS.AQ$_AGENT", conn), conn, attrs);
  }
}
