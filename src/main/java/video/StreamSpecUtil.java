package video;

import android.util.Range;
import android.util.Size;

import androidx.camera.core.impl.EncoderProfilesProxy;
import androidx.camera.core.impl.EncoderProfilesProxy.VideoProfileProxy;
import androidx.camera.video.internal.config.VideoConfigUtil;

public abstract class StreamSpecUtil {
   /**
    * Returns null for a null spec or an empty getVideoProfiles() list, otherwise the first element.
    */
   public static VideoProfileProxy getFirstConfig(EncoderProfilesProxy attachedStreamSpec) {
      if (attachedStreamSpec != null && !attachedStreamSpec.getVideoProfiles().isEmpty()) {
         return (VideoProfileProxy)attachedStreamSpec.getVideoProfiles().get(0);
      } else {
         return null;
      }
   }

   public static VideoProfileProxy withResolution(VideoProfileProxy streamConfig, Size newSize, Range range) {
      int scaledValue = VideoConfigUtil.scaleAndClampBitrate(streamConfig.getBitrate(), streamConfig.getBitDepth(),
            streamConfig.getBitDepth(), streamConfig.getFrameRate(), streamConfig.getFrameRate(), newSize.getWidth(), streamConfig.getWidth(),
            newSize.getHeight(), streamConfig.getHeight(), range);
      // Only width, height and scaledValue change; every other field is copied from streamConfig.
      return VideoProfileProxy.create(streamConfig.getCodec(), streamConfig.getMediaType(), scaledValue, streamConfig.getFrameRate(), newSize.getWidth(), newSize.getHeight(), streamConfig.getProfile(), streamConfig.getBitDepth(), streamConfig.getChromaSubsampling(), streamConfig.getHdrFormat());
   }
}
