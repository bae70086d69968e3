package analytics;

public enum LogLevel {
   /**
    * Ordinals follow declaration order: DEBUG is 0, ERROR is 1.
    */
   DEBUG,
   ERROR;

   private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
}
