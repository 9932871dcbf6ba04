// Stand-in for the vendor JDBC driver, for this project's build and tests: collection value.
package oracle.sql;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLOutput;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the vendor class, the descriptor is ignored and elements are stored as given, except that
 * each SQLData element becomes a STRUCT of the values its writeSQL emits.
 */
public class ARRAY extends Datum
{
  private final Object[] elements;

  public ARRAY(ArrayDescriptor d, Connection c, Object elements) throws SQLException
  {
    int count = elements == null ? 0 : Array.getLength(elements);
    this.elements = new Object[count];
    for (int i = 0; i < count; i++)
    {
      Object element = Array.get(elements, i);
      this.elements[i] = element instanceof SQLData ? struct((SQLData) element, c) : element;
    }
  }

  // The attribute list a SQLData value writes, as a STRUCT of its SQL type.
  private static STRUCT struct(SQLData data, Connection c) throws SQLException
  {
    final List<Object> values = new ArrayList<Object>();
    data.writeSQL((SQLOutput) Proxy.newProxyInstance(ARRAY.class.getClassLoader(), new Class<?>[] { SQLOutput.class },
      (proxy, method, args) ->
      {
        if (!method.getName().startsWith("write") || args == null || args.length != 1)
          throw new SQLFeatureNotSupportedException(method.getName());
        values.add(args[0]);
        return null;
      }));
    return new STRUCT(StructDescriptor.createDescriptor(data.getSQLTypeName(), c), c, values.toArray());
  }

  public Object[] getArray()
  {
    return elements.clone();
  }
}
