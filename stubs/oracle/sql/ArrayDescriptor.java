// Stand-in for the vendor JDBC driver, for this project's build and tests: collection type name.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public class ArrayDescriptor
{
  private final String name;

  private ArrayDescriptor(String name)
  {
    this.name = name;
  }

  public static ArrayDescriptor createDescriptor(String type, Connection c) throws SQLException
  {
    if (type == null)
      throw new SQLException("Type name must be specified");
    return new ArrayDescriptor(type.toUpperCase());
  }

  public String getName()
  {
    return name;
  }
}
