package telemetry;

import com.google.android.gms.common.api.internal.o_2;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.l_2;

public final class TelemetryRequest implements o_2 {
   public final TelemetryData telemetryData;

   public TelemetryRequest(TelemetryData telemetryData) {
      this.telemetryData = telemetryData;
   }

   /**
    * client must be a TelemetryClient and taskSource an l_2, or a cast throws ClassCastException
    * before anything is logged.
    */
   @Override
   public final void a(Object client, Object taskSource) {
      com.google.android.gms.common.internal.d_2 telemetryClient = (TelemetryClient)client;
      l_2 completionSource = (l_2)taskSource;
      // Reads the static field; the value itself is unused.
      int value = TelemetryConstants.VALUE;
      ((TelemetryService)telemetryClient.B()).logTelemetryData(this.telemetryData);
      // Reached only if logTelemetryData returns normally.
      completionSource.c(null);
   }
}
