/*
 * Methodless marker interface whose nested Default class exposes one shared instance through
 * INSTANCE.
 */
package backoff.api;

import org.jetbrains.annotations.NotNull;

public interface Sentinel {
   // Singleton implementation of this interface.
   final class Default implements Sentinel {
      @NotNull
      public static final Sentinel.Default INSTANCE = new Sentinel.Default();

      private Default() {}
   }
}
