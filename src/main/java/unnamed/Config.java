package unnamed;

public final class Config {
   /**
    * Shared settings with default values.
    */
   public static long timeoutMillis = 60L;
   public static boolean debugMode = false;
   public static boolean fullScreen = false;
   public static boolean soundEnabled = true;
   public static int screenWidth = 240;
   public static int screenHeight = 320;
}
