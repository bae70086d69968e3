package video;

import android.util.Range;
import android.util.Size;

import androidx.camera.core.impl.k1;

public abstract class StreamSpecUtil {
   /**
    * Returns null for a null spec or an empty d() list, otherwise the first element.
    */
   public static k1.c_2 getFirstConfig(k1 attachedStreamSpec) {
      if (attachedStreamSpec != null && !attachedStreamSpec.d().isEmpty()) {
         return (k1.c_2)attachedStreamSpec.d().get(0);
      } else {
         return null;
      }
   }

   public static k1.c_2 withResolution(k1.c_2 streamConfig, Size newSize, Range range) {
      int scaledValue = androidx.camera.video.internal.config.c_2.e(streamConfig.c(), streamConfig.b(),
            streamConfig.b(), streamConfig.f(), streamConfig.f(), newSize.getWidth(), streamConfig.k(),
            newSize.getHeight(), streamConfig.h(), range);
      // Only width, height and scaledValue change; every other field is copied from streamConfig.
      return k1.c_2.a(streamConfig.e(), streamConfig.i(), scaledValue, streamConfig.f(), newSize.getWidth(), newSize.getHeight(), streamConfig.j(), streamConfig.b(), streamConfig.d(), streamConfig.g());
   }
}
