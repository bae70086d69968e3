/*
 * Builder that Google Play services' Api framework calls to create a client: buildClient passes
 * the context, looper, settings, callbacks and listener unchanged into a new zap, with options
 * cast to TelemetryLoggingOptions.
 */
package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;
import com.google.android.gms.common.internal.service.zap;

final class TelemetryClientBuilder extends Api.AbstractClientBuilder {
   /**
    * A null options passes the cast without error and reaches zap as null.
    */
   @Override
   public final Api.Client buildClient(Context context, Looper looper,
         ClientSettings settings, Object options,
         ConnectionCallbacks callbacks, OnConnectionFailedListener listener) {
      // A non-null options of any type other than TelemetryLoggingOptions throws ClassCastException
      // before a client is built.
      return new zap(context, looper, settings, (TelemetryLoggingOptions)options, callbacks, listener);
   }
}
