/*
 * Enum of two data origins, each holding a fixed lowercase label that getSource() returns.
 */
package analytics;

import org.jetbrains.annotations.NotNull;

public enum DataSource {
   NETWORK("network"),
   SOURCE("source");

   @NotNull
   private final String source;

   private DataSource(String source) {
      this.source = source;
   }

   public final String getSource() {
      return this.source;
   }
}
