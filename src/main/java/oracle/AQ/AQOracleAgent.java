/*
 * Maps the database agent object type to a Java class for JDBC custom type mapping. readSQL and
 * writeSQL move the three attributes in the same order (name, address, protocol), and that order
 * must match the object type's attribute order.
 */
package oracle.AQ;

import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

/**
 * The Java type of SYS.AQ$_AGENT: name, address and protocol of a sender or recipient.
 */
public class AQOracleAgent implements SQLData
{
  private String name;
  private String address;
  private int    protocol;

  /**
   * SQLData needs a public no-argument constructor so the driver can create the object before
   * readSQL fills it.
   */
  public AQOracleAgent() {}

  public AQOracleAgent(String name, String address, int protocol) throws SQLException
  {
    this.name = name;
    this.address = address;
    this.protocol = protocol;
  }

  public String getSQLTypeName()
  {
    return "SYS.AQ$_AGENT";
  }

  public void readSQL(SQLInput stream, String type_name) throws SQLException
  {
    name = stream.readString();
    address = stream.readString();
    protocol = stream.readInt();
  }

  public void writeSQL(SQLOutput stream) throws SQLException
  {
    stream.writeString(name);
    stream.writeString(address);
    stream.writeInt(protocol);
  }
}
