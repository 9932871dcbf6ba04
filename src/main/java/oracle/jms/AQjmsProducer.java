/*
 * Puts JMS messages into Oracle Advanced Queuing queues and topics. A producer is bound at
 * construction to a session, an optional default destination and a kind code: 10 for a queue
 * sender and 20 for a topic publisher. The public send and publish overloads fill in whatever
 * delivery mode, priority or time to live they are not given from the producer's defaults, resolve
 * a destination and pass everything to enqueue. enqueue converts foreign messages, checks the
 * payload kind against the destination's ADT type, then either calls the native OCI routine or
 * binds a session-supplied statement. After that it writes the body LOB, stamps the headers and
 * commits when the session has no open transaction. Closing clears the session reference, and
 * every guarded call checks that reference first.
 */
package oracle.jms;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageEOFException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.jms.Topic;

import oracle.AQ.AQOracleAgent;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.CustomDatum;
import oracle.sql.ORAData;

/**
 * Serves as both a queue sender and a topic publisher; the type field decides which of the two
 * sets of no-destination overloads may be used.
 */
public class AQjmsProducer implements AQjmsQueueSender, AQjmsTopicPublisher {

  /**
   * Owning session; a null value is the closed state tested by isProducerClosed, so it must stay
   * non-null until close.
   */
  AQjmsSession jms_sess;
  /**
   * Default destination, used when send or publish is given a null queue or topic; those paths
   * check it for null and for a queue or topic name.
   */
  AQjmsDestination prod_dest;
  /**
   * Kind code: 10 allows getQueue and the queue-only send overloads, 20 allows getTopic, the
   * topic-only publish overloads and the connection ID property in enqueue.
   */
  int type;
  /**
   * Stored as the negation of the value given to setDisableMessageID, so true means message IDs
   * are not disabled.
   */
  boolean msgid_enabled;
  /**
   * Stored as the negation of the value given to setDisableMessageTimestamp.
   */
  boolean timestamp_enabled;
  /**
   * Default priority for overloads without an explicit priority; it is not range-checked when set.
   */
  int m_priority;
  /**
   * Default time to live in milliseconds; -1 and 0 both mean no expiration once enqueue converts
   * it.
   */
  long m_timetolive;
  int del_mode;
  /**
   * Transformation name passed to the native enqueue and bound as the last statement parameter on
   * 8.2-compatible sessions; null means none.
   */
  private String transfxm;
  /**
   * Connection ID read once at construction and attached as a property by enqueue on topic
   * producers.
   */
  private String connection_id;

  /**
   * Reads the connection ID through sess.jms_conn, so sess must not be null; defaults are
   * persistent delivery, no expiration, and IDs and timestamps enabled.
   */
  AQjmsProducer(AQjmsSession sess, 
                AQjmsDestination dest, 
                int type) throws JMSException
  {
    this.jms_sess = sess;
    this.prod_dest = dest;
    this.type = type;
    del_mode = DeliveryMode.PERSISTENT;
    if (AQjmsConstants.isJ2eeCompliant())
      m_priority = Message.DEFAULT_PRIORITY;
	else
      m_priority = 1;
    // -1 makes enqueue bind -1 seconds and set a JMSExpiration of 0.
    m_timetolive = -1;
    timestamp_enabled = true;
    msgid_enabled = true;
    transfxm = null;
    connection_id = jms_sess.jms_conn.getConnectionID();
  }


