/*
 * Helpers for camera video profiles: getFirstConfig picks the first video profile from an
 * EncoderProfilesProxy, and withResolution rebuilds a profile at a new size with a rescaled
 * bitrate.
 */
package video;

import android.util.Range;
import android.util.Size;

import androidx.camera.core.impl.EncoderProfilesProxy;
import androidx.camera.core.impl.EncoderProfilesProxy.VideoProfileProxy;
import androidx.camera.video.internal.config.VideoConfigUtil;

public abstract class StreamSpecUtil {
   /**
    * Returns null for null profiles or an empty getVideoProfiles() list, otherwise the first element.
    */
   public static VideoProfileProxy getFirstConfig(EncoderProfilesProxy encoderProfiles) {
      if (encoderProfiles != null && !encoderProfiles.getVideoProfiles().isEmpty()) {
         return encoderProfiles.getVideoProfiles().get(0);
      } else {
         return null;
      }
   }

   /**
    * videoProfile must be non-null, so check getFirstConfig's result before passing it here.
    */
   public static VideoProfileProxy withResolution(VideoProfileProxy videoProfile, Size newSize, Range range) {
      // The profile's own bit depth and frame rate are passed as both the actual and the base
      // values, so only the width and height ratios change the bitrate; for example, 1920x1080 at
      // 10000000 resized to 1280x720 scales by 0.444 to about 4444444 before being clamped to
      // range.
      int scaledBitrate = VideoConfigUtil.scaleAndClampBitrate(videoProfile.getBitrate(), videoProfile.getBitDepth(),
            videoProfile.getBitDepth(), videoProfile.getFrameRate(), videoProfile.getFrameRate(), newSize.getWidth(), videoProfile.getWidth(),
            newSize.getHeight(), videoProfile.getHeight(), range);
      // Only width, height and scaledBitrate change; every other field is copied from videoProfile.
      return VideoProfileProxy.create(videoProfile.getCodec(), videoProfile.getMediaType(), scaledBitrate, videoProfile.getFrameRate(), newSize.getWidth(), newSize.getHeight(), videoProfile.getProfile(), videoProfile.getBitDepth(), videoProfile.getChromaSubsampling(), videoProfile.getHdrFormat());
   }
}
