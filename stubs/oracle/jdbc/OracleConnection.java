// Stand-in for the vendor JDBC driver, for this project's build and tests: connection interface.
package oracle.jdbc;

import java.sql.Connection;

public interface OracleConnection extends Connection
{
}
