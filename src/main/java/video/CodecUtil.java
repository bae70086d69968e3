/*
 * Creates video encoders for an EncoderConfig's MIME type and looks up their MediaCodecInfo.
 * createCodec turns creation failures into InvalidConfigException for both public methods.
 * findCodecInfo serves infos from a shared ten-entry LRU cache and, on a miss, builds a throwaway
 * encoder only to read and cache its info.
 */
package video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.util.LruCache;

import androidx.camera.video.internal.encoder.EncoderConfig;
import androidx.camera.video.internal.encoder.InvalidConfigException;

import java.io.IOException;

public abstract class CodecUtil {
   private static final int MAX_CODEC_INFO_CACHE_COUNT = 10;
   /**
    * findCodecInfo locks on this object around each get and put; an eleventh distinct MIME type
    * evicts the least recently used entry.
    */
   private static final LruCache<String, MediaCodecInfo> sCodecInfoCache = new LruCache<>(MAX_CODEC_INFO_CACHE_COUNT);

   public static MediaCodec createEncoder(EncoderConfig videoEncoderConfig) throws InvalidConfigException {
      return createCodec(videoEncoderConfig.getMimeType());
   }

   private static MediaCodec createCodec(String mime) throws InvalidConfigException {
      try {
         return MediaCodec.createEncoderByType(mime);
      } catch (IOException | IllegalArgumentException e) {
         // Callers see both failure types only as InvalidConfigException.
         throw new InvalidConfigException(e);
      }
   }

   public static MediaCodecInfo findCodecInfo(EncoderConfig videoEncoderConfig) throws InvalidConfigException {
      String mime = videoEncoderConfig.getMimeType();
      MediaCodecInfo codecInfo;
      synchronized (sCodecInfoCache) {
         codecInfo = sCodecInfoCache.get(mime);
      }
      // The lock is not held while the codec is created, so two threads that miss on the same type
      // may each build a codec; the later put wins.
      if (codecInfo != null) {
         return codecInfo;
      }

      // Create a temporary codec only to read its info, then release it.
      MediaCodec codec = null;
      try {
         codec = createCodec(mime);
         codecInfo = codec.getCodecInfo();
         synchronized (sCodecInfoCache) {
            sCodecInfoCache.put(mime, codecInfo);
         }
         return codecInfo;
      } finally {
         if (codec != null) {
            codec.release();
         }
      }
   }
}