  /*
   * Check the consistency of the message and the AQ type
   */
  boolean checkMessageType(AQjmsDestination dest, Message message) 
    throws JMSException
  {
    AQjmsOracleDebug.trace(5, 
                           "AQjmsProducer.checkMessageType",
                           "adt_type: " + dest.getAdtType());
    AQjmsOracleDebug.trace(5, 
                           "AQjmsProducer.checkMessageType",
                           "message_class: " + message.getClass().getName());

    // The generic SYS.AQ$_JMS_MESSAGE type accepts every JMS body kind, so it is tested once here
    // and reused in each branch.
    boolean adtjms = dest.getAdtType().equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE");

    // Each JMS body kind is accepted by its own SYS.AQ$_JMS_* type, by SYS.ANYDATA or by the
    // generic type; for example, a text message sent to a SYS.AQ$_JMS_BYTES_MESSAGE destination
    // fails with error 108.
    if (message instanceof AQjmsTextMessage)
    {
      if (!(dest.getAdtType().equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE")) &&
          !(dest.getAdtType().equalsIgnoreCase("SYS.ANYDATA")) &&
          !adtjms)
	    AQjmsError.throwEx(108, "TextMessage", dest.getAdtType());
    }
    else if (message instanceof AQjmsBytesMessage)
    {
      if (!(dest.getAdtType().equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE")) &&
          !(dest.getAdtType().equalsIgnoreCase("SYS.ANYDATA")) &&
          !adtjms)
	    AQjmsError.throwEx(108, "BytesMessage", dest.getAdtType());
    }
    else if (message instanceof AQjmsStreamMessage)
    {
      if (!(dest.getAdtType().equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE")) &&
          !(dest.getAdtType().equalsIgnoreCase("SYS.ANYDATA")) &&
          !adtjms)
	    AQjmsError.throwEx(108, "StreamMessage", dest.getAdtType());
    }
    else if (message instanceof AQjmsMapMessage)
    {
      if (!(dest.getAdtType().equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE")) &&
          !(dest.getAdtType().equalsIgnoreCase("SYS.ANYDATA")) &&
          !adtjms)
	    AQjmsError.throwEx(108, "MapMessage", dest.getAdtType());
    }
    else if (message instanceof AQjmsObjectMessage)
    {
      if (!(dest.getAdtType().equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE")) &&
          !(dest.getAdtType().equalsIgnoreCase("SYS.ANYDATA")) &&
          !adtjms)
	    AQjmsError.throwEx(108, "ObjectMessage", dest.getAdtType());
    }
    else if (message instanceof AQjmsAdtMessage)
    {
      // ADT messages follow the opposite rule: they are refused only by the six JMS types, so any
      // other object type, SYS.ANYDATA included, passes.
      if (dest.getAdtType().equalsIgnoreCase("SYS.AQ$_JMS_MESSAGE") ||
	      dest.getAdtType().equalsIgnoreCase("SYS.AQ$_JMS_TEXT_MESSAGE") ||
	      dest.getAdtType().equalsIgnoreCase("SYS.AQ$_JMS_BYTES_MESSAGE") ||
	      dest.getAdtType().equalsIgnoreCase("SYS.AQ$_JMS_MAP_MESSAGE") ||
	      dest.getAdtType().equalsIgnoreCase("SYS.AQ$_JMS_OBJECT_MESSAGE") ||
	      dest.getAdtType().equalsIgnoreCase("SYS.AQ$_JMS_STREAM_MESSAGE"))
	    AQjmsError.throwEx(108, "AdtMessage", dest.getAdtType());
    }
    else
	  AQjmsError.throwEx(108, message.getClass().getName(), dest.getAdtType());

    return false;
  }


  /**
   * Guard called first by most public methods; it throws an illegal-state error 138 once close has
   * cleared the session.
   */
  void checkProducerClosed() throws JMSException
  {
    if (isProducerClosed())
	  AQjmsError.throwIllegalStateEx(138,null);
  }

  /**
   * Calling close twice is harmless: the second call finds the session already null and only
   * writes trace output.
   */
  public void close() throws JMSException
  {
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.close",
                           "entry");

    if (!isProducerClosed())
	{
      jms_sess.removeProducer(this);
      // Clearing the reference is what marks the producer closed; it must follow removeProducer,
      // which needs the session.
      jms_sess = null;
	}
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.close",
                           "exit");
  }

/*
 * Copies a foreign JMS message into an AQjms message of the same kind
 */
private static Message convert(AQjmsSession session, Message m)
  throws JMSException
{
  Message nMsg = null;

  // A null message yields null, and enqueue has already rejected null before calling here.
  if (m == null)
    return null;

  // Messages from this provider pass through unchanged, so enqueue can compare the result with the
  // original to tell whether headers must be copied back.
  if (m instanceof AQjmsMessage)
    return m;

  // The interface tests run from most to least specific body kind; anything that matches none
  // becomes a plain message with headers and properties only.
  if (m instanceof BytesMessage)
    nMsg = session.createBytesMessage();
  else if (m instanceof MapMessage)
    nMsg = session.createMapMessage();
  else if (m instanceof ObjectMessage)
    nMsg = session.createObjectMessage();
  else if (m instanceof StreamMessage)
    nMsg = session.createStreamMessage();
  else if (m instanceof TextMessage)
    nMsg = session.createTextMessage();
  else
    nMsg = session.createMessage();

  AQjmsProducer.convertHeaders(nMsg, m);

  // Properties starting with JMS_Oracle are left out; enqueue sets its own JMS_Oracle properties
  // on the copy afterwards.
  Enumeration  props = m.getPropertyNames();
  while (props != null && props.hasMoreElements())
  {
    String name = (String)props.nextElement();
    if (!name.startsWith("JMS_Oracle"))
      nMsg.setObjectProperty(name, m.getObjectProperty(name));
  }
  if (m instanceof BytesMessage)
  {
    ((BytesMessage)m).reset();
    // The source is reset first so the whole body is read; for example, a 2500-byte body is copied
    // in chunks of 1024, 1024 and 452 before readBytes returns -1.
    int    byteCount = 0;
    byte[] byteBuff = new byte[1024];
    while ((byteCount = ((BytesMessage)m).readBytes(byteBuff)) != -1)
      ((BytesMessage)nMsg).writeBytes(byteBuff, 0, byteCount);
  }
  else if (m instanceof MapMessage)
  {
    Enumeration names = ((MapMessage)m).getMapNames();
    while (names != null && names.hasMoreElements())
    {
      String name = (String)names.nextElement();
      ((MapMessage)nMsg).setObject(name, ((MapMessage)m).getObject(name));
    }
  }
  else if (m instanceof ObjectMessage)
  {
    // A null object or null text leaves the new message's body unset rather than writing null into
    // it.
    Serializable obj = ((ObjectMessage)m).getObject();
    if (obj != null)
      ((ObjectMessage)nMsg).setObject(obj);
  }
  else if (m instanceof StreamMessage)
  {
    ((StreamMessage)m).reset();
    // Copying stops either when readObject returns null or when the stream ends with
    // MessageEOFException, which is swallowed as the normal end.
    Object obj = null;
    try
    {
      while ((obj = ((StreamMessage)m).readObject()) != null)
      {
        ((StreamMessage)nMsg).writeObject(obj);
      }
    }
    catch (MessageEOFException e) {}
  }
  else if (m instanceof TextMessage)
  {
    String text = ((TextMessage)m).getText();
    if (text != null)
      ((TextMessage)nMsg).setText(text);
  }
  return nMsg;
}

/**
 * Copies headers from m to nMsg. Correlation ID, reply-to and type are copied only when non-null;
 * the other headers, including the message ID, are always copied. enqueue uses this both ways:
 * into the converted message and, after the enqueue, back onto the caller's message.
 */
private static void convertHeaders(Message nMsg, Message m)
  throws JMSException
{
  if (m.getJMSCorrelationID()!= null)
    nMsg.setJMSCorrelationID(m.getJMSCorrelationID());
  if (m.getJMSReplyTo()!= null)
    nMsg.setJMSReplyTo(m.getJMSReplyTo());
  if (m.getJMSType()!= null)
    nMsg.setJMSType(m.getJMSType());
  nMsg.setJMSDeliveryMode(m.getJMSDeliveryMode());
  nMsg.setJMSDestination(m.getJMSDestination());
  nMsg.setJMSExpiration(m.getJMSExpiration());
  nMsg.setJMSMessageID(m.getJMSMessageID());
  nMsg.setJMSPriority(m.getJMSPriority());	
  nMsg.setJMSRedelivered(m.getJMSRedelivered());
  nMsg.setJMSTimestamp(m.getJMSTimestamp());
}


  /**
   * Create an array of type SYS.AQ$_RECIPIENTS
   * @param recp Array of AQjmsAgents
   * @return Array of type SYS.AQ$_RECIPIENTS
   */
  private ARRAY createRecpArrayfromAgentList(AQjmsAgent[] recp)
    throws JMSException
  {
    Object[] obj_array = null;
    oracle.sql.ARRAY   array = null;
    Connection con = null;
    ArrayDescriptor adesc = null;
    int         num_recp = 0;
    int i;

    AQjmsOracleDebug.trace(5, "AQjmsProducer.createRecpArrayfromAgentList", "entry");

    // Check if the recipient list is set
    if (recp == null || recp.length == 0)
      AQjmsError.throwEx(145);

    // A null or empty list has already thrown error 145, so num_recp is at least 1 here.
    num_recp = recp.length;
    obj_array = new Object[num_recp];

    // Reformat the recipient array as an array of Oracle oracle.AQ.AQOracleAgent
    try {
      for (i = 0; i < num_recp; i++){
        AQjmsAgent recp_elem = recp[i];
	    // A null entry anywhere in the list aborts with error 201 before any database work is
	    // done.
	    if ( null == recp_elem ) { 
          AQjmsError.throwEx(201);
		}        	 
        // Each agent's name, address and protocol are copied into an AQOracleAgent; a SQLException
        // from that constructor is rethrown as AQjmsException.
        AQOracleAgent temp = new AQOracleAgent(recp_elem.getName(),
                                               recp_elem.getAddress(),
                                               recp_elem.getProtocol());
        AQjmsOracleDebug.trace(5, "AQjmsProducer",
          "recp[" + i + "]: " + recp_elem.getName() + "::" + 
          recp_elem.getAddress() + "::" + recp_elem.getProtocol());
        obj_array[i] = temp;
       }
     }
     catch(SQLException ev) {
       throw new AQjmsException(ev);
     }


    // Create an array backed by the array of Oracle oracle.AQ.AQOracleAgent
    try {
      // Any failure to obtain the session's database connection is reported as error 112.
      con = jms_sess.getDBConnection();
    }
    catch (Exception ex) {
      AQjmsError.throwEx(112);
    }

    try
    {
      // The descriptor for the SYS.AQ$_RECIPIENTS collection type is looked up on that connection,
      // and the array is then built over the agent objects in list order.
      adesc = ArrayDescriptor.createDescriptor("SYS.AQ$_RECIPIENTS", con);
      array = new oracle.sql.ARRAY(adesc, con, obj_array);
    } catch (SQLException ex) {
      AQjmsOracleDebug.traceEx(3, "AQjmsProducer.createRecpArrayfromAgentList", ex);
      throw new AQjmsException(ex);
    }

    AQjmsOracleDebug.trace(5, "AQjmsProducer.createRecpArrayfromAgentList", "exit");
    return array;
  }


  /**
   * All AQ enqueues go through this method
   */
  synchronized void enqueue(AQjmsDestination dest,
                            int dest_type,
                            Message message,
                            int delivery_mode,
                            int priority,
                            long timetolive,
                            Integer msg_state,
                            byte[] transaction_group,
                            boolean commit_after,
			    AQjmsAgent[] recp) 
    throws JMSException
  {
    // Most parameters: dest_type is 10 or 20, msg_state is null or 2 or 3, transaction_group is
    // bound only with a non-null msg_state, and recp is used only when non-empty. commit_after is
    // received, but the commit at the end depends on the session's transaction state.
    Connection db_conn = null;
    AQjmsConnection conn = null;
    OracleCallableStatement enqstmt = null;
    String qname;
    long   ttl_secs;
    byte[] msgid = null;
    oracle.sql.ARRAY  recp_array = null;
    Object          co_payload = null;
    Hashtable       map = null;

    // One timestamp taken at entry is used for both JMSTimestamp and the expiration arithmetic, so
    // the two stay consistent.
    Date dt = new Date();

    AQjmsOracleDebug.trace(4, "AQjmsProducer.enqueue", "entry");

    if (message == null)
      AQjmsError.throwEx(133); 

    // The caller's object is kept so that, if convert made a copy, the resulting headers can be
    // copied back onto it at the end.
    Message origmessage = message;
    message = convert(jms_sess,message);
    // The priority goes through AQjmsMessage.toJMSPriority only for JMS-body messages in
    // J2EE-compliant mode; the result is what is bound and later stamped into JMSPriority.
    if (((AQjmsMessage)message).isJMSBody() && AQjmsConstants.isJ2eeCompliant())
      priority = AQjmsMessage.toJMSPriority(priority);

    // These JMS_Oracle properties are set on the converted message before the property list is
    // serialised into the header further down, so they travel with it.
    if (((AQjmsMessage)message).isHeaderOnly())
    {
      ((AQjmsMessage)message).setStringProperty2("JMS_OracleHeaderOnly","yes");
    }

    if (!(message instanceof AQjmsAdtMessage))
    {
      ((AQjmsMessage)message).setStringProperty2("JMS_OracleDeliveryMode", String.valueOf(delivery_mode));
    }
    // This tests the producer's own type field, not dest_type, so a queue producer publishing to a
    // topic through send(Destination) does not add the connection ID.
    if (type == 20 && !(message instanceof AQjmsAdtMessage))
    {
        ((AQjmsMessage)message).setStringProperty2("JMS_OracleConnectionID", connection_id);
    }

    // This null check comes after the property writes above, so a null destination fails with
    // error 127 only once the message has been modified.
    if (dest == null)
      AQjmsError.throwEx(127);
    conn = jms_sess.getJmsConnection();

    // SYS.ANYDATA destinations are kept off the OCI path and also change how the body LOB is
    // written later.
    boolean sys_anydata = (dest.getAdtType().equalsIgnoreCase("SYS.ANYDATA"));

    // The native OCI path is used only when the session has an OCI AQ context, the message is not
    // an ADT message and the destination is not SYS.ANYDATA; every other case binds a JDBC
    // statement.
    boolean target_oci = (jms_sess.hasOciAQContext() &&
      !(message instanceof AQjmsAdtMessage) &&
      !sys_anydata);

    // The check runs on the converted message, so a foreign TextMessage is checked as an
    // AQjmsTextMessage; a mismatch throws error 108.
    checkMessageType(dest, message);

    qname =  dest.getCompleteName();

    AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", 
      "q_name: " + qname);

    // time to live in seconds; -1 means no expiration
    if ((timetolive == 0) || (timetolive == -1))
      ttl_secs = -1;
    else
      ttl_secs = timetolive/1000;

    // The type map is read here because the JDBC path below registers the agent class in it.
    try {
      db_conn = jms_sess.getDBConnection();
      map = (Hashtable) ((OracleConnection)db_conn).getTypeMap();
    }
    catch (Exception ex) {
      AQjmsError.throwEx(112);
    }

    try {

      // ADT messages carry no JMS header object; for the others, a missing reply-to is replaced by
      // an agent with a single-space name, and the client ID and serialised properties are written
      // into the header.
      if (!(message instanceof AQjmsAdtMessage))
	{
	  AQjmsMessageHeaderExt hdr = ((AQjmsMessage)message).getMessageHeaderExt();

	  if (hdr.getReplyto() == null)
	    hdr.setReplyto(new AQjmsAgent(" ", null, 0));
	  hdr.setUserid(conn.getClientID());
	  hdr.setProperties(AQjmsMessage.convertHashtableToPropertyList(((AQjmsMessage)message).getPropertiesHashtable()));
	}


      // 8.2 compatibility adds trailing statement parameters: a JMS-type flag, the signature and
      // the transformation.
      boolean os_ver_compat = jms_sess.is82compatible();

      int     delay = ((AQjmsMessage)message).getDelay();
      String exceptionq = ((AQjmsMessage)message).getExceptionQueue();

      AQjmsSignature signature = ((AQjmsMessage)message).getSignature();

      // This is true only for the generic SYS.AQ$_JMS_MESSAGE type; it is passed to the native
      // call, sets the flag parameter and is given to the LOB writers.
      boolean mesg_ADT = ("SYS.AQ$_JMS_MESSAGE".equalsIgnoreCase(dest.getAdtType()));

      if (target_oci)
	{
	  long[] oci_handles = jms_sess.getOCIHandles();
	  // The index tells the native code the body kind: text 0, bytes 1, stream 2, map 3, object 4;
	  // any other kind raises error 122.
	  int idx = 0;
	  if (message instanceof AQjmsTextMessage)  
	    idx = 0;
	  else if (message instanceof AQjmsBytesMessage)
	    idx = 1;
	  else if (message instanceof AQjmsStreamMessage)
	    idx = 2;
	  else if (message instanceof AQjmsMapMessage)
	    idx = 3;
	  else if (message instanceof AQjmsObjectMessage)
	    idx = 4;
	  else
	    AQjmsError.throwEx(122, "wrong msg type for OCI calls");

	  AQjmsOracleDebug.println("Context: " + jms_sess.oci_aq_cntxt);

          // The OCI path always passes state 2 rather than the msg_state argument; the native
          // parameter is an int, so the Integer is unboxed at the call.
          Integer msgstate = new Integer(2);

          // Locking the session as well as this producer keeps native calls on the session's
          // shared OCI context from overlapping when several producers use one session.
          synchronized (jms_sess)
	  {
	    ocienq(qname, message, idx, mesg_ADT, priority, msgstate, ttl_secs, 
                   recp, oci_handles, jms_sess.oci_aq_cntxt, transfxm);
	  }

	  AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", 
            "message id: " + message.getJMSMessageID());
	}
      else
      {
        // Registers AQOracleAgent for SYS.AQ$_AGENT in the map returned by getTypeMap; if the
        // class cannot be loaded, the ClassNotFoundException branch reports error 146.
        map.put("SYS.AQ$_AGENT", Class.forName("oracle.AQ.AQOracleAgent"));
        AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue", 
          "message type: " + message.getClass().getName());
        // For each JMS body kind the container is filled first, then the session's statement for
        // that kind is fetched, and the container is bound as parameter 15; binding before
        // populating would bind stale content.
        if (message instanceof AQjmsTextMessage)
    	{
	  ((AQjmsTextMessage)message).populateTextMessageContainer((OracleConnection)db_conn);
	  enqstmt = jms_sess.getTextStmt();
	  enqstmt.setORAData(15, 
              ((AQjmsTextMessage)message).getMessageCont());
	}
	else if (message instanceof AQjmsBytesMessage)
      {
	  ((AQjmsBytesMessage)message).populateBytesMessageContainer();
	  enqstmt = jms_sess.getBytesStmt();
	  enqstmt.setORAData(15, 
                    ((AQjmsBytesMessage)message).getBytesMessageCont());
	}
	else if (message instanceof AQjmsStreamMessage)
	{
	  ((AQjmsStreamMessage)message).populateStreamMessageContainer();
	  enqstmt = jms_sess.getStreamStmt();
	  enqstmt.setORAData(15, 
                    ((AQjmsStreamMessage)message).getStreamMessageCont());
	}
	else if (message instanceof AQjmsMapMessage)
	{
	  ((AQjmsMapMessage)message).populateMapMessageContainer();
	  enqstmt = jms_sess.getMapStmt();
	  enqstmt.setORAData(15, 
                  ((AQjmsMapMessage)message).getMessageCont());
	}
	else if (message instanceof AQjmsObjectMessage)
	{
	  ((AQjmsObjectMessage)message).populateObjectMessageContainer();
	  enqstmt = jms_sess.getObjectStmt();
	  enqstmt.setORAData(15, 
                                    ((AQjmsObjectMessage)message).getMessageCont());
	}
	else if (message instanceof AQjmsAdtMessage)
      {
	  co_payload = ((AQjmsAdtMessage)message).getAdtPayload();

	  // An ADT message without a payload fails with error 104 before any statement is chosen.
	  if (co_payload == null)
	    AQjmsError.throwEx(104);
	  AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                          "co_payload: " + co_payload.getClass().getName());


          /* use another enqueue statement with out parameter msgid
           * if user does not set recipient list
           */
          if (recp != null && recp.length > 0)
	  {
            AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                                  "recipient list specified");
		    // With recipients, the ADT statement takes the recipient array at parameter 17;
		    // without them, a separate statement is used that has no recipient parameter.
		    enqstmt = jms_sess.getAdtStmt();
            recp_array = createRecpArrayfromAgentList(recp);
            enqstmt.setObject(17, recp_array, OracleTypes.ARRAY);
	  }
          else
	  {
		    AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                                  "recipient list not specified");
		    enqstmt = jms_sess.getAdtNoRecplStmt();
	  }

	  // CustomDatum is tested before ORAData, so a payload implementing both is bound as
	  // CustomDatum; a payload that is neither fails with error 129.
	  if (co_payload instanceof CustomDatum)
	    enqstmt.setCustomDatum(15, (CustomDatum)co_payload);
	  else if (co_payload instanceof ORAData)
            enqstmt.setORAData(15, (ORAData)co_payload);
	  else
	  {
	    AQjmsError.throwEx(129);
	  }
      }
	else
	  AQjmsError.throwEx(129);

