/*
 * Global mutable settings: frame length in milliseconds, debug and log flags, key mode and screen
 * size.
 */
package unnamed;

public final class Config {
   public static long frameMillis = 60L;
   public static boolean debugMode = false;
   public static boolean showLog = false;
   public static boolean numberKeysAsActions = true;
   public static int screenWidth = 240;
   public static int screenHeight = 320;
}
