/*
 * Checks without a database that an AQjmsException built from a SQLException takes that vendor
 * code as its error number and code. It also checks that getAllStackTracesString adds the linked
 * SQLException's trace only while oracle.jms.printLinkedException is true.
 */
package oracle.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.SQLException;

import org.junit.Test;

public class AQjmsExceptionTest
{
  @Test
  public void carriesNumberAndPrintsLinkedExceptionOnlyWhenSet()
  {
    // Arguments are reason, SQLState and vendor code; the vendor code is the number expected back.
    AQjmsException ex = new AQjmsException(new SQLException("queue missing", "42000", 24010));

    assertEquals(24010, ex.getErrorNumber());
    assertEquals("24010", ex.getErrorCode());
    try
    {
      System.setProperty("oracle.jms.printLinkedException", "false");
      assertFalse(ex.getAllStackTracesString().contains("[Linked-exception]"));
      System.setProperty("oracle.jms.printLinkedException", "true");
      String trace = ex.getAllStackTracesString();
      assertTrue(trace.contains("[Linked-exception]"));
      assertTrue(trace.contains("java.sql.SQLException: queue missing"));
    }
    finally
    {
      // Cleared in finally so the property can't leak into other tests in the same JVM.
      System.clearProperty("oracle.jms.printLinkedException");
    }
  }
}
