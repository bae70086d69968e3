/*
 * Starts the app's launcher activity under Robolectric, drives its main looper in steps of 100 ms,
 * and acts as the user and the page through touches, clicks, back presses and bridge calls. Every
 * step drains the activities that were started, returns the results of screens that have finished,
 * and records new toasts and dialogs in a shared transcript that tests search. start resets all
 * per-run state and must come first, because every other action goes through controller. settle
 * and runUntil pace the tests: the first waits until the transcript stops growing, the second
 * until a condition holds.
 */
package play

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.provider.ContactsContract
import android.provider.Settings
import androidkeystore.AndroidKeyStoreProvider
import contactsprovider.ContactsProvider
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.amplitude.android.plugins.SessionReplayPlugin
import com.galvetia.bizmob.burgerking.Init
import com.galvetia.bizmob.burgerking.SlideFragmentActivity
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import monitoringserver.MonitoringServer
import java.io.File
import java.time.Duration
import java.util.Collections

/**
 * The host that Android would be: starts the app as Android does (the manifest's Application,
 * then the launcher activity), runs its main thread while its plugins work in the background,
 * plays the page's part on the bridge, and keeps a transcript of what the native side did.
 */
object AppHost {
    /**
     * Synchronized because plugins working on background threads record lines too.
     */
    val transcript: MutableList<String> = Collections.synchronizedList(ArrayList())
    /**
     * Set by start; any use before the first start throws.
     */
    lateinit var controller: ActivityController<SlideFragmentActivity>

    fun record(line: String) {
        transcript.add(line)
    }

    /** The monitoring stand-in, when one runs. */
    var monitoring: MonitoringServer? = null
    private var handlerBefore: Thread.UncaughtExceptionHandler? = null

    /**
     * Runs the monitoring stand-in with the data folder [dir] on the port of monitoring.xml before
     * the app is created (from a @BeforeClass): the app's SDK asks for its setting as the app
     * starts. Each record its collector receives goes into the transcript.
     */
    fun startMonitoring(dir: File) {
        // Saved before monitoring starts, so start can tell when the SDK has installed its own
        // crash handler.
        handlerBefore = Thread.getDefaultUncaughtExceptionHandler()
        monitoring = MonitoringServer(dir) { sent ->
            val kind = listOf("error", "resource", "view", "session").first { sent.has(it) }
            record("eum  $kind ${sent.get(kind)}")
        }.start()
    }

    /** Starts the launcher activity (with the intent, if given) and runs it until it settles. */
    fun start(intent: Intent? = null): SlideFragmentActivity {
        // Each test is a new process: its page stack starts empty.
        BMCInit.fragmentList.clear()
        // What the device has: its own id, its key store and its contacts.
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // Sets an id only when the device has none, leaving an existing one alone.
        if (Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        }
        AndroidKeyStoreProvider.install()
        Robolectric.setupContentProvider(ContactsProvider::class.java, ContactsContract.AUTHORITY)
        // Clears what the previous run left, so matches only see this run.
        transcript.clear()
        screens.clear()
        toasts = 0
        lastDialog = null
        // With monitoring on, the SDK sets up in the background once its setting has come; its
        // crash handler is the last thing it sets up.
        if (monitoring?.setting?.optBoolean("eumEnable") == true) runUntil { Thread.getDefaultUncaughtExceptionHandler() !== handlerBefore }
        controller = Robolectric.buildActivity(SlideFragmentActivity::class.java, intent).setup().windowFocusChanged(true) // in front, as Android leaves it
        settle()
        return controller.get()
    }

    /** The page's call, as `window.BMCManager.execPluginWithJSB(json)`. */
    fun call(json: String) {
        record("page $json")
        BMCManager.execPluginWithJSB(json)
        settle()
    }

