// Stand-in for the vendor database and its queueing procedures, for this project's build and tests: in memory.
package oracle.jdbc;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.sql.CustomDatum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

final class Database
{
  interface Body
  {
    Object call(String name, Object[] args) throws Exception;
  }

  // Returned by a Body for a method it does not implement.
  static final Object NONE = new Object();
  // Rows not yet committed carry their connection under this key.
  private static final String TX = "#tx";
  private static final Map<String, Database> databases = new HashMap<String, Database>();
  /**
   * Only three statement forms are understood: an anonymous block calling one procedure with named
   * arguments, a select of listed columns or * from one table with an optional where, and an
   * update of one column or object attribute to a single ?. Anything else fails with ORA-00900,
   * whereas the database accepts full SQL and PL/SQL.
   */
  private static final Pattern BLOCK =
    Pattern.compile("(?is)\\s*begin\\s+(\\w+\\.\\w+)\\s*\\((.*)\\)\\s*;\\s*end\\s*;?\\s*");
  private static final Pattern SELECT =
    Pattern.compile("(?is)\\s*select\\s+(.+?)\\s+from\\s+([\\w$#.]+)(?:\\s+where\\s+(.+?))?\\s*;?\\s*");
  private static final Pattern UPDATE =
    Pattern.compile("(?is)\\s*update\\s+([\\w$#.]+)\\s+set\\s+(\\w+)(?:\\.(\\w+))?\\s*=\\s*\\?"
                    + "\\s+where\\s+(.+?)\\s*;?\\s*");
  private static final Pattern TOKEN = Pattern.compile("'(?:[^']|'')*'|=>|<>|\\?|-?[\\d.]+|[\\w$#]+|\\S");
  /**
   * The message texts are this stub's own and differ from the database's wording; ORA-00900, for
   * one, reads "invalid SQL statement" there.
   */
  private static final String TEXTS = "|900 SQL not understood: |1017 no user given|1089 database shut down"
    + "|6550 unknown procedure: |24001 queue table exists: |24002 no such queue table: "
    + "|24005 queue table has queues: |24006 queue exists: |24010 no such queue: |24041 schedule exists: "
    + "|24042 no such schedule: |24100 no such connection: |25207 enqueue disabled on queue: |";

  private final Map<String, List<Map<String, Object>>> tables = new HashMap<String, List<Map<String, Object>>>();
  private final Map<String, String[]> columns = new HashMap<String, String[]>();
  private boolean down;

  private Database()
  {
    create("all_queue_tables", "owner queue_table type object_type recipients secure");
    create("all_queues",
           "owner name queue_table max_retries retry_delay retention enqueue_enabled dequeue_enabled user_comment");
    create("queue_privileges", "owner name grantee privilege grantable");
    create("queue_schedules",
           "schema qname destination start_date propagation_window next_time latency schedule_disabled");
    create("ldap_connections", "connection host port sid driver type jdbc_string username password");
    create("v$version", "banner");
    insert("v$version", null, "In-memory stand-in database 10.2.0");
  }

  static synchronized Database open(String name)
  {
    if (!databases.containsKey(name))
      databases.put(name, new Database());
    return databases.get(name);
  }

  synchronized void shutdown()
  {
    down = true;
  }

  static SQLException error(int code, Object arg)
  {
    int at = TEXTS.indexOf("|" + code + " ") + String.valueOf(code).length() + 2;
    String text = TEXTS.substring(at, TEXTS.indexOf('|', at)) + (arg == null ? "" : arg);
    return new SQLException(String.format("ORA-%05d: %s", code, text), null, code);
  }

  static Object proxy(final Class<?> type, final Body body)
  {
    return Proxy.newProxyInstance(Database.class.getClassLoader(), new Class<?>[] { type }, (self, method, args) ->
    {
      String name = method.getName();
      if (method.getDeclaringClass() == Object.class)
        return name.equals("equals") ? (Object) (self == args[0])
          : name.equals("hashCode") ? (Object) System.identityHashCode(self) : type.getSimpleName();
      Object result = body.call(name, args == null ? new Object[0] : args);
      if (result == NONE)
        throw new UnsupportedOperationException(name);
      return result;
    });
  }

