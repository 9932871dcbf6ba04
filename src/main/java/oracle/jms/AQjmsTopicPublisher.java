/*
 * Adds publish forms that take an explicit list of recipient agents for one message. They
 * optionally name the topic and set the delivery mode, priority and time to live. A setter and a
 * getter hold a transformation name.
 */
package oracle.jms;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * A TopicPublisher with the AQ members of AQjmsProducer: recipient lists and transformations.
 */
public interface AQjmsTopicPublisher extends TopicPublisher
{
  void publish(Message message, AQjmsAgent[] recipients) throws JMSException;

  void publish(Message message, AQjmsAgent[] recipients, int mode, int priority,
    long timetolive) throws JMSException;

  void publish(Topic topic, Message message, AQjmsAgent[] recipients) throws JMSException;

  void publish(Topic topic, Message message, AQjmsAgent[] recipients, int deliveryMode,
    int priority, long timetolive) throws JMSException;

  void setTransformation(String transfxm);

  String getTransformation();
}
