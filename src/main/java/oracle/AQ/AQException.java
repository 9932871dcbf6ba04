package oracle.AQ;

/**
 * An error of the queue administration layer: its number and the exception behind it.
 */
public class AQException extends Exception
{
  private int    err_code;
  private Exception next_ex;

  public AQException(String reason, int error_code, Exception next)
  {
    super(reason);
    err_code = error_code;
    next_ex = next;
  }

  public int getErrorCode()
  {
    return err_code;
  }

  public Exception getNextException()
  {
    return next_ex;
  }
}
