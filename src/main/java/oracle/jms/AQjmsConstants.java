package oracle.jms;

/**
 * Settings of the provider, each read from a system property when asked.
 */
public class AQjmsConstants
{
  /**
   * True when -Doracle.jms.j2eeCompliant=true: default priority 4, priorities mapped to 0..9.
   */
  public static boolean isJ2eeCompliant()
  {
    return Boolean.getBoolean("oracle.jms.j2eeCompliant");
  }

  /**
   * True when -Doracle.jms.printLinkedException=true: stack traces include the linked exception.
   */
  public static boolean printLinkedException()
  {
    return Boolean.getBoolean("oracle.jms.printLinkedException");
  }
}
