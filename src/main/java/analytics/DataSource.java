package analytics;

import org.jetbrains.annotations.NotNull;

public enum DataSource {
   /**
    * getSource returns these strings; renaming a constant leaves its string unchanged.
    */
   NETWORK("network"),
   SOURCE("source");

   private static final kotlin.enums.EnumEntries $ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
   @NotNull
   private final String source;

   private DataSource(String source) {
      this.source = source;
   }

   public final String getSource() {
      return this.source;
   }
}
