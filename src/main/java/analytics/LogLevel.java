package analytics;

public enum LogLevel {
   /**
    * Ordinals follow declaration order: DEBUG is 0, ERROR is 1.
    */
   DEBUG,
   ERROR;

   private static final c9.a_2 $ENTRIES = c9.b_2.a(values());
}
