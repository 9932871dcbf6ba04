/*
 * Prints trace lines to System.err when a call's level is at or below the oracle.jms.traceLevel
 * system property. The exception and error variants also print the stack trace, and println traces
 * at level 1.
 */
package oracle.jms;

/**
 * Tracing to System.err, silent unless -Doracle.jms.traceLevel sets a level
 * (1 errors ... 5 all details).
 */
public class AQjmsOracleDebug
{
  static boolean on(int level)
  {
    // The property is read on every call. Setting it to 3 enables levels 1 to 3, and when it is
    // unset it counts as 0, so every positive level stays silent.
    return level <= Integer.getInteger("oracle.jms.traceLevel", 0).intValue();
  }

  public static void trace(int level, String where, String msg)
  {
    if (on(level))
      System.err.println("AQjms " + where + ": " + msg);
  }

  public static void traceEx(int level, String where, Exception ex)
  {
    if (on(level))
    {
      System.err.println("AQjms " + where + ": " + ex);
      ex.printStackTrace();
    }
  }

  public static void traceErr(int level, String where, Error err)
  {
    if (on(level))
    {
      System.err.println("AQjms " + where + ": " + err);
      err.printStackTrace();
    }
  }

  public static void println(String msg)
  {
    if (on(1))
      System.err.println("AQjms: " + msg);
  }
}
