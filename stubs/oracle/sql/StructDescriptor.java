// Stand-in for the vendor JDBC driver, for this project's build and tests: object type name.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class StructDescriptor
{
  private final String name;

  private StructDescriptor(String name)
  {
    this.name = name;
  }

  public static StructDescriptor createDescriptor(String type, Connection c) throws SQLException
  {
    if (type == null)
      throw new SQLException("Type name must be specified");
    return new StructDescriptor(type.toUpperCase());
  }

  public String getName()
  {
    return name;
  }
}
