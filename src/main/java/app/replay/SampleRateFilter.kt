/*
 * Decides for each id whether it falls within the sample rate and caches the decision, so a
 * repeated id always gets the same answer.
 */
package app.replay

import kotlin.math.absoluteValue

internal class SampleRateFilter(sampleRate: Number) {
  private val sampleRate = sampleRate.toDouble()
  private val cache = mutableMapOf<Long, Boolean>()

  fun shouldSample(id: Long): Boolean {
    return cache.getOrPut(id) {
      val stringId = id.toString()

      // string hash over the id's characters: hash = hash * 31 + c
      var hash: Long = 0
      for (c in stringId.toCharArray()) {
        // Shifting left by 5 and subtracting hash multiplies by 31; for example, id 12 gives
        // 49*31+50 = 1569.
        hash = (hash.shl(5) - hash) + c.code
      }

      // 1569*31 = 48639, and mod 100 that is 39, so id 12 is sampled only when the rate exceeds
      // 0.39.
      val bucket = (hash.absoluteValue * 31) % 100
      val percentile = bucket / 100.0
      percentile < sampleRate
    }
  }
}
