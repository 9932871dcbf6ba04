// Stand-in for the vendor JDBC driver, for this project's build and tests: base of SQL values.
package oracle.sql;

public abstract class Datum
{
}
