package oracle.jms;

import javax.jms.QueueSender;

/**
 * A QueueSender with the AQ members of AQjmsProducer.
 */
public interface AQjmsQueueSender extends QueueSender
{
  void setTransformation(String transfxm);

  String getTransformation();
}
