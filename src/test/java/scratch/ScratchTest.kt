package scratch

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.galvetia.bizmob.fcm.BMFirebaseMessagingService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    @Test fun explore() {
        val app = RuntimeEnvironment.getApplication()
        val svc = Robolectric.buildService(BMFirebaseMessagingService::class.java).create().get()
        val intent = Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", "T").putExtra("body", "B").putExtra("k", "v")
        svc.handleIntent(intent)
        shadowOf(Looper.getMainLooper()).idle()
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        println("CHANNELS=" + nm.notificationChannels.map { it.id })
        val n = shadowOf(nm).allNotifications
        println("NOTIFS=" + n.size + " " + n.firstOrNull()?.channelId)
        n.firstOrNull()?.contentIntent?.send()
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        println("STARTED=" + started + " extras=" + started?.extras?.keySet()?.map { it + "=" + started.extras!!.get(it) })
    }
}
