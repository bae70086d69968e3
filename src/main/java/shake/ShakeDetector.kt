/*
 * Turns accelerometer events into shake callbacks: each reading is scaled to g units, its
 * magnitude is compared with a threshold, and the one registered listener is told at most once per
 * skip window. setOnShakeListener must run before the first strong reading, because the lateinit
 * listener would otherwise throw.
 */
package shake

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.sqrt

object ShakeDetector : SensorEventListener {
    private lateinit var onShakeListener: OnShakeListener
    private var mShakeTime: Long = 0
    /**
     * Minimum gap in milliseconds between two reported shakes, measured on the wall clock.
     */
    private const val SHAKE_SKIP_TIME = 1000
    // 1G = 9.80665f
    private const val SHAKE_THRESHOLD_GRAVITY = 2.7f

    interface OnShakeListener {
        fun onShake()
    }

    fun setOnShakeListener(onShakeListener: OnShakeListener) {
        ShakeDetector.onShakeListener = onShakeListener
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event?.let {
            event.sensor?.let { sensor ->
                if (sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    val x = event.values?.get(0) ?: 0f
                    val y = event.values?.get(1) ?: 0f
                    val z = event.values?.get(2) ?: 0f

                    val gX = x / SensorManager.GRAVITY_EARTH
                    val gY = y / SensorManager.GRAVITY_EARTH
                    val gZ = z / SensorManager.GRAVITY_EARTH

                    // Vector length in g; a still phone reading (0, 0, 9.81) gives about 1.0, well
                    // under 2.7.
                    val gForce = sqrt(gX * gX + gY * gY + gZ * gZ)

                    if (gForce > SHAKE_THRESHOLD_GRAVITY) {
                        val now = System.currentTimeMillis()

                        // mShakeTime starts at 0, so the first strong reading always fires; it is
                        // only updated when a shake is reported.
                        if (now - mShakeTime >= SHAKE_SKIP_TIME) {
                            onShakeListener.onShake()
                            mShakeTime = now
                        }
                    }
                }
            }
        }
    }
}
