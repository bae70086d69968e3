package scratch

import com.galvetia.bizmob.core.application.BMCInit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import play.AppHost

@RunWith(RobolectricTestRunner::class)
class ScratchTest {
    @Test fun explore() {
        AppHost.start()
        val act = AppHost.controller.get()
        val f = com.galvetia.bizmob.view.LauncherFragment()
        f.arguments = android.os.Bundle().apply { putString("orientation", "portrait"); putString("page_name", "index"); putString("callback", "onReady") }
        act.supportFragmentManager.beginTransaction().replace(app.resource2.ResourceIds.getViewId(act, "content_frame"), f, "center").commitNow()
        BMCInit.fragmentList.clear(); BMCInit.addFragment(f)
        AppHost.settle()
        println("FRAGMENTS=" + BMCInit.fragmentList.map { it.javaClass.simpleName })
        AppHost.call("""{"id":"KAKAO","param":{"type":"login","callback":"cbK"}}""")
        AppHost.call("""{"id":"NAVER","param":{"type":"login","callback":"cbN"}}""")
        AppHost.call("""{"id":"BRAZE","param":{"type":"log_event","callback":"cbB","data":{"event_name":"e1","properties":{"a":1}}}}""")
        AppHost.call("""{"id":"APPSFLYER","param":{"type":"log_event","callback":"cbA","data":{"event_name":"e1","properties":{"a":1}}}}""")
        AppHost.call("""{"id":"ONELINK","param":{"callback":"cbO","one_link_template":"AbCd","deep_link_value":"menu","options":{"af_og_title":"T"}}}""")
        AppHost.call("""{"id":"AMPLITUDE","param":{"type":"get_ids","callback":"cbM"}}""")
        AppHost.runUntil(5000) { false }
        println("TRANSCRIPT\n" + AppHost.transcript.joinToString("\n"))
    }
}