    /** The page's call of a native object that the app gave it, e.g. `Android.permissionGranted()`. */
    fun callInterface(line: String) {
        record("page $line")
        val (name, method, args) = Regex("""(\w+)\.(\w+)\((.*)\)""").matchEntire(line.trim())!!.destructured
        // The first WebView in the window that has an interface under that name.
        val target = webViews(controller.get().window.decorView).firstNotNullOf { shadowOf(it).getJavascriptInterface(name) }
        // "'a', \"b\"" gives [a, b]; empty parentheses give no arguments, because the empty piece
        // is filtered out.
        val argv = args.split(',').map { it.trim().trim('\'', '"') }.filter { it.isNotEmpty() }
        // Takes the first public method with that name and argument count, and passes every
        // argument as a String.
        target.javaClass.methods.first { it.name == method && it.parameterCount == argv.size }.invoke(target, *argv.toTypedArray())
        settle()
    }

    /** The device's back key, pressed and let go as a user does; a closing app is told. */
    fun back() {
        record("page back")
        val activity = controller.get()
        // Sends both key events, because a back handler may act on either one.
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) activity.dispatchKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_BACK))
        settle()
        if (activity.isFinishing) record("app closed")
    }

    /** A screen that the user opened over the launcher activity: what started it, and how. */
    private class Screen(val activity: Activity, val starter: Activity, val intent: Intent)
    /**
     * Screens opened by touch, in the order they were opened; the last one is in front.
     */
    private val screens = ArrayList<Screen>()
    /**
     * Set by step when an activity other than the launcher is started.
     */
    private var lastStarted: Intent? = null

    /** The screen in front: the last one opened, else the launcher activity. */
    fun screen(): Activity = screens.lastOrNull()?.activity ?: controller.get()

    /**
     * The user's touch with [fingers] fingers on the current screen, put down one after another and
     * lifted, as Android hands it through the window's decor view to the window's callback. A screen
     * that it starts opens in front, as Android opens it, and hands its result back as it finishes.
     */
    fun touch(fingers: Int) {
        record("user touch $fingers")
        val starter = screen()
        val props = Array(fingers) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        // Finger i touches at x = 100 + 100·i, y = 500.
        val coords = Array(fingers) { MotionEvent.PointerCoords().apply { x = 100f + 100 * it; y = 500f } }
        val down = android.os.SystemClock.uptimeMillis()
        // Cleared so that only a start caused by this touch opens a screen.
        lastStarted = null
        // With 2 fingers the order is: 1 down, 2 down, 2 up, 1 up.
        for ((n, up) in (1..fingers).map { it to false } + (fingers downTo 1).map { it to true }) {
            // The first finger uses ACTION_DOWN/ACTION_UP; finger n uses a pointer action with
            // index n−1 shifted in, so finger 2 going down is ACTION_POINTER_DOWN | (1 <<
            // ACTION_POINTER_INDEX_SHIFT).
            val action = if (n == 1) (if (up) MotionEvent.ACTION_UP else MotionEvent.ACTION_DOWN)
                else (if (up) MotionEvent.ACTION_POINTER_UP else MotionEvent.ACTION_POINTER_DOWN) or ((n - 1) shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            // Every event shares the same down time and carries n pointers.
            starter.window.decorView.dispatchTouchEvent(MotionEvent.obtain(down, down, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        settle()
        lastStarted?.let {
            @Suppress("UNCHECKED_CAST") val type = Class.forName(it.component!!.className) as Class<Activity>
            // Robolectric does not open started activities, so the screen is built here and
            // remembered with its starter for the result.
            screens.add(Screen(Robolectric.buildActivity(type, it).setup().get(), starter, it))
        }
    }

    /** The user's tap on the current screen: on the view whose id is [name], else on the item [name] of the dialog's list. */
    fun click(name: String) {
        record("user click $name")
        val screen = screen()
        val id = screen.resources.getIdentifier(name, "id", screen.packageName)
        // getIdentifier returns 0 for an unknown name, which sends the tap to the dialog's list
        // instead.
        val view = if (id != 0) screen.findViewById<View>(id) else null
        if (view != null) view.performClick() else {
            val list = (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).listView
            // Finds the item by its text; first throws if no item matches.
            val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == name }
            list.performItemClick(list.adapter.getView(i, null, list), i, list.adapter.getItemId(i))
        }
        settle()
    }

    private fun webViews(view: View): List<WebView> = when (view) {
        is WebView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { webViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The session-replay plugin that the app's Init added to its analytics client. */
    fun replayPlugin(): SessionReplayPlugin {
        var plugin: SessionReplayPlugin? = null
        // Goes through the timeline's plugins; the !! below throws if none is a
        // SessionReplayPlugin.
        Init.getAmplitude()!!.timeline.applyClosure { if (it is SessionReplayPlugin) plugin = it }
        return plugin!!
    }

    /** The top page's WebView. */
    fun page(): WebView? = BMCInit.fragmentList.lastOrNull()?.fWebView

    /** Runs the main thread, clock included, until `done` holds or the time is up. */
    fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        // The timeout is wall-clock time, while each step moves the looper's clock 100 ms, so the
        // app's time runs far ahead of the timeout.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            step()
            if (done()) return true
        }
        return false
    }

    /** Runs the main thread until nothing has happened for a while. */
    fun settle(quietMs: Long = 1500) {
        var last = -1
        var quietSince = System.currentTimeMillis()
        // Every new transcript line restarts the quiet period, so settle returns only once nothing
        // has been recorded for quietMs of wall-clock time.
        while (System.currentTimeMillis() - quietSince < quietMs) {
            step()
            if (transcript.size != last) {
                last = transcript.size
                quietSince = System.currentTimeMillis()
            }
        }
    }

    private var toasts = 0
    private var lastDialog: Any? = null

    private fun step() {
        // Runs whatever falls due in the next 100 ms of looper time, then sleeps briefly so
        // background threads can move on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(10)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val started = app.nextStartedActivity ?: break
            // Starts of the launcher itself never count as a screen opened by the user.
            if (started.component.let { it != null && it.className != controller.get().javaClass.name }) lastStarted = started
            // Records the component, or the action when there is none, followed by the data and
            // the extras as a map.
            record("start ${started.component?.className ?: started.action} ${started.dataString ?: ""}${started.extras?.let { b -> b.keySet().associateWith { b.get(it) } } ?: ""}")
            // As Android does, a single-top start of the running launcher reaches it as a new intent.
            if (started.component?.className == controller.get().javaClass.name && started.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0 &&
                !controller.get().isFinishing) controller.newIntent(started)
        }
        // At most one finished screen per step: it is removed and its result is delivered to the
        // screen that started it.
        screens.lastOrNull()?.takeIf { it.activity.isFinishing }?.let {
            screens.remove(it)
            shadowOf(it.starter).receiveResult(it.intent, shadowOf(it.activity).resultCode, shadowOf(it.activity).resultIntent)
        }
        // Only a rise in the shown-toast count adds a line, so each toast is recorded once.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount()
            record("toast ${ShadowToast.getTextOfLatestToast()}")
        }
        val dialog = ShadowDialog.getLatestDialog()
        // Records each dialog once, and only while it is showing.
        if (dialog != null && dialog !== lastDialog && dialog.isShowing) {
            lastDialog = dialog
            record("dialog ${dialogText(dialog)}")
        }
    }

    /**
     * Framework dialogs give their message through the shadow; appcompat dialogs through their
     * message view; other dialogs are named by their class.
     */
    private fun dialogText(dialog: android.app.Dialog): String = when (dialog) {
        is android.app.AlertDialog -> shadowOf(dialog).message?.toString() ?: ""
        is androidx.appcompat.app.AlertDialog ->
            dialog.findViewById<android.widget.TextView>(android.R.id.message)?.text?.toString() ?: ""
        else -> dialog.javaClass.simpleName
    }

}
