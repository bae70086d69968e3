/*
 * Feeds sensor events straight into ShakeDetector.onSensorChanged and counts the shakes its
 * listener reports.
 */
package shake

import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ShakeDetectorTest {
    @Test
    fun reportsAShakeAboveTheThresholdOncePerSecond() {
        var shakes = 0
        ShakeDetector.setOnShakeListener(object : ShakeDetector.OnShakeListener {
            override fun onShake() { shakes++ }
        })
        val g = SensorManager.GRAVITY_EARTH
        fun send(type: Int, vararg values: Float) =
            ShakeDetector.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), values).build())

        // Accelerometer vector lengths here are 1g and about 2.45g, and the gyroscope event is a
        // different sensor type; none of them counts as a shake.
        send(Sensor.TYPE_ACCELEROMETER, 0f, 0f, g)
        send(Sensor.TYPE_ACCELEROMETER, g, 2 * g, g)
        send(Sensor.TYPE_GYROSCOPE, 30 * g, 30 * g, 30 * g)
        assertEquals(0, shakes)

        // Lengths of about 3.2g and 3g arrive together, and only one shake is reported.
        send(Sensor.TYPE_ACCELEROMETER, 2 * g, 2 * g, 1.5f * g)
        send(Sensor.TYPE_ACCELEROMETER, 3 * g, 0f, 0f)
        assertEquals(1, shakes)
    }
}
