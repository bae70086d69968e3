/*
 * Static state behind @JvmStatic accessors for Java callers. The getters that use a context
 * dereference BMCInit.context with !!, so they throw while it is unset.
 */
package path

import app.log.AppLog
import app.resource2.ImageLoader
import com.galvetia.bizmob.core.application.BMCInit
import java.io.File
import java.util.Locale

/**
 * The app's folders, its locale and its build mode, in one place.
 */
object AppPathProvider {
    /** The app's locale (e.g. "ko_KR"), saved by BMCInit.saveLocale and read by attachBaseContext. */
    @JvmField
    var LOCALE: String = Locale.getDefault().toString()

    /**
     * False until setReleaseMode is called.
     */
    private var releaseMode = false

    @JvmStatic
    fun setReleaseMode(release: Boolean) { releaseMode = release }

    @JvmStatic
    fun isReleaseMode(): Boolean = releaseMode

    /** The app's data folder, under which relative file names are taken. */
    @JvmStatic
    fun getBasePath(): String = BMCInit.context!!.applicationInfo.dataDir

    /** Set for the time of a download; setting the default back clears it. */
    private var downloadPath: String? = null

    @JvmStatic
    fun getDownloadPath(): String = downloadPath ?: (ImageLoader.ROOT_PATH + "download/")

    @JvmStatic
    fun setDownloadPath(path: String) { downloadPath = path.takeIf { it != ImageLoader.ROOT_PATH + "download/" } }

    /** The app server's scheme, from the settings' SSL switch. */
    @JvmStatic
    fun getProtocol(): String = if (app.config.AppConfig.getInstance(BMCInit.context!!).serverSSL) "https" else "http"

    @JvmStatic
    val rootPath: String get() = getDownloadPath()

    @JvmStatic
    fun getDirectory(): File = BMCInit.context!!.filesDir

    @JvmStatic
    val cachePath: File get() = BMCInit.context!!.cacheDir

    @JvmStatic
    fun makeDirectory(path: String): Boolean = File(path).let { it.isDirectory || it.mkdirs() }

    @JvmStatic
    fun getLogLevel(): Int = AppLog.logLevel
}