  OracleConnection connect(String user)
  {
    Conn conn = new Conn(user);
    conn.self = (OracleConnection) proxy(OracleConnection.class, conn);
    return conn.self;
  }

  final class Conn implements Body
  {
    final String user;
    OracleConnection self;
    boolean auto_commit = true;
    boolean closed;
    private final Hashtable<String, Class<?>> type_map = new Hashtable<String, Class<?>>();

    Conn(String user)
    {
      this.user = user;
    }

    public Object call(String name, Object[] args) throws Exception
    {
      if (name.equals("isClosed"))
        return closed;
      if (name.equals("close"))
      {
        if (!closed)
          end(this, false, false);
        closed = true;
        return null;
      }
      if (closed)
        throw new SQLException("Connection is closed");
      if (name.equals("getAutoCommit"))
        return auto_commit;
      if (name.equals("setAutoCommit"))
      {
        // as in JDBC, turning auto-commit on commits
        if ((Boolean) args[0] && !auto_commit)
          end(this, true, true);
        auto_commit = (Boolean) args[0];
        return null;
      }
      // Rollback to a savepoint is not handled and ends in UnsupportedOperationException, whereas
      // JDBC connections support it.
      if (name.equals("commit") || name.equals("rollback") && args.length == 0)
      {
        end(this, name.equals("commit"), true);
        return null;
      }
      if (name.equals("getTypeMap"))
        return type_map;
      if (name.equals("prepareStatement") || name.equals("prepareCall") || name.equals("createStatement"))
        return proxy(OracleCallableStatement.class, new Stmt(this, args.length > 0 ? args[0] : null));
      if (!name.equals("getMetaData"))
        return NONE;
      // Metadata answers only these four calls, with a fixed version of 10.2. Any other metadata
      // call throws UnsupportedOperationException, unlike a driver's DatabaseMetaData.
      return proxy(DatabaseMetaData.class, (method, margs) -> method.equals("getUserName") ? user
        : method.equals("getDatabaseMajorVersion") ? (Object) 10
        : method.equals("getDatabaseMinorVersion") ? (Object) 2
        : method.equals("getDatabaseProductVersion") ? "10.2.0" : NONE);
    }
  }

  final class Stmt implements Body
  {
    private final Conn conn;
    private final Object sql;
    private final Map<Integer, Object> binds = new HashMap<Integer, Object>();
    // registered out positions -> values of the last execution
    private final Map<Integer, Object> outs = new HashMap<Integer, Object>();

    Stmt(Conn conn, Object sql)
    {
      this.conn = conn;
      this.sql = sql;
    }

    public Object call(String name, Object[] args) throws Exception
    {
      // close does nothing and the statement stays usable, whereas JDBC throws SQLException for
      // calls on a closed statement.
      if (name.equals("close") || name.equals("setQueryTimeout"))
        return null;
      if (conn.closed)
        throw new SQLException("Connection is closed");
      if (name.matches("execute(Query|Update)?"))
      {
        Object result = execute(conn, String.valueOf(args.length > 0 ? args[0] : sql), binds, outs);
        if (name.equals("execute"))
          return result instanceof ResultSet;
        if (name.equals("executeUpdate"))
          return result instanceof Integer ? result : 0;
        return result instanceof ResultSet ? result : resultSet(new String[0], new ArrayList<Object[]>());
      }
      if (name.equals("registerOutParameter"))
      {
        outs.put((Integer) args[0], null);
        return null;
      }
      if (name.startsWith("set") && args.length >= 2 && args[0] instanceof Integer)
      {
        Object value = name.equals("setNull") ? null : args[1];
        if (value instanceof ORAData)
          value = ((ORAData) value).toDatum(conn.self);
        else if (value instanceof CustomDatum)
          value = ((CustomDatum) value).toDatum(conn.self);
        binds.put((Integer) args[0], value);
        return null;
      }
      return name.startsWith("get") && args.length == 1 ? value(name, outs.get(args[0])) : NONE;
    }
  }

