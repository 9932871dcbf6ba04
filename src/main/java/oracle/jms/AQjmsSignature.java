/*
 * Wraps a signature and the digest it signs, and turns them into a database object value when a
 * JDBC call binds it. toDatum looks up the type's descriptor on the given connection and fills it
 * from a map keyed by attribute name.
 */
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
 * A message signature (SYS.AQ$_SIG_PROP): the signature and the digest it signs.
 */
public class AQjmsSignature implements ORAData
{
  private byte[] signature;
  private byte[] digest;

  public AQjmsSignature(byte[] signature, byte[] digest)
  {
    // The arrays are kept by reference, so changes the caller makes later show up in the next
    // toDatum.
    this.signature = signature;
    this.digest = digest;
  }

  public Datum toDatum(Connection conn) throws SQLException
  {
    Map attrs = new LinkedHashMap();

    attrs.put("signature", signature);
    attrs.put("digest", digest);
    return new STRUCT(StructDescriptor.createDescriptor("SYS.AQ$_SIG_PROP", conn), conn, attrs);
  }
}
