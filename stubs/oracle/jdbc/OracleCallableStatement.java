// Stand-in for the vendor JDBC driver, for this project's build and tests: statement interface.
package oracle.jdbc;

import java.sql.CallableStatement;

public interface OracleCallableStatement extends OraclePreparedStatement, CallableStatement
{
}
