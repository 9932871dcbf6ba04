package oracle.jms;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.SQLException;

import javax.jms.JMSException;

import oracle.AQ.AQException;

/*
 * JMS exception that carries the AQ or SQL error number and,
 * optionally, prints the linked exception with its stack trace.
 */

public class AQjmsException extends JMSException
{
 int    err_code;

  /**
   * Constructs an AQ exception with the specified AQ error code.
   *
   * @param error_code AQ error code.
   */
 public AQjmsException(String reason, int error_code )
 {
    super(reason, Integer.toString(error_code));

    this.err_code  = error_code;
 }

 public AQjmsException(String reason, int error_code, Exception linkedException )
 {
    super(reason, Integer.toString(error_code));

    this.err_code  = error_code;
    setLinkedException(linkedException);
 }

  /**
   * Constructs an AQ exception with the SQL exception.
   *
   * @param e   Nested exception.
   */
  public AQjmsException(SQLException e)
  {
    super(e.getMessage(), Integer.toString(e.getErrorCode()));

    err_code  = e.getErrorCode();

    // Retain the original exception
    setLinkedException(e);
  }

  /**
   * Constructs an AQ exception with the AQ exception.
   *
   * @param e   Nested exception.
   */
  public AQjmsException(AQException e)
  {
    super(e.getMessage(), Integer.toString(e.getErrorCode()));

    err_code  = e.getErrorCode();
    setLinkedException(e.getNextException());
  }

 public String getAllStackTracesString()
 {
    StringWriter   strWriter = new StringWriter();
    PrintWriter    prWriter  = new PrintWriter(strWriter);

    super.printStackTrace(prWriter);

     if(AQjmsConstants.printLinkedException())
     {
        Throwable      linkedExcp;
        linkedExcp = getLinkedException();

       if(linkedExcp != null)
       {
          prWriter.println();
          prWriter.println(getLinkString());
          linkedExcp.printStackTrace(prWriter);
       }
     }
    return strWriter.toString();
 }

 public int getErrorNumber()
 {
    return err_code;
 }

 public String  getLinkString()
 {
   return "[Linked-exception]";
 }

 public void printStackTrace()
 {
   System.err.println(getAllStackTracesString());
 }
 public void printStackTrace(PrintStream s)
 {
   s.println(getAllStackTracesString());
 }
 public void printStackTrace(PrintWriter s)
 {
   s.println(getAllStackTracesString());
 }

}
