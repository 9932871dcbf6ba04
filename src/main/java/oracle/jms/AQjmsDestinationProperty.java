/*
 * Holds optional settings for altering a queue. Each setter boxes its value, and each getter
 * returns null until its setter has been called; AQOracleQueue.alterQueue passes the values on as
 * they are.
 */
package oracle.jms;

/**
 * The queue values that alter_queue takes; a value left unset (null) keeps the queue's own.
 */
public class AQjmsDestinationProperty
{
  private Integer max_retries;
  private Double  retry_delay;
  private Double  retention_time;
  private String  comment;

  public Integer getMaxRetries()
  {
    return max_retries;
  }

  public void setMaxRetries(int retries)
  {
    max_retries = new Integer(retries);
  }

  public Double getRetryDelay()
  {
    return retry_delay;
  }

  public void setRetryDelay(double delay)
  {
    retry_delay = new Double(delay);
  }

  public Double getRetentionTime()
  {
    return retention_time;
  }

  public void setRetentionTime(double time)
  {
    retention_time = new Double(time);
  }

  public String getComment()
  {
    return comment;
  }

  public void setComment(String comment)
  {
    this.comment = comment;
  }
}
