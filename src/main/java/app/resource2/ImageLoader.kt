package app.resource2

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Environment
import app.config.AppConfig
import app.log.AppLog
import com.galvetia.bizmob.core.application.BMCInit
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

object ImageLoader {

    const val MODE_LOCAL = 1
    const val MODE_ASSETS = 2
    const val MODE_HTTP = 3
    const val MODE_EXTERNAL = 4
    const val MODE_ABSOLUTE = 5

    private var ASSET_ROOT = "file:///android_asset/"
    var ROOT_PATH = "/data/data/com.example.app/"

    /**
     * Evaluated once, when the object is first initialised, from the device's external storage
     * root.
     */
    private var ROOT_EXTERNAL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/"

    /**
     * This is joined directly between ROOT_EXTERNAL_PATH and CONTENT_ROOT, so it must end with
     * "/"; the default value does.
     */
    var EXTERNAL_RESOURCE_URL: String? = "bizMOB/"       // 외부 리소스 폴더 이름
    /**
     * With this empty default, absolute mode yields "/" followed by src.
     */
    private var ABSOLUTE_URL: String? = ""

    /**
     * Target density given to every BitmapDrawable built here, which governs how it is scaled when
     * drawn.
     */
    private var screenDensity = 240

    var CONTENT_ROOT = "contents"

    @JvmStatic
    fun setExternalResourceUrl(url: String?) {
        ImageLoader.EXTERNAL_RESOURCE_URL = url
    }

    fun getAbsoluteUrl(): String? {
        return ImageLoader.ABSOLUTE_URL
    }

    fun getAssetRoot(): String {
        return ImageLoader.ASSET_ROOT
    }

    fun setAbsoluteUrl(url: String?) {
        ImageLoader.ABSOLUTE_URL = url
    }

    /*
     img url이 http, https로 시작하면 url경로의 이미지를 가져오고, 그 외에는 mode 에 따라 이미지를 가져온다.
     */
    fun loadDrawable(mode: Int, src: String?, context: Context): Drawable? {
        // A null src returns null before any mode is consulted.
        var src = src ?: return null
        var drawable: Drawable? = null

        if (src.startsWith("http://") || src.startsWith("https://")) {
            drawable = loadHttpDrawable(src, context)
        } else {
            when (mode) {
                // Example: with the default folder, src "a.png" reads <external
                // root>/bizMOB/contents/a.png.
                MODE_EXTERNAL -> drawable = loadLocalDrawable(ROOT_EXTERNAL_PATH + EXTERNAL_RESOURCE_URL + CONTENT_ROOT + "/" + src, context)
                MODE_LOCAL    -> drawable = loadLocalDrawable(ROOT_PATH + CONTENT_ROOT + "/" + src, context)
                MODE_ASSETS   -> drawable = loadAssetDrawable(CONTENT_ROOT + "/" + src, context)
                MODE_HTTP -> {
                    val config = AppConfig.getInstance(context)!!
                    drawable = loadHttpDrawable(config.getBaseUrl() + src, context)
                }
                MODE_ABSOLUTE -> {
                    // Throws if ABSOLUTE_URL was set to null. Example: base "x" and src "a.png"
                    // give "x/a.png".
                    var newUrl = ABSOLUTE_URL!!

                    if (!newUrl.endsWith("/")) {
                        newUrl += "/"
                    }

                    newUrl += src
                    drawable = loadHttpDrawable(newUrl, context)
                }
                else -> drawable = loadLocalDrawable(ROOT_PATH + CONTENT_ROOT + "/" + src, context)
            }
        }
        return drawable
    }

    /**
     * assets 의 이미지를 읽어온다.
     *
     * @param src 이미지 경로.
     * @return src 가 null 이면 null 반환.
     */
    fun loadAssetDrawable(src: String?, context: Context): Drawable? {
        try {
            val res = context.resources
            // use closes the asset stream after decoding. Only a NullPointerException, as from a
            // null src, yields null, so the IOException for a missing asset propagates to the
            // caller.
            val bitmap = context.assets.open(src!!).use { BitmapDrawable(res, it) }
            bitmap.setTargetDensity(screenDensity)
            return bitmap
        } catch (e: NullPointerException) {
            return null
        }

    }

    /**
     * 로컬 저장소의 이미지 파일을 읽어온다.
     *
     * @param src 이미지 경로.
     * @throws FileNotFoundException 파일이 없는 경우.
     */
    @Throws(FileNotFoundException::class)
    fun loadLocalDrawable(src: String?, context: Context): Drawable? {
        // A null src or a missing file makes File or FileInputStream throw; this method never
        // returns null for those cases.
        val bitmap = FileInputStream(File(src)).use { BitmapDrawable(context.resources, it) }
        bitmap.setTargetDensity(screenDensity)
        return bitmap
    }

    /**
     * mode 에 따라 이미지 경로를 url 로 바꾼다.
     */
    fun resolveUrl(mode: Int, url: String): String {
        var url = url

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            when (mode) {
                MODE_LOCAL -> {
                    AppLog.info("ImageUtil", "file:///" + ROOT_PATH + CONTENT_ROOT + "/" + url)
                    url = "file://" + ROOT_PATH + CONTENT_ROOT + "/" + url
                }
                MODE_EXTERNAL -> {
                    AppLog.info("ImageUtil", ROOT_EXTERNAL_PATH + EXTERNAL_RESOURCE_URL + CONTENT_ROOT + "/" + url)
                    url = "file://" + ROOT_EXTERNAL_PATH + EXTERNAL_RESOURCE_URL + CONTENT_ROOT + "/" + url
                }
                MODE_ASSETS -> {
                    AppLog.info("ImageUtil", ASSET_ROOT + CONTENT_ROOT + "/" + url)
                    url = ASSET_ROOT + CONTENT_ROOT + "/" + url
                }
                MODE_HTTP -> {
                    // Uses the app-wide context from BMCInit, so this throws if that context or
                    // the config is unset.
                    AppLog.info("ImageUtil", AppConfig.getInstance(BMCInit.context!!)!!.getBaseUrl() + url)
                    url = AppConfig.getInstance(BMCInit.context!!)!!.getBaseUrl() + url
                }
                MODE_ABSOLUTE -> {
                    AppLog.info("ImageUtil", url)
                    // "/" is added only when the base lacks one, matching loadDrawable's absolute
                    // branch.
                    url = ABSOLUTE_URL!!.let { if (it.endsWith("/")) it else "$it/" } + url
                }
                else -> {
                    AppLog.info("ImageUtil", "file:///" + ROOT_PATH + CONTENT_ROOT + "/" + url)
                    url = "file://" + ROOT_PATH + CONTENT_ROOT + "/" + url
                }
            }
        }

        return url
    }

    /**
     * Http로 이미지 리소스를 읽어온다.
     *
     * @param url 이미지 경로.
     * @return IOException 외의 오류가 나면 null 반환.
     */
    fun loadHttpDrawable(url: String?, context: Context): Drawable? {
        AppLog.info("resource URL", "resource URL : $url")
        var `in`: InputStream? = null
        var bitmap: BitmapDrawable? = null
        // An IOException from parsing, connecting or reading is rethrown to the caller. Any other
        // exception is printed and null is returned, and the stream is closed in finally either
        // way.
        try {
            val uri = URL(url)
            val con = uri.openConnection() as HttpURLConnection
            con.connect()
            `in` = con.inputStream
            bitmap = BitmapDrawable(context.resources, `in`)
            bitmap.setTargetDensity(screenDensity)
        } catch (e: IOException) {
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            `in`?.close()
        }
        return bitmap
    }
}
