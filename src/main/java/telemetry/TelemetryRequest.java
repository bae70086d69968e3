package telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.service.zai;
import com.google.android.gms.common.internal.service.zap;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryRequest implements RemoteCall {
   public final TelemetryData telemetryData;

   public TelemetryRequest(TelemetryData telemetryData) {
      this.telemetryData = telemetryData;
   }

   /**
    * client must be a zap (the telemetry client) and taskSource a TaskCompletionSource, or a cast
    * throws ClassCastException before anything is logged.
    */
   @Override
   public final void accept(Object client, Object taskSource) throws RemoteException {
      BaseGmsClient telemetryClient = (zap)client;
      TaskCompletionSource completionSource = (TaskCompletionSource)taskSource;
      ((zai)telemetryClient.getService()).zae(this.telemetryData);
      // Reached only if zai.zae (the service's logTelemetryData) returns normally.
      completionSource.setResult(null);
   }
}
