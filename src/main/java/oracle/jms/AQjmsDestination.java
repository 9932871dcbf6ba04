package oracle.jms;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TemporaryQueue;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.naming.Reference;
import javax.naming.Referenceable;

import oracle.AQ.AQException;
import oracle.AQ.AQOracleQueue;

/**
 * The AQjmsDestination class implements both JMS queues and topics.
 */
public class AQjmsDestination implements Queue, Topic, Referenceable,
      Serializable, TemporaryQueue, TemporaryTopic 
{
  private   int    type;      // Type: queue or topic
  private   String owner;
  private   String name;
  private   String table;  
  private   int    pload_type;
  private   String p_data_type;
  private   AQjmsDestinationProperty property;
  private   Hashtable  dest_properties;   
  private   Hashtable trans_list;         
  private   boolean secure;
  private   boolean is_temp; // temporary destination flag.

  // Constructor

  AQjmsDestination(String owner, String name, int type,
    int pload_type, String p_data_type, String table, boolean secure) throws JMSException 
  {
    this.owner        = owner;
    this.name         = name;
    this.type         = type;
    
    // for payload type 2, p_data_type needs to be null
    if(pload_type == 2)
      this.p_data_type = null;
    else
      this.p_data_type = p_data_type;

    this.pload_type   = pload_type;

    this.property      = new AQjmsDestinationProperty();
    this.table      = table;
    trans_list      = new Hashtable();
    this.secure     = secure;
    is_temp         = false; 
  }

  // Constructor

  AQjmsDestination(String owner, String name, int type,
    int pload_type, String p_data_type, AQjmsDestinationProperty pr, String table, boolean secure) throws JMSException
  {
    this.owner        = owner;
    this.name         = name;
    this.type         = type;
    
    // for payload type 2, p_data_type needs to be null
    if(pload_type == 2)
      this.p_data_type = null;
    else
      this.p_data_type = p_data_type;

    this.pload_type   = pload_type;

    property      = pr;
    this.table      = table;
    trans_list      = new Hashtable();
    this.secure     = secure;
    is_temp         = false; 
  }

  //  public methods

  public void alter(Session session, AQjmsDestinationProperty pr)
    throws JMSException
  {
    AQOracleQueue aq_queue = null;

    try
    {
      aq_queue = new AQOracleQueue((AQjmsSession)session, owner, name, table,
        property, pload_type, p_data_type, secure);
      aq_queue.alterQueue(pr);
      aq_queue.close();
    }
    catch (AQException ex)
    {
      aq_queue.close();
      throw new AQjmsException(ex);
    }
  }

  /**
   * Alter propagation schedule
   *
   * @param session The session in which this operation is done
   * @param schedName The name of the schedule
   * @param duration  The duration for which the propagation window will be open
   * @param nextTime  The new value of the start time for the schedule
   * @param latency   The new value of the maximum latency
   *
   * @exception JMSException Thrown if propagation cannot be altered
   *
   */
  public void alterPropagationSchedule(Session session, String schedName, 
    Double duration, String nextTime, Double latency) 
     throws JMSException
  {
    AQOracleQueue aq_queue = null;

    try
    {
      aq_queue = new AQOracleQueue((AQjmsSession)session, 
         owner, name, table, property, pload_type, p_data_type, secure);
      aq_queue.alterPropagationSchedule(schedName, duration, nextTime, latency);
      aq_queue.close();
    }
    catch (AQException ex)
    {
      aq_queue.close();
      throw new AQjmsException(ex);
    }
  }

  public AQjmsDestination cloneDestination() throws JMSException 
  {
    AQjmsDestination dest = null;
 
    dest = new AQjmsDestination(this.owner, this.name, this.type,
      this.pload_type, this.p_data_type, this.property, this.table, this.secure);
    dest.setTransTable((Hashtable)this.trans_list.clone());
    dest.is_temp = this.is_temp;
    return dest; 
  }

  /**
   * Deletes a temporary destination; other destinations are left untouched.
   * 
   * @exception JMSException if a JMS provider internal error occurs
   */
  public void delete() throws JMSException 
  { 
    // Only delete temporary destinations
    if (is_temp)
    {
      AQjmsConnection.findCloseTemp(this);   
    }
  }

  /**
   * Disable propagation schedule
   *
   * @param session The session in which this operation is done
   * @param schedName The name of the schedule
   *
   * @exception JMSException Thrown if propagation cannot be disabled
   */
  public void disablePropagationSchedule(
    Session session, String schedName) throws JMSException
  {
    AQOracleQueue aq_queue = null;

    try
    {
        aq_queue = new AQOracleQueue((AQjmsSession)session, 
           owner, name, table, property, pload_type, p_data_type, secure);
        aq_queue.disablePropagationSchedule(schedName);
        aq_queue.close();
    }
    catch (AQException ex)
    {
        aq_queue.close();
        throw new AQjmsException(ex);
    }
  }

  public void drop(Session session) throws JMSException
  {
    AQOracleQueue aq_queue = null;

    try
    {
      aq_queue = new AQOracleQueue((AQjmsSession)session, owner, name, table, 
        property, pload_type, p_data_type, secure);
      aq_queue.drop();
      aq_queue.close();
    }
    catch (AQException ex)
    {
      aq_queue.close();
      throw new AQjmsException(ex);
    }
  }

  /**
   * Enable propagation schedule
   *
   * @param session The session in which this operation is done
   * @param schedName The name of the schedule
   *
   * @exception JMSException Thrown if propagation cannot be enabled
   */
  public void enablePropagationSchedule(
    Session session, String schedName) throws JMSException
  {
    AQOracleQueue aq_queue = null;

    try
    {
       aq_queue = new AQOracleQueue((AQjmsSession)session, 
          owner, name, table, property, pload_type, p_data_type, secure);
       aq_queue.enablePropagationSchedule(schedName);
       aq_queue.close();
    }
    catch (AQException ex)
    {
       aq_queue.close();
       throw new AQjmsException(ex);
    }
  }

  String getAdtType()
  {
    return p_data_type;
  }

  /**
   * Gets the name of this destination, qualified by its owner if there is one.
   */
  public String getCompleteName()
  {
    String complete_name = null; 

    if (owner == null || owner.equals(""))
    {
        complete_name = name;
    }
    else
    {
        complete_name = owner + '.' + name;
    }

    return complete_name;
  }

  /**
   * Gets the name of this destination's table, qualified by its owner if there is one.
   */
  public String getCompleteTableName()
  {
    String complete_tab_name = null; 

    if (owner == null || owner.equals(""))
    {
        complete_tab_name = table;
    }
    else
    {
        complete_tab_name = owner + '.' + table;
    }

    return complete_tab_name;
  }

  /**
   * Gets the payload type of this destination.
   */
  int getPloadType()
  {
    return pload_type;
  }

  /**
   * Gets AQjmsDestinationProperty used for this destination.
   */
  AQjmsDestinationProperty getProperty()
  {
    return property;
  }

  /**
   * Gets the name of the queue represented by this destination.
   */
  public String getQueueName() throws JMSException { 
      if(type == 10)
          return name;
      else{
          AQjmsOracleDebug.println("Type: "+type);
          return null;
      }
  }

  /**
   * Gets the owner of the queue represented by this destination.
   */
  public String getQueueOwner() throws JMSException{
      return owner;
  }

  /**
   * Gets the queue table name attached to this destination.
   */

  String getQueueTableName()
  {
    return table;
  }

  /**
   * Gets a Reference corresponding to this destination.
   */
  public Reference getReference()
  {
    return new Reference("oracle.jms.AQjmsDestination", 
      "oracle.jms.AQjmsDestinationFactory", null);
  }

  /**
   * Gets the name of the topic
   */
  public String getTopicName() throws JMSException { 
      if(type == 20)
          return name;
      else{
          AQjmsOracleDebug.println("Type: "+type);
          return null;
      }
  }

  /**
   * Gets the owner of the topic.
   */

  public String getTopicOwner() throws JMSException {
    return owner ;
  }

  /**
   * Gets the translation mapping table attached to this destination.
   */

  Hashtable getTransTable()
  {
    return trans_list;
  }

  /**
   * Used to grant queue privileges to specific users.
   */

  public void grantQueuePrivilege(Session session, String privilege,
    String grantee, boolean grant_option) throws JMSException
  {
    AQOracleQueue aq_queue = null ;

    try
    {
      aq_queue = new AQOracleQueue((AQjmsSession)session, owner, name, table,
        property, pload_type, p_data_type, secure);
      aq_queue.grantQueuePrivilege(privilege, grantee, grant_option);
      aq_queue.close();
    }
    catch (AQException ex)
    {
      aq_queue.close();
      throw new AQjmsException(ex);
    }
  }

  /**
   * Used to grant topic privileges to specific users.
   */
  public void grantTopicPrivilege(Session session, String privilege,
    String grantee, boolean grant_option) throws JMSException {
      grantQueuePrivilege(session, privilege, grantee, grant_option);
  }

  /**
   * Checks if the destination holds a queue.
   */
  boolean isQueue()
  {
    return (type == 10);
  }

  /**
   * Checks if the destination was created with secure queue option.
   */

  public boolean isSecure()
  {
    return secure;
  }

  /**
   * Checks to see if the destination is a temporary destination .
   */

  boolean isTemp()
  {
    return is_temp; 
  }

  /**
   * Checks to see if the destination holds a topic .
   */

  boolean isTopic()
  {
    return (type == 20); 
  }

  /**
   * Sets the flags of the destination to reflect temp.
   */

  void makeTemp()
  {
    is_temp = true; 
  }

  /**
   * Used to revoke queue privileges to specific users.
   */
  public void revokeQueuePrivilege(Session session, String privilege,
    String grantee) throws JMSException
  {
    AQOracleQueue aq_queue = null;

    try
    {
      aq_queue = new AQOracleQueue((AQjmsSession)session, owner, name, table,
        property, pload_type, p_data_type, secure);
      aq_queue.revokeQueuePrivilege(privilege, grantee);
      aq_queue.close();
    }
    catch (AQException ex)
    {
      aq_queue.close();
      throw new AQjmsException(ex);
    }
  }

  /**
   * Used to revoke topic privileges from specific users.
   */
  public void revokeTopicPrivilege(Session session, String privilege, 
     String grantee) throws JMSException
  {
    revokeQueuePrivilege(session, privilege, grantee);
  }

  /**
   * Schedule propagation for this destination.
   *
   * @param session The session in which this operation is done
   * @param schedName The name of the schedule
   * @param startTime When to start propagating for this schedule
   * @param duration  The duration for which the propagation window will be open
   * @param nextTime  The date function calculating the next start time
   * @param latency   The maximum latency
   *
   * @exception JMSException Thrown if propagation cannot be scheduled
   *
   */
  public void schedulePropagation(Session session, String schedName, 
    Date startTime, Double duration, String nextTime, Double latency) 
     throws JMSException
  {
    AQOracleQueue aq_queue = null;

    try
    {
      aq_queue = new AQOracleQueue((AQjmsSession)session, 
         owner, name, table, property, pload_type, p_data_type, secure);
      aq_queue.schedulePropagation(schedName, startTime, duration, nextTime, latency);
      aq_queue.close();
    }
    catch (AQException ex)
    {
      aq_queue.close();
      throw new AQjmsException(ex);
    }
  }

  /**
   * Sets the translation mapping table attached to this destination.
   * This method performs no security check.
   */

  void setTransTable(Hashtable trans)
  {
    trans_list = trans;
  }

  /**
   * Starts this destination.
   *
   * @param session The session which belongs to the same connection as this destination
   * @exception JMSException Thrown if the destination cannot be started
   */
  public void start(Session session, boolean enqueue, boolean dequeue) 
    throws JMSException {
    AQOracleQueue aq_queue = null;

    try{
       aq_queue = new AQOracleQueue((AQjmsSession)session,owner,name,table,
          property, pload_type, p_data_type,secure);
       aq_queue.start(enqueue, dequeue);
       aq_queue.close();
    }
    catch(AQException ex)
    {
       aq_queue.close();
       throw new AQjmsException(ex);
    }
  }

  /**
   * Stops this destination.
   *
   * @param session The session which belongs to the same connection as this destination
   * @exception JMSException Thrown if the destination cannot be stopped
   */
  public void stop(Session session, boolean enqueue, boolean dequeue, boolean wait) 
    throws JMSException {
    AQOracleQueue aq_queue = null;

    try{
       aq_queue = new AQOracleQueue((AQjmsSession)session,owner,name,table,
          property, pload_type, p_data_type,secure);
       aq_queue.stop(enqueue, dequeue, wait);
       aq_queue.close();
    }
    catch(AQException ex)
    {
       aq_queue.close();
       throw new AQjmsException(ex);
    }
  }

  public String toString()
  {
    String destn_name = null;

    if (owner == null || owner.equals(""))
    {
        destn_name = name;
    }
    else
    {
        destn_name = owner + '.' + name;
    }

    return destn_name;
  }

  /**
   * Unschedule propagation for this destination.
   *
   * @param session The session in which this operation is done
   * @param schedName The name of the schedule
   *
   * @exception JMSException Thrown if propagation schedule cannot be dropped
   *
   */
  public void unschedulePropagation(Session session, String schedName) 
     throws JMSException
  {
    AQOracleQueue aq_queue = null;

    try
    {
        aq_queue = new AQOracleQueue((AQjmsSession)session, 
           owner, name, table, property, pload_type, p_data_type, secure);
        aq_queue.unschedulePropagation(schedName);
        aq_queue.close();
    }
    catch (AQException ex)
    {
        aq_queue.close();
        throw new AQjmsException(ex);
    }
  }
}
