// Stand-in for the vendor JDBC driver, for this project's build and tests: the driver, over in-memory databases.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class OracleDriver implements Driver
{
  // "jdbc:oracle:thin:@X" or "jdbc:oracle:oci8:@X"; X names the database.
  public Connection connect(String url, Properties info) throws SQLException
  {
    if (!acceptsURL(url))
      return null;
    String user = info == null ? null : info.getProperty("user");
    if (user == null || user.trim().isEmpty())
      throw Database.error(1017, null);
    return Database.open(url.substring(url.indexOf('@') + 1)).connect(user.trim().toUpperCase());
  }

  public boolean acceptsURL(String url)
  {
    return url != null && (url.startsWith("jdbc:oracle:thin:") || url.startsWith("jdbc:oracle:oci8:"))
      && url.indexOf('@') > 0;
  }

  // From now on every statement on the database fails with vendor code 1089.
  public static void shutdown(String db_name)
  {
    Database.open(db_name).shutdown();
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
  {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion()
  {
    return 10;
  }

  public int getMinorVersion()
  {
    return 2;
  }

  public boolean jdbcCompliant()
  {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }
}
