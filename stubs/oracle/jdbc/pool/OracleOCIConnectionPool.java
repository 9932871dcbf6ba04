// Stand-in for the vendor JDBC driver, for this project's build and tests: the pool, a plain DataSource.
package oracle.jdbc.pool;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.sql.DataSource;

import oracle.jdbc.OracleDriver;

/**
 * Unlike the vendor pool, nothing is pooled here: each getConnection opens a new connection
 * through the driver, and the log writer and login timeout settings are ignored.
 */
public class OracleOCIConnectionPool implements DataSource
{
  private final String url;
  private final String user;
  private final String password;

  public OracleOCIConnectionPool(String url, String user, String password)
  {
    this.url = url;
    this.user = user;
    this.password = password;
  }

  public Connection getConnection() throws SQLException
  {
    return getConnection(user, password);
  }

  public Connection getConnection(String user, String password) throws SQLException
  {
    Properties props = new Properties();
    if (user != null)
      props.setProperty("user", user);
    if (password != null)
      props.setProperty("password", password);
    Connection conn = new OracleDriver().connect(url, props);
    if (conn == null)
      throw new SQLException("Invalid URL: " + url);
    return conn;
  }

  public PrintWriter getLogWriter()
  {
    return null;
  }

  public void setLogWriter(PrintWriter out)
  {
  }

  public int getLoginTimeout()
  {
    return 0;
  }

  public void setLoginTimeout(int seconds)
  {
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException
  {
    throw new SQLFeatureNotSupportedException("getParentLogger");
  }

  public <T> T unwrap(Class<T> type) throws SQLException
  {
    if (!type.isInstance(this))
      throw new SQLException("Not a wrapper for " + type.getName());
    return type.cast(this);
  }

  public boolean isWrapperFor(Class<?> type)
  {
    return type.isInstance(this);
  }
}
