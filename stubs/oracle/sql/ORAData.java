// Stand-in for the vendor JDBC driver, for this project's build and tests: custom type interface.
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;

public interface ORAData
{
  Datum toDatum(Connection c) throws SQLException;
}
