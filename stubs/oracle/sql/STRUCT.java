// Stand-in for the vendor JDBC driver, for this project's build and tests: object value (type name, attributes).
package oracle.sql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

public class STRUCT extends Datum
{
  private final StructDescriptor descriptor;
  // null when built from an attribute array
  private final String[] names;
  private final Object[] attributes;

  public STRUCT(StructDescriptor d, Connection c, Object[] attrs) throws SQLException
  {
    this(d, c, null, attrs);
  }

  public STRUCT(StructDescriptor d, Connection c, Map<?, ?> attrs) throws SQLException
  {
    this(d, c, new String[attrs.size()], attrs.values().toArray());
    int i = 0;
    for (Object key : attrs.keySet())
      names[i++] = String.valueOf(key);
  }

  private STRUCT(StructDescriptor d, Connection c, String[] names, Object[] attrs)
  {
    descriptor = d;
    this.names = names;
    attributes = attrs == null ? new Object[0] : attrs.clone();
  }

  public String getSQLTypeName()
  {
    return descriptor.getName();
  }

  public Object[] getAttributes()
  {
    return attributes.clone();
  }

  // Attribute name -> value in order, or null when the attributes have no names.
  public Map<String, Object> getAttributeMap()
  {
    if (names == null)
      return null;
    Map<String, Object> map = new LinkedHashMap<String, Object>();
    for (int i = 0; i < names.length; i++)
      map.put(names[i], attributes[i]);
    return map;
  }
}