	// common
        enqstmt.setString(1, qname);

	// Parameters 2 to 4 carry the sender agent's name, address and protocol; with no sender, both
	// strings are null and the protocol is 0.
	AQjmsAgent senderID = ((AQjmsMessage)message).getSenderID();
        if (senderID != null)
	{
	  enqstmt.setString(2, senderID.getName());
	  enqstmt.setString(3, senderID.getAddress());
	  enqstmt.setInt(4, senderID.getProtocol());
	  AQjmsOracleDebug.trace(5, 
                                 "AQjmsProducer.enqueue",
                                 "sender: " + senderID.getName() + 
                                 ":: " + senderID.getAddress());
	}
        else
	{
          enqstmt.setString(2, null);
          enqstmt.setString(3, null);
	  enqstmt.setInt(4, 0);
	}

        // Parameters 5, 7 and 14 are fixed for every enqueue from this method: a null RAW, the
        // integer 2 and the integer 1.
        enqstmt.setNull(5, OracleTypes.RAW);
    	enqstmt.setString(6, message.getJMSCorrelationID());
    	AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                                  "corrid: " + message.getJMSCorrelationID());

    	enqstmt.setObject(7, new Integer(2), Types.INTEGER);

        Integer temp = new Integer(priority);
	enqstmt.setObject(8, temp, Types.INTEGER);
    	AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                                  "priority: " + temp);

        Integer delay_i = new Integer(delay);
        enqstmt.setObject(9, delay_i, Types.INTEGER);

	AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                                  "delay: " + delay_i);

    // Parameter 10 holds the converted time to live in whole seconds, or -1 for no expiration.
    enqstmt.setLong(10, ttl_secs);

    AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                                  "ttl_secs: " + ttl_secs);

    // A non-null state must be 2 or 3, anything else raising error 154; it goes to parameter 12,
    // with the transaction group or a null RAW at 11. A null state binds nulls to both.
    if (msg_state != null)
	{
      if (msg_state.intValue() == 2 ||
          msg_state.intValue() == 3)
	  {
           enqstmt.setObject(12, msg_state, Types.INTEGER);
           AQjmsOracleDebug.trace(5, 
                               "AQjmsProducer.enqueue",
                               "seq_dev: " + msg_state);
           if (transaction_group != null)
             enqstmt.setObject(11, transaction_group, OracleTypes.RAW);
           else
 	     enqstmt.setNull(11, OracleTypes.RAW);
	  }
    else
	  {
	     AQjmsError.throwEx(154);
	  }
	}
    else
	{
      enqstmt.setNull(12, OracleTypes.NUMBER);
      enqstmt.setNull(11, OracleTypes.RAW);
	}

        enqstmt.setString(13, exceptionq);

    AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                           "exceptionQ: " + exceptionq);

    temp = new Integer(1);
    enqstmt.setObject(14, temp, Types.INTEGER);
    AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                                  "p_type: " + temp);

    // Index of the first trailing parameter. ADT with recipients: out ID at 16, recipients at 17,
    // start at 18. ADT without recipients: start at 17. JMS kinds: recipients at 16, out ID at 17,
    // start at 18.
    int temp_index = 18;

    if (message instanceof AQjmsAdtMessage)
	{
	  /* the message id is returned in parameter 16 */
	  enqstmt.registerOutParameter(16, OracleTypes.RAW);
      if (recp == null || recp.length == 0)
   	    temp_index --;
	}
    else
	{
      // For JMS body kinds, an absent or empty recipient list is bound as a typed
      // SYS.AQ$_RECIPIENTS null rather than being left out.
      if (recp != null && recp.length > 0)
	  {
        AQjmsOracleDebug.trace(5, "AQjmsProducer.enqueue",
                               "recp_list_len: " + recp.length);
	    recp_array = createRecpArrayfromAgentList(recp);

		enqstmt.setObject(16, recp_array, OracleTypes.ARRAY);
	  }
      else
	  {
		enqstmt.setNull(16, OracleTypes.ARRAY, "SYS.AQ$_RECIPIENTS");
	  }
	  enqstmt.registerOutParameter(17, OracleTypes.RAW);

	}

      // Worked example: a text message on an 8.2-compatible session binds the flag at 18, the
      // signature at 19 and the transformation at 20, while an ADT message without recipients
      // binds the signature at 17 and the transformation at 18.
      if (os_ver_compat)
	{
	  if (message instanceof AQjmsTextMessage
	      || message instanceof AQjmsBytesMessage
	      || message instanceof AQjmsStreamMessage
	      || message instanceof AQjmsMapMessage
	      || message instanceof AQjmsObjectMessage)
	    {
          if (mesg_ADT) // JMS message
	      {
            enqstmt.setInt(temp_index, 1);
	      }
          else
	      {
            enqstmt.setInt(temp_index, 0);
	      }
          temp_index ++;
	    }
	  // A missing signature is bound as a typed SYS.AQ$_SIG_PROP null.
	  if (signature != null)
	  {
        enqstmt.setORAData(temp_index, signature);
	  }
          else
	  {
		enqstmt.setNull(temp_index, OracleTypes.STRUCT, "SYS.AQ$_SIG_PROP");
	  }
          temp_index ++;

          enqstmt.setString(temp_index, transfxm);

	}

      // execute the enqueue statement
      enqstmt.executeQuery();

      if (message instanceof AQjmsAdtMessage)
      {
        // The message ID is read from the same position that was registered as the out parameter:
        // 16 for ADT messages, 17 for the others.
        msgid = enqstmt.getBytes(16);
      }
      else
      {
        msgid = enqstmt.getBytes(17);
      }

      ((AQjmsMessage)message).setJMSMessageID(msgid);
      }

      // write the lob - for text, bytes, stream, map and object
      byte[] msgId = ((AQjmsMessage)message).getJMSMessageIDAsBytes();

      // The body LOB is written only after the enqueue, because the writer locates the row by the
      // new message ID and the queue table name; this runs for the OCI path as well.
      if (message instanceof AQjmsTextMessage)
      {
    ((AQjmsTextMessage)message).write_lob(db_conn, dest.getCompleteTableName(),
                            msgId, mesg_ADT, sys_anydata);
      }
      else if ((message instanceof AQjmsBytesMessage))
      {
        ((AQjmsBytesMessage)message).write_blob(db_conn, dest.getCompleteTableName(),
                            msgId, mesg_ADT, sys_anydata);
      }
      else if ((message instanceof AQjmsStreamMessage))
      {
        ((AQjmsStreamMessage)message).write_blob(db_conn, 
                                                  dest.getCompleteTableName(),
                                                  msgId, mesg_ADT, sys_anydata);
      }
      else if ((message instanceof AQjmsMapMessage))
      {
        ((AQjmsMapMessage)message).write_blob(db_conn, dest.getCompleteTableName(),
                            msgId, mesg_ADT, sys_anydata);
      }
      else if ((message instanceof AQjmsObjectMessage))
      {
        ((AQjmsObjectMessage)message).write_blob(db_conn, dest.getCompleteTableName(),
                            msgId, mesg_ADT, sys_anydata);
      }
      // Message is enqueued; set the header
      message.setJMSTimestamp(dt.getTime());
      // The headers are stamped only after a successful enqueue, so a failed call leaves them as
      // they were.
      message.setJMSDestination(dest);
      message.setJMSDeliveryMode(delivery_mode);
      // Expiration is derived from the truncated seconds: a time to live of 2500 ms gives ttl_secs
      // 2 and an expiration of the entry time plus 2000 ms; 0 or -1 gives 0.
      if ((timetolive != 0) && (timetolive != -1))
        message.setJMSExpiration(dt.getTime() + ttl_secs*1000);
      else
   	     message.setJMSExpiration(0);
      message.setJMSPriority(priority);

      ((AQjmsMessage)message).setDelay(delay);
      ((AQjmsMessage)message).setExceptionQueue(exceptionq);


      // Only commit automatically if not part of a transaction
      if (!jms_sess.isInTransaction(true))
      {
        // Outside a transaction each enqueue, including its LOB write, is committed here; a
        // SQLException from the commit goes to the same handler.
        jms_sess.getDBConnection().commit();
      }
    }
    catch (SQLException ex) {
      // On a SQL failure the statement is handed back to the session through destroyStmt; any
      // error during that cleanup is only traced, so the original exception is the one reported.
      try {
        if (enqstmt != null)
	  jms_sess.destroyStmt(enqstmt);
      }
      catch (Exception e) {
	AQjmsOracleDebug.traceEx(5, "AQjmsProducer.enqueue-ex2", e);
      }
      AQjmsOracleDebug.traceEx(3, "AQjmsProducer.enqueue-ex3", ex);

      // A SQLException with error code 24033 is traced but not rethrown, so the call returns
      // normally without the header stamping and commit that follow the failing step.
      if (ex.getErrorCode() != 24033)
        throw new AQjmsException(ex);
    }
    catch (ClassNotFoundException ex) {
      AQjmsError.throwEx(146, ex);
    }
    catch (Exception ex) {
      // Any other exception raised in the try block, a JMSException from a helper included, is
      // passed to AQjmsError.throwEx with code 204.
      AQjmsError.throwEx(204, ex);
    }

    // When convert made a copy, the ID, timestamp, expiration and other headers set on the copy
    // are copied back to the caller's foreign message.
    if (origmessage != message)
     convertHeaders(origmessage, message);

    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.enqueue",
                           "exit");
  }

  public synchronized int getDeliveryMode() throws JMSException
  {
    checkProducerClosed();
    return del_mode;
  }

  public synchronized Destination getDestination() throws JMSException
  {
    checkProducerClosed();
    return prod_dest;
  }

  /**
   * Returns the inverse of the stored flag, matching the value last given to setDisableMessageID.
   */
  public synchronized boolean getDisableMessageID() throws JMSException
  {
    checkProducerClosed();
    return !msgid_enabled;
  }
  public synchronized boolean getDisableMessageTimestamp() throws JMSException
  {
    checkProducerClosed();
    return !timestamp_enabled;
  }
  public synchronized int getPriority() throws JMSException
  {
    checkProducerClosed();
    return m_priority;
  }
  public synchronized Queue getQueue() throws JMSException
  {
    checkProducerClosed();
    // Only a producer of kind 10 has a queue; a topic publisher gets error 107.
    if (type == 10)
      return prod_dest;
    else
    {
      AQjmsError.throwEx(107, "TopicPublisher");
      return null;
	}
  }

  public synchronized long getTimeToLive() throws JMSException
  {
    checkProducerClosed();
    return m_timetolive;
  }
  public synchronized Topic getTopic() throws JMSException
  {
    checkProducerClosed();
    // Only a producer of kind 20 has a topic; any other kind gets error 107.
    if (type == 20)
      return prod_dest;
    else
    {
      AQjmsError.throwEx(107, "QueueReceiver");
      return null;
    }
  }

  /**
   * Unlike the other accessors, this one does not check for closure and still works after close.
   */
  public synchronized String getTransformation()
  {
    return transfxm;
  }

  /**
   * Closed is defined only by the session reference, so this needs no other state.
   */
  boolean isProducerClosed()
  {
    if (jms_sess == null)
    {
      AQjmsOracleDebug.trace(5, 
                             "AQjmsProducer.isProducerClosed",
                             "Producer closed");
      return true;
    }
    else
      return false;
  }

  /**
   * Native enqueue over the session's OCI handles and AQ context. It receives the queue name, the
   * message, the body index 0 to 4, the generic-type flag, priority, state, the time to live in
   * seconds, the raw recipient agents and the transformation.
   */
  private native void ocienq(String qname, 
                             Message m, 
                             int idx, 
                             boolean msg_ADT, 
                             int priority, 
                             int msgstate, 
                             long timeout, 
                             AQjmsAgent[] recp, 
                             long[] oci_handles, 
                             long oci_aq_cntxt, 
                             String transfxm)
    throws Exception;

  /**
   * Publish overloads without a topic use the default destination and require a producer of kind
   * 20, otherwise they raise error 107.
   */
  public synchronized  void publish(Message message) throws JMSException
  {
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-1",
                           "entry");
    checkProducerClosed();

    if (type != 20)
      AQjmsError.throwEx(107, "QueueSender");
    this.publish(prod_dest, message, del_mode, m_priority, m_timetolive, null, null, false, null);
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-1",
                           "exit");
  }
  public synchronized  void publish(Message message, 
                                    int deliverymode, 
                                    int priority, 
                                    long timetolive) 
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-2",
                           "entry");

    checkProducerClosed();
    if (type != 20)
      AQjmsError.throwEx(107, "QueueSender");
    this.publish(prod_dest, message, deliverymode, priority, timetolive, null, null, false, null);
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-2",
                           "exit");
  }
  public synchronized  void publish(Message message, AQjmsAgent[] recipients)
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-6",
                           "entry");

    checkProducerClosed();
    if (type != 20)
      AQjmsError.throwEx(107, "QueueSender");
    this.publish(prod_dest, message, del_mode, m_priority, m_timetolive, null, null, false, recipients);
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-6",
                           "exit");
  }
  /**
   * The closed check for this overload happens in the main publish it delegates to.
   */
  public synchronized  void publish(Message message, 
                                    AQjmsAgent[] recipients, 
                                    int mode, 
                                    int priority, 
                                    long timetolive) 
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-8",
                           "entry");
    if (type != 20)
      AQjmsError.throwEx(107, "QueueSender");
    this.publish(prod_dest, message, mode, priority, timetolive, null, null, false, recipients);
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-8",
                           "exit");
  }
  /**
   * Overloads with an explicit topic do not check the producer's kind, so they also work on a
   * queue producer.
   */
  public synchronized  void publish(Topic topic, Message message)
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-3",
                           "entry");
    this.publish(topic, message, del_mode, m_priority, m_timetolive, null, null, false, null);
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-3",
                           "exit");
  }
  public synchronized  void publish(Topic topic, 
                                    Message message, 
                                    int deliverymode, 
                                    int priority, 
                                    long timetolive) 
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-4",
                           "entry");
    this.publish(topic, message, deliverymode, priority, timetolive, null, null, false, null);
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-4",
                           "exit");
  }
  /**
   * Main publish path. A null topic falls back to the default destination only if that destination
   * has a topic name; a topic that is not an AQjmsDestination fails with error 166. The enqueue is
   * made with dest_type 20 and the given recipients.
   */
  synchronized  void publish(Topic topic, 
                             Message message, 
                             int deliveryMode,
                             int priority,
                             long timetolive,
                             Integer msg_state,
                             byte[] transaction_group,
                             boolean commit_after,
			                 AQjmsAgent[] recp) 
    throws JMSException
  {
    AQjmsDestination dest = null;

    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-5",
                           "entry");
    checkProducerClosed();

    if (message == null)
      AQjmsError.throwEx(133);

    if (topic == null)
    {
      if (prod_dest != null
          && prod_dest.getTopicName() != null)
	    dest = prod_dest;
	  else
	  {
        AQjmsError.throwInvalidDestEx(166);
	  }
    }
    else
    {
      if (topic instanceof AQjmsDestination)
	  {
		AQjmsOracleDebug.trace(5, 
                               "AQjmsProducer.publish",
                               "topic: " + ((AQjmsDestination)topic).getCompleteName());
		dest = (AQjmsDestination)topic;
	  }
	  else
        AQjmsError.throwInvalidDestEx(166);
	}

    this.enqueue(dest, 20, message, deliveryMode, priority,
      timetolive, msg_state, transaction_group, commit_after, recp);

    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-5",
                           "exit");
  }
  public synchronized  void publish(Topic topic, 
                                    Message message, 
                                    AQjmsAgent[] recipients)
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-7",
                           "entry");
    this.publish(topic, message, del_mode, m_priority, m_timetolive, null, null, false, recipients);
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-7",
                           "exit");
  }
  public synchronized  void publish(Topic topic, 
                                    Message message, 
                                    AQjmsAgent[] recipients, 
                                    int deliveryMode, 
                                    int priority, 
                                    long timetolive) 
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-9",
                           "entry");
    this.publish(topic, 
                 message, 
                 deliveryMode, 
                 priority, 
                 timetolive, 
                 null, 
                 null, 
                 false, 
                 recipients);
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.publish-9",
                           "exit");
  }

  /**
   * Send overloads without a queue require a producer of kind 10, otherwise they raise error 107;
   * commit_after is true when the session has no open transaction.
   */
  public synchronized void send(Message message)
    throws JMSException
  {
    boolean commit_after = false;
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.send-1",
                           "entry");

    checkProducerClosed();

    // The closed check must come first, because after close jms_sess is null and this call would
    // fail with a NullPointerException.
    if (!jms_sess.isInTransaction(true))
      commit_after=true;

    if (type != 10)
      AQjmsError.throwEx(107, "TopicPublisher");
    this.send(prod_dest, message, del_mode, m_priority, m_timetolive, null, null, commit_after);
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.send-1",
                           "exit");
  }

  public synchronized void send(Message message, 
                                int deliverymode, 
                                int priority, 
                                long timetolive)
    throws JMSException
  {
    boolean commit_after = false;
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.send-2",
                           "entry");

    checkProducerClosed();

    if (!jms_sess.isInTransaction(true))
      commit_after=true;

    if (type != 10)
      AQjmsError.throwEx(107, "TopicPublisher");
    this.send(prod_dest, message, deliverymode, priority, timetolive, null, null, commit_after);
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.send-2",
                           "exit");
  }

  /**
   * Overloads with an explicit queue do not check the producer's kind.
   */
  public synchronized void send(Queue queue, Message message)
    throws JMSException
  {
    boolean commit_after = false;
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.send-3",
                           "entry");

    checkProducerClosed();

    if (!jms_sess.isInTransaction(true))
      commit_after=true;

    this.send(queue, message, del_mode, m_priority, m_timetolive, null, null, commit_after);
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.send-3",
                           "exit");
  }

  public synchronized void send(Queue queue, 
                                Message message, 
                                int deliverymode, 
                                int priority, long timetolive) 
    throws JMSException
  {
    boolean commit_after = false;
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.send-4",
                           "entry");

    checkProducerClosed();

    if (!jms_sess.isInTransaction(true))
      commit_after=true;

    this.send(queue, message, deliverymode, priority, timetolive, null, null, commit_after);
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.send-4",
                           "exit");
  }

  public synchronized void send(Destination destination, Message message)
    throws JMSException
  {
    // Uses the producer's default mode, priority and time to live, then dispatches on the kind of
    // destination.
    this.send(destination, message, del_mode, m_priority, m_timetolive);
  }

  /**
   * An AQ destination that reports itself as a topic is published to; a Queue or null is sent to,
   * with null resolving to the default destination; anything else fails with error 125.
   */
  public synchronized void send(Destination destination, 
                                Message message, 
                                int deliverymode, 
                                int priority, long timetolive) 
    throws JMSException
  {
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.send-5",
                           "entry");

    // An AQ topic is published to; a queue (or null, for the producer's own) is sent to.
    if (destination instanceof AQjmsDestination
        && ((AQjmsDestination)destination).isTopic())
      this.publish((Topic)destination, message, deliverymode, priority, timetolive);
    else if (destination == null || destination instanceof Queue)
      this.send((Queue)destination, message, deliverymode, priority, timetolive);
    else
      AQjmsError.throwInvalidDestEx(125);
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.send-5",
                           "exit");
  }

  /**
   * Main send path. It resolves the queue and enqueues with dest_type 10 and no recipients.
   */
  synchronized void send(Queue queue, 
                         Message message, 
                         int deliveryMode,
                         int priority,
                         long timetolive,
                         Integer msg_state,
                         byte[] transaction_group,
                         boolean commit_after)
    throws JMSException
  {
    AQjmsDestination dest = null;

    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.send-main",
                           "entry");
    checkProducerClosed();

    if (message == null)
      AQjmsError.throwEx(133); 

    // A null queue falls back to the default destination only if that destination has a queue
    // name, otherwise error 143.
    if (queue == null)
    {
      if (prod_dest != null
          && prod_dest.getQueueName() != null)
      {
        AQjmsOracleDebug.trace(5, 
                               "AQjmsProducer.send",
                               "prod_dest: " + prod_dest.getCompleteName());
	     dest = prod_dest;
      }
	  else
      {
	      AQjmsError.throwInvalidDestEx(143);
      }
    }
    else
    {
      // The name is read before the class check, so a foreign Queue with a name fails with error
      // 125 and one without a name fails with error 143.
      if (queue.getQueueName() != null)
      {
        if (queue instanceof AQjmsDestination)
	    {
            AQjmsOracleDebug.trace(5, 
                                   "AQjmsProducer.send",
                                   "queue: " + ((AQjmsDestination)queue).getCompleteName());
            dest = (AQjmsDestination)queue;
	    }
        else
	  {
	    AQjmsError.throwInvalidDestEx(125);
	  }
      }
      else
  AQjmsError.throwInvalidDestEx(143);
    }


    AQjmsOracleDebug.trace(5, "AQjmsProducer.send",
                          "dest_queue: " + dest.getCompleteName());

    this.enqueue(dest, 
                 10, 
                 message, 
                 deliveryMode, 
                 priority,
                 timetolive, 
                 msg_state, 
                 transaction_group,
                 commit_after, 
                 null);
    AQjmsOracleDebug.trace(4, 
                           "AQjmsProducer.send-main",
                           "exit");
  }

  /**
   * Only PERSISTENT and NON_PERSISTENT are accepted; any other value raises error 101 carrying
   * that value as text.
   */
  public synchronized void setDeliveryMode(int deliverymode) throws JMSException
  {
    checkProducerClosed();
    if (deliverymode == DeliveryMode.PERSISTENT ||
	deliverymode == DeliveryMode.NON_PERSISTENT)
      del_mode = deliverymode;
    else
      AQjmsError.throwEx(101,
			 Integer.toString(deliverymode));
  }

  /**
   * Stored inverted: true here means IDs are disabled.
   */
  public synchronized void setDisableMessageID(boolean id) throws JMSException
  {
    checkProducerClosed();
    msgid_enabled = !id;
  }
  public synchronized void setDisableMessageTimestamp(boolean timestamp) throws JMSException
  {
    checkProducerClosed();
    timestamp_enabled = !timestamp;
  }
  /**
   * No range check is made; the value is bound as given, subject to the J2EE conversion in
   * enqueue.
   */
  public synchronized void setPriority(int priority) throws JMSException
  {
    checkProducerClosed();
    m_priority = priority;
  }
  /**
   * Stored as given in milliseconds; enqueue treats 0 and -1 as no expiration and otherwise
   * truncates to whole seconds.
   */
  public synchronized void setTimeToLive(long timetolive) throws JMSException
  {
    checkProducerClosed();
    m_timetolive = timetolive;
  }
  /**
   * Can be set even after close; the value applies to later enqueues through ocienq and the
   * 8.2-compatible statement parameter.
   */
  public synchronized void setTransformation(String transfxm)
  {
    this.transfxm = transfxm;
  }
}
