package telemetry;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.l_2;
import com.google.android.gms.common.internal.t_2;

final class TelemetryClientBuilder extends com.google.android.gms.common.api.a_2.a_3 {
   @Override
   public final com.google.android.gms.common.api.a_2.f_2 b(Context context, Looper looper,
         com.google.android.gms.common.internal.e_2 settings, Object options,
         com.google.android.gms.common.api.internal.e_2 callbacks, l_2 listener) {
      // A non-null options of any type other than t_2 throws ClassCastException before a client is
      // built.
      t_2 telemetryOptions = (t_2)options;
      return new TelemetryClient(context, looper, settings, telemetryOptions, callbacks, listener);
   }
}
