package oracle.jms;

import java.io.Serializable;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;

/**
 * The object is serialized when set, so later changes to it are not sent.
 */
public class AQjmsObjectMessage extends AQjmsMessage implements ObjectMessage
{
  private byte[] data;

  public Serializable getObject() throws JMSException
  {
    return data == null ? null : (Serializable)deserialize(data);
  }

  public void setObject(Serializable obj) throws JMSException
  {
    data = obj == null ? null : serialize(obj);
  }

  public void clearBody() throws JMSException
  {
    super.clearBody();
    data = null;
  }

  void populateObjectMessageContainer()
  {
    populate("OBJECT", data);
  }
}
