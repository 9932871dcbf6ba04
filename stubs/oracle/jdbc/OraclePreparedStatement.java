// Stand-in for the vendor JDBC driver, for this project's build and tests: statement interface.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

public interface OraclePreparedStatement extends PreparedStatement
{
  void setORAData(int index, ORAData x) throws SQLException;

  void setCustomDatum(int index, CustomDatum x) throws SQLException;
}
