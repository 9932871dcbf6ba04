// Stand-in for the vendor JDBC driver, for this project's build and tests: older custom type interface.
package oracle.sql;

import java.sql.SQLException;

import oracle.jdbc.OracleConnection;

public interface CustomDatum
{
  Datum toDatum(OracleConnection c) throws SQLException;
}
