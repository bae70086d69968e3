/*
 * Builds a Play services telemetry client through TelemetryClientBuilder and checks how
 * TelemetryRequest.accept fails. An unconnected client gives IllegalStateException, an object that
 * is no client gives ClassCastException, and in both cases the task source stays incomplete.
 * Options of the wrong type make the builder itself throw ClassCastException.
 */
package telemetry

import android.os.Bundle
import android.os.Looper
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.internal.ConnectionCallbacks
import com.google.android.gms.common.api.internal.OnConnectionFailedListener
import com.google.android.gms.common.internal.BaseGmsClient
import com.google.android.gms.common.internal.ClientSettings
import com.google.android.gms.common.internal.TelemetryData
import com.google.android.gms.common.internal.TelemetryLoggingOptions
import com.google.android.gms.tasks.TaskCompletionSource
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TelemetryRequestTest {
    private val callbacks = object : ConnectionCallbacks, OnConnectionFailedListener {
        override fun onConnected(hint: Bundle?) = Unit
        override fun onConnectionSuspended(cause: Int) = Unit
        override fun onConnectionFailed(result: ConnectionResult) = Unit
    }

    /**
     * One callbacks object serves as both connection and failure listener; options are typed Any
     * so a test can pass something that is not TelemetryLoggingOptions.
     */
    private fun build(options: Any) = RuntimeEnvironment.getApplication().let {
        TelemetryClientBuilder().buildClient(it, Looper.getMainLooper(), ClientSettings.createDefault(it), options, callbacks, callbacks)
    }

    @Test
    fun theTaskIsLeftOpenUnlessTheTelemetryServiceTookTheData() {
        val client = build(TelemetryLoggingOptions.builder().build()) as BaseGmsClient<*>
        assertFalse(client.isConnected)
        val source = TaskCompletionSource<Void>()
        assertThrows(IllegalStateException::class.java) { TelemetryRequest(TelemetryData(1, null)).accept(client, source) }
        assertThrows(ClassCastException::class.java) { TelemetryRequest(TelemetryData(1, null)).accept(Any(), source) }
        // Checked after both throws: neither attempt completed the task.
        assertFalse(source.task.isComplete)
        assertThrows(ClassCastException::class.java) { build("not telemetry options") }
    }
}