  static ResultSet resultSet(final String[] cols, final List<Object[]> rows)
  {
    final int[] at = { -1 };
    return (ResultSet) proxy(ResultSet.class, (name, args) ->
    {
      if (name.equals("next"))
        return ++at[0] < rows.size();
      if (name.equals("close"))
        return null;
      if (!name.startsWith("get") || args.length != 1)
        return NONE;
      int col = args[0] instanceof Integer ? (Integer) args[0] - 1
        : Arrays.asList(cols).indexOf(args[0].toString().toLowerCase());
      if (col < 0 || col >= cols.length || at[0] < 0 || at[0] >= rows.size())
        throw new SQLException("No such column or no current row: " + args[0]);
      return value(name, rows.get(at[0])[col]);
    });
  }

  // The value v as the getter returns it.
  static Object value(String getter, Object v)
  {
    if (getter.equals("getString"))
      return v == null ? null : v.toString();
    // Getters other than getString, getInt and getLong return the stored object unconverted, and
    // the result set has no wasNull. A JDBC driver converts for each getter type.
    if (!getter.equals("getInt") && !getter.equals("getLong"))
      return v;
    long n = v == null ? 0 : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    return getter.equals("getInt") ? (Object) (int) n : (Object) n;
  }

  synchronized Object execute(Conn c, String sql, Map<Integer, Object> binds, Map<Integer, Object> outs)
    throws SQLException
  {
    if (down)
      throw error(1089, null);
    Object result = null;
    Matcher m;
    if ((m = BLOCK.matcher(sql)).matches())
    {
      // name=>value, ...; out values are read back by the position of their ?
      List<String> t = tokens(m.group(2));
      Map<String, Object> a = new HashMap<String, Object>();
      Map<String, Integer> positions = new HashMap<String, Integer>();
      int[] pos = { 0 };
      for (int i = 0; i < t.size(); i += 4)
      {
        if (i + 2 >= t.size() || !t.get(i + 1).equals("=>") || i + 3 < t.size() && !t.get(i + 3).equals(","))
          throw error(900, sql);
        if (t.get(i + 2).equals("?"))
          positions.put(t.get(i).toLowerCase(), pos[0] + 1);
        a.put(t.get(i).toLowerCase(), literal(t.get(i + 2), pos, binds));
      }
      call(c, m.group(1).toLowerCase(), a);
      for (Map.Entry<String, Integer> e : positions.entrySet())
        if (outs.containsKey(e.getValue()))
          outs.put(e.getValue(), a.get(e.getKey()));
    }
    else if ((m = SELECT.matcher(sql)).matches())
    {
      String table = table(c, m.group(2));
      String[] cols = m.group(1).trim().equals("*") ? columns.get(table) : m.group(1).trim().split("\\s*,\\s*");
      for (int i = 0; i < cols.length; i++)
        cols[i] = column(table, cols[i]);
      List<Object[]> rows = new ArrayList<Object[]>();
      for (Map<String, Object> row : tables.get(table))
      {
        Object[] values = new Object[cols.length];
        for (int i = 0; i < cols.length; i++)
          values[i] = row.get(cols[i]);
        if (where(c, table, m.group(3), row, 0, binds))
          rows.add(values);
      }
      result = resultSet(cols, rows);
    }
    else if ((m = UPDATE.matcher(sql)).matches())
    {
      String table = table(c, m.group(1));
      String col = column(table, m.group(2));
      int count = 0;
      for (Map<String, Object> row : tables.get(table))
      {
        if (!where(c, table, m.group(4), row, 1, binds))
          continue;
        Object value = binds.get(1);
        if (m.group(3) != null)
        {
          // col.attr: a copy of the STRUCT in col with that attribute replaced
          STRUCT old = row.get(col) instanceof STRUCT ? (STRUCT) row.get(col) : null;
          Map<String, Object> attrs = old == null ? null : old.getAttributeMap();
          String attr = null;
          for (String name : attrs == null ? new HashSet<String>() : attrs.keySet())
            attr = name.equalsIgnoreCase(m.group(3)) ? name : attr;
          if (attr == null)
            throw error(900, sql);
          attrs.put(attr, value);
          value = new STRUCT(StructDescriptor.createDescriptor(old.getSQLTypeName(), c.self), c.self, attrs);
        }
        // The updated value goes into the row at once without a transaction mark. Other
        // connections therefore see it before commit, and rollback does not undo it, unlike the
        // database.
        row.put(col, value);
        count++;
      }
      result = count;
    }
    else
      throw error(900, sql);
    if (c.auto_commit)
      end(c, true, false);
    return result;
  }

