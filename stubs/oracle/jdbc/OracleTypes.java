// Stand-in for the vendor JDBC driver, for this project's build and tests: type codes.
package oracle.jdbc;

public class OracleTypes
{
  public static final int RAW = -2;
  public static final int NUMBER = 2;
  public static final int INTEGER = 4;
  public static final int VARCHAR = 12;
  public static final int STRUCT = 2002;
  public static final int ARRAY = 2003;
  public static final int BLOB = 2004;
  public static final int CLOB = 2005;
}
