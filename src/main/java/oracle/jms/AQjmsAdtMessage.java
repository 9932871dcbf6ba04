package oracle.jms;

/**
 * A message whose payload is a database object (an ORAData or a CustomDatum), not a JMS body.
 */
public class AQjmsAdtMessage extends AQjmsMessage
{
  private Object payload;

  public AQjmsAdtMessage(Object payload)
  {
    this.payload = payload;
  }

  public Object getAdtPayload()
  {
    return payload;
  }

  boolean isJMSBody()
  {
    return false;
  }
}