  // Commits or rolls back the rows c has added.
  synchronized void end(Conn c, boolean commit, boolean check) throws SQLException
  {
    if (check && down)
      throw error(1089, null);
    for (List<Map<String, Object>> rows : tables.values())
    {
      rows.removeIf(row -> row.get(TX) == c && !commit);
      for (Map<String, Object> row : rows)
        row.remove(TX, c);
    }
  }

  private void call(Conn c, String proc, Map<String, Object> a) throws SQLException
  {
    String[] q = name(c.user, a.get("queue_name"));
    String[] t = name(q[0], a.get("queue_table"));
    String qn = q[0] + "." + q[1];
    String tn = t[0] + "." + t[1];
    Object dest = a.get("destination");
    Map<String, Object> queue = find("all_queues", "owner", q[0], "name", q[1]);
    Map<String, Object> table = find("all_queue_tables", "owner", t[0], "queue_table", t[1]);
    Map<String, Object> sched = find("queue_schedules", "schema", q[0], "qname", q[1], "destination", dest);
    if (queue == null && a.containsKey("queue_name") && !proc.endsWith(".create_queue"))
      throw error(24010, qn);
    if (table == null && proc.matches(".*\\.(create_queue|drop_queue_table)"))
      throw error(24002, tn);
    if (sched == null && proc.matches(".*(_propagation_schedule|unschedule_propagation)"))
      throw error(24042, qn + " " + dest);
    switch (proc)
    {
      case "dbms_aqadm.create_queue_table":
        if (table != null)
          throw error(24001, tn);
        String type = String.valueOf(a.get("queue_payload_type")).toUpperCase();
        insert("all_queue_tables", null, t[0], t[1], type.equals("RAW") ? "RAW" : "OBJECT",
               type.equals("RAW") ? null : type, truth(a.get("multiple_consumers"), false) ? "MULTIPLE" : "SINGLE",
               "NO");
        create(tn.toLowerCase(), "msgid q_name corrid priority delay expiration sender_name sender_address "
          + "sender_protocol recipients exception_queue user_data transformation jms_type signature");
        break;
      case "dbms_aqadm.create_queue":
        if (queue != null)
          throw error(24006, qn);
        insert("all_queues", null, q[0], q[1], t[1], number(a.get("max_retries"), 5L),
               number(a.get("retry_delay"), 0L), number(a.get("retention_time"), 0L), "NO", "NO", a.get("comment"));
        break;
      case "dbms_aqadm.drop_queue_table":
        List<Map<String, Object>> queues = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> row : tables.get("all_queues"))
          if (matches(row, "owner", t[0], "queue_table", t[1]))
            queues.add(row);
        if (!queues.isEmpty() && !truth(a.get("force"), false))
          throw error(24005, tn);
        for (Map<String, Object> row : queues)
          dropQueue(row);
        tables.get("all_queue_tables").remove(table);
        tables.remove(tn.toLowerCase());
        break;
      case "dbms_aqadm.start_queue":
      case "dbms_aqadm.stop_queue":
        // false leaves that side as it is
        for (String side : new String[] { "enqueue", "dequeue" })
          if (truth(a.get(side), true))
            queue.put(side + "_enabled", proc.endsWith("start_queue") ? "YES" : "NO");
        break;
      case "dbms_aqadm.alter_queue":
        set(queue, "max_retries", number(a.get("max_retries"), null));
        set(queue, "retry_delay", number(a.get("retry_delay"), null));
        set(queue, "retention", number(a.get("retention_time"), null));
        set(queue, "user_comment", a.get("comment"));
        break;
      case "dbms_aqadm.drop_queue":
        dropQueue(queue);
        break;
      case "dbms_aqadm.grant_queue_privilege":
      case "dbms_aqadm.revoke_queue_privilege":
        String privilege = String.valueOf(a.get("privilege")).toUpperCase();
        String grantee = String.valueOf(a.get("grantee")).toUpperCase();
        boolean grant = proc.endsWith("grant_queue_privilege");
        tables.get("queue_privileges").removeIf(row -> matches(row, "owner", q[0], "name", q[1], "grantee", grantee)
          && (privilege.equals(row.get("privilege")) || !grant && privilege.equals("ALL")));
        if (grant)
          insert("queue_privileges", null, q[0], q[1], grantee, privilege,
                 truth(a.get("grant_option"), false) ? "YES" : "NO");
        break;
      case "dbms_aqadm.schedule_propagation":
        if (sched != null)
          throw error(24041, qn + " " + dest);
        insert("queue_schedules", null, q[0], q[1], dest,
               a.get("start_time") != null ? a.get("start_time") : new Timestamp(System.currentTimeMillis()),
               number(a.get("duration"), null), a.get("next_time"), number(a.get("latency"), 60L), "N");
        break;
      case "dbms_aqadm.alter_propagation_schedule":
        set(sched, "propagation_window", number(a.get("duration"), null));
        set(sched, "next_time", a.get("next_time"));
        set(sched, "latency", number(a.get("latency"), null));
        break;
      case "dbms_aqadm.enable_propagation_schedule":
      case "dbms_aqadm.disable_propagation_schedule":
        sched.put("schedule_disabled", proc.contains("disable") ? "Y" : "N");
        break;
      case "dbms_aqadm.unschedule_propagation":
        tables.get("queue_schedules").remove(sched);
        break;
      case "dbms_aqadm.add_connection_to_ldap":
      case "dbms_aqadm.del_connection_from_ldap":
        Map<String, Object> old = find("ldap_connections", "connection", a.get("connection"));
        if (old == null && proc.endsWith("del_connection_from_ldap"))
          throw error(24100, a.get("connection"));
        tables.get("ldap_connections").remove(old);
        if (proc.endsWith("add_connection_to_ldap"))
          insert("ldap_connections", null, a);
        break;
      // DBMS_AQ.ENQUEUE takes enqueue options and message properties records. This stub instead
      // reads queue-table columns such as priority, delay and recipients straight from named
      // arguments, and maps correlation and payload to corrid and user_data. The new msgid is 16
      // random bytes, returned only through an out parameter bound to a msgid argument.
      case "dbms_aq.enqueue":
        if (!"YES".equals(queue.get("enqueue_enabled")))
          throw error(25207, qn);
        UUID id = UUID.randomUUID();
        a.put("msgid", ByteBuffer.allocate(16).putLong(id.getMostSignificantBits())
                                              .putLong(id.getLeastSignificantBits()).array());
        a.put("q_name", q[1]);
        a.put("corrid", a.get("correlation"));
        a.put("user_data", a.get("payload"));
        insert((q[0] + "." + queue.get("queue_table")).toLowerCase(), c, a);
        break;
      default:
        throw error(6550, proc);
    }
  }

  private void dropQueue(Map<String, Object> queue)
  {
    Object owner = queue.get("owner");
    Object name = queue.get("name");
    tables.get("all_queues").remove(queue);
    tables.get("queue_privileges").removeIf(row -> matches(row, "owner", owner, "name", name));
    tables.get("queue_schedules").removeIf(row -> matches(row, "schema", owner, "qname", name));
    String table = (owner + "." + queue.get("queue_table")).toLowerCase();
    tables.get(table).removeIf(row -> name.equals(row.get("q_name")));
  }

  private void create(String table, String cols)
  {
    tables.put(table, new ArrayList<Map<String, Object>>());
    columns.put(table, cols.split(" "));
  }

  // The values are in column order, or one map that has the columns' names.
  private void insert(String table, Conn tx, Object... values)
  {
    Map<String, Object> row = new LinkedHashMap<String, Object>();
    String[] cols = columns.get(table);
    for (int i = 0; i < cols.length; i++)
      row.put(cols[i], values[0] instanceof Map ? ((Map<?, ?>) values[0]).get(cols[i]) : values[i]);
    if (tx != null)
      row.put(TX, tx);
    tables.get(table).add(row);
  }

  private Map<String, Object> find(String table, Object... pairs)
  {
    for (Map<String, Object> row : tables.get(table))
      if (matches(row, pairs))
        return row;
    return null;
  }

  // Null-safe equality of the row's columns with the values given as column, value pairs.
  private static boolean matches(Map<String, Object> row, Object... pairs)
  {
    for (int i = 0; i < pairs.length; i += 2)
    {
      Object v = row.get(pairs[i]);
      if (v == null ? pairs[i + 1] != null : pairs[i + 1] == null || !same(v, pairs[i + 1]))
        return false;
    }
    return true;
  }

  private String table(Conn c, String name) throws SQLException
  {
    String key = name.toLowerCase();
    key = tables.containsKey(key) || key.contains(".") ? key : c.user.toLowerCase() + "." + key;
    if (!tables.containsKey(key))
      throw error(900, "no table " + name);
    return key;
  }

  private String column(String table, String col) throws SQLException
  {
    if (!Arrays.asList(columns.get(table)).contains(col.toLowerCase()))
      throw error(900, "no column " + col);
    return col.toLowerCase();
  }

  // Whether the row is visible to c and meets "a = b" or "a <> b" conditions joined by "and" (columns or literals).
  private boolean where(Conn c, String table, String cond, Map<String, Object> row, int first,
                        Map<Integer, Object> binds) throws SQLException
  {
    List<String> w = cond == null ? new ArrayList<String>() : tokens(cond);
    int[] pos = { first };
    if (row.get(TX) != null && row.get(TX) != c)
      return false;
    for (int i = 0; i < w.size(); i += 4)
    {
      if (i + 2 >= w.size() || i + 3 < w.size() && !w.get(i + 3).equalsIgnoreCase("and")
          || !w.get(i + 1).matches("=|<>"))
        throw error(900, cond);
      Object[] v = new Object[2];
      for (int j = 0; j < 2; j++)
      {
        String tok = w.get(i + 2 * j);
        boolean col = tok.matches("[A-Za-z][\\w$#]*") && !tok.matches("(?i)true|false|null");
        v[j] = col ? row.get(column(table, tok)) : literal(tok, pos, binds);
      }
      if (v[0] == null || v[1] == null || same(v[0], v[1]) != w.get(i + 1).equals("="))
        return false;
    }
    return true;
  }

  private static Object literal(String tok, int[] pos, Map<Integer, Object> binds) throws SQLException
  {
    if (tok.equals("?"))
      return binds.get(++pos[0]);
    if (tok.matches("'.*'"))
      return tok.substring(1, tok.length() - 1).replace("''", "'");
    if (tok.matches("(?i)true|false"))
      return Boolean.valueOf(tok);
    if (tok.matches("-?\\d+"))
      return Long.valueOf(tok);
    if (tok.matches("-?[\\d.]+"))
      return new BigDecimal(tok);
    if (!tok.equalsIgnoreCase("null"))
      throw error(900, tok);
    return null;
  }

  private static List<String> tokens(String s)
  {
    List<String> t = new ArrayList<String>();
    Matcher m = TOKEN.matcher(s);
    while (m.find())
      t.add(m.group());
    return t;
  }

  private static boolean same(Object a, Object b)
  {
    if (a instanceof byte[] && b instanceof byte[])
      return Arrays.equals((byte[]) a, (byte[]) b);
    if (a instanceof Number && b instanceof Number)
      return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
    return a.toString().equals(b.toString());
  }

  // "OWNER.NAME" or "NAME" (in the owner given), upper case
  private static String[] name(String owner, Object v)
  {
    String s = v == null ? "" : v.toString().trim().toUpperCase();
    int dot = s.indexOf('.');
    return dot < 0 ? new String[] { owner, s } : new String[] { s.substring(0, dot), s.substring(dot + 1) };
  }

  private static Object number(Object v, Long def)
  {
    if (v == null)
      return def;
    return v instanceof Number ? (Long) ((Number) v).longValue() : Long.valueOf(v.toString().trim());
  }

  private static boolean truth(Object v, boolean def)
  {
    if (v == null)
      return def;
    return v instanceof Number ? ((Number) v).intValue() != 0 : v.toString().trim().matches("(?i)true|1|yes");
  }

  private static void set(Map<String, Object> row, String col, Object v)
  {
    if (v != null)
      row.put(col, v);
  }
}
