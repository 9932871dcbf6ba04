/*
 * Builds the SYS.AQ$_JMS_HEADER database object for a JMS body. toDatum turns the reply-to agent,
 * the JMS type, the user ID and the property maps into a STRUCT; each map becomes a
 * SYS.AQ$_JMS_USERPROPERTY element of a SYS.AQ$_JMS_USERPROPARRAY. AQjmsMessage owns one instance,
 * and AQjmsMessageContainer calls toDatum when it builds its own STRUCT.
 */
package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

/**
 * The SYS.AQ$_JMS_HEADER of a JMS body: reply-to agent, JMS type, user ID and properties.
 */
public class AQjmsMessageHeaderExt implements ORAData
{
  private AQjmsAgent replyto;
  String type;
  private String userid;
  /**
   * Holds one attribute map per property, or null when there is no property array at all.
   */
  private Map[] properties;

  AQjmsAgent getReplyto()
  {
    return replyto;
  }

  void setReplyto(AQjmsAgent replyto)
  {
    this.replyto = replyto;
  }

  void setUserid(String userid)
  {
    this.userid = userid;
  }

  /** Takes the list made by AQjmsMessage.convertHashtableToPropertyList. */
  void setProperties(Map[] properties)
  {
    this.properties = properties;
  }

  public Datum toDatum(Connection conn) throws SQLException
  {
    Map attrs = new LinkedHashMap();
    ARRAY props = null;

    // With no list, the properties attribute stays null, while an empty list gives an empty array.
    // Each map's keys name the attributes of one SYS.AQ$_JMS_USERPROPERTY.
    if (properties != null)
    {
      StructDescriptor prop_desc = StructDescriptor.createDescriptor("SYS.AQ$_JMS_USERPROPERTY", conn);
      Object[] elems = new Object[properties.length];

      for (int i = 0; i < elems.length; i++)
        elems[i] = new STRUCT(prop_desc, conn, properties[i]);
      props = new ARRAY(ArrayDescriptor.createDescriptor("SYS.AQ$_JMS_USERPROPARRAY", conn), conn, elems);
    }
    // The reply-to agent is converted by its own toDatum. The type descriptors are looked up again
    // on every call.
    attrs.put("replyto", replyto == null ? null : replyto.toDatum(conn));
    attrs.put("type", type);
    attrs.put("userid", userid);
    attrs.put("properties", props);
    return new STRUCT(StructDescriptor.createDescriptor("SYS.AQ$_JMS_HEADER", conn), conn, attrs);
  }
}
