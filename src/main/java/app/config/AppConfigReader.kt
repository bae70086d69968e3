/*
 * Loads a JSON configuration document from the source chosen by the stored contents mode and
 * copies the values of one environment section into AppConfig fields, the session observer and the
 * HTTP timeout settings. applyConfig drives the flow: it calls fetchConfig, which reads a file, an
 * asset or a synchronous HTTP response and relies on readStream to turn streams into text. The
 * selected section is kept in AppConfig.APP_CONFIG_JSON, and every later step reads from that
 * shared field. In the HTTP modes the request blocks the calling thread until it finishes.
 */
package app.config

import android.content.Context
import android.provider.Settings
import android.text.TextUtils
import app.log.AppLog
import app.resource2.ImageHelper
import app.resource2.ImageLoader

import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.util.CryptoUtil
import com.galvetia.bizmob.core.util.http.BaseHttpService
import com.galvetia.bizmob.core.util.http.HttpRetrofitService
import com.galvetia.bizmob.core.util.session.SessionObserver
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.net.URI
import json.*
import json.JsonObject2

/**
 * Stateless apart from CONTENTS_MODE, so both public entry points can be called repeatedly.
 */
object AppConfigReader {

    const val TAG = "AppConfigReader"

    /**
     * These values are compared with the integer parsed from AppConfig's contents-mode string in
     * fetchConfig; for example, the string "3" selects the HTTP branch.
     */
    const val MODE_LOCAL = 1
    const val MODE_ASSETS = 2
    const val MODE_HTTP = 3
    const val MODE_EXTERNAL = 4
    const val MODE_ABSOLUTE = 5

    /**
     * Only the local-file branch of fetchConfig reads this. Nothing in this object assigns it, so
     * it stays MODE_LOCAL.
     */
    private var CONTENTS_MODE = MODE_LOCAL

    @JvmStatic
    fun applyConfig(context: Context, url: String): Boolean {

        // A null from fetchConfig covers every fetch failure, since fetchConfig swallows its
        // exceptions.
        var config: JsonObject2 = fetchConfig(context, url) ?: return false

        try {

            // select the config section for the build mode
            if (!TextUtils.isEmpty(AppConfig.CONFIG_NAME)) {
                // A non-empty CONFIG_NAME that exists as a key wins regardless of build mode. For
                // example, CONFIG_NAME "QA" with a top-level "QA" object selects that object.
                // Otherwise selection falls back to the build-mode mapping below.
                if (config.has(AppConfig.CONFIG_NAME)) {
                    AppConfig.APP_CONFIG_JSON = config.getJSONObject(AppConfig.CONFIG_NAME)
                } else if (BMCInit.BUILD_MODE == "dev") {
                    // The build mode "dev" prefers SIT over DEVELOPMENT, "stg" and "uat" both map
                    // to UAT, and any other value tries PROD and then PRODUCTION. If no key
                    // matches, APP_CONFIG_JSON keeps whatever value it already held.
                    if (config.has("SIT"))
                        AppConfig.APP_CONFIG_JSON = config.getJSONObject("SIT")
                    else if (config.has("DEVELOPMENT"))
                        AppConfig.APP_CONFIG_JSON = config.getJSONObject("DEVELOPMENT")
                } else if (BMCInit.BUILD_MODE == "stg" || BMCInit.BUILD_MODE == "uat") {
                    if (config.has("UAT"))
                        AppConfig.APP_CONFIG_JSON = config.getJSONObject("UAT")
                } else {
                    if (config.has("PROD"))
                        AppConfig.APP_CONFIG_JSON = config.getJSONObject("PROD")
                    else if (config.has("PRODUCTION"))
                        AppConfig.APP_CONFIG_JSON = config.getJSONObject("PRODUCTION")
                }
            } else {
                // When CONFIG_NAME is empty, the same build-mode mapping applies directly.
                if (BMCInit.BUILD_MODE == "dev") {
                    if (config.has("SIT"))
                        AppConfig.APP_CONFIG_JSON = config.getJSONObject("SIT")
                    else if (config.has("DEVELOPMENT"))
                        AppConfig.APP_CONFIG_JSON = config.getJSONObject("DEVELOPMENT")
                } else if (BMCInit.BUILD_MODE == "stg" || BMCInit.BUILD_MODE == "uat") {
                    if (config.has("UAT"))
                        AppConfig.APP_CONFIG_JSON = config.getJSONObject("UAT")
                } else {
                    if (config.has("PROD"))
                        AppConfig.APP_CONFIG_JSON = config.getJSONObject("PROD")
                    else if (config.has("PRODUCTION"))
                        AppConfig.APP_CONFIG_JSON = config.getJSONObject("PRODUCTION")
                }
            }

            // Apply config variables
            if (AppConfig.APP_CONFIG_JSON != null) {

                // get settings info
                if (AppConfig.APP_CONFIG_JSON!!.has("SETTINGS")) {
                    // Every section and key is optional, so an absent key leaves the corresponding
                    // AppConfig value unchanged.
                    var json_settings = AppConfig.APP_CONFIG_JSON!!.getJSONObject("SETTINGS")
                    if(json_settings.has("TYPE")) {
                        // Only the exact string "B2C" sets true. Any other TYPE value, including
                        // "b2c", sets false.
                        AppConfig.IS_B2C = json_settings.getString("TYPE") == "B2C"
                    }
                    if(json_settings.has("NOTICE_USE")) {
                        AppConfig.USE_NOTICE = json_settings.getBoolean("NOTICE_USE")
                    }

                }

                // get security info
                if (AppConfig.APP_CONFIG_JSON!!.has("SECURITY")) {
                    var json_security = AppConfig.APP_CONFIG_JSON!!.getJSONObject("SECURITY")
                    if(json_security.has("ROOTING")) {
                        AppConfig.CHECK_ROOTED = json_security.getBoolean("ROOTING")
                    }
                    if(json_security.has("APP_INTEGRITY")) {
                        AppConfig.CHECK_APP_HASH = json_security.getBoolean("APP_INTEGRITY")
                    }
                    if(json_security.has("CONTENTS_INTEGRITY")) {
                        AppConfig.CHECK_CONTENTS_INTEGRITY = json_security.getBoolean("CONTENTS_INTEGRITY")
                    }
                    if(json_security.has("INACTIVITY_SECONDS")) {
                        // INACTIVITY_SECONDS is passed to SessionObserver unchanged, with no unit
                        // conversion here.
                        SessionObserver.setTime(json_security.getInt("INACTIVITY_SECONDS"))
                    }
                }

                // get webview info
                if (AppConfig.APP_CONFIG_JSON!!.has("WEBVIEW")) {
                    var json_webview = AppConfig.APP_CONFIG_JSON!!.getJSONObject("WEBVIEW")
                    if(json_webview.has("BACKGROUNDCOLOR")) {
                        var webviewBackGroundcolor = json_webview.getJSONObject("BACKGROUNDCOLOR")
                    }
                }

                // get network info
                if (AppConfig.APP_CONFIG_JSON!!.has("NETWORK")) {
                    var json_network = AppConfig.APP_CONFIG_JSON!!.getJSONObject("NETWORK")
                    if(json_network.has("FILE")) {
                        var files = json_network.getJSONObject("FILE")
                        if(files.has("CONNECT")) {
                            // Seconds are converted to milliseconds in Long arithmetic, so
                            // "CONNECT": 10 becomes 10000L.
                            BaseHttpService.setFileConnectionTimeout(files.getInt("CONNECT") * 1000L)
                        }
                        if(files.has("READ")) {
                            BaseHttpService.setFileSocketTimeout(files.getInt("READ") * 1000L)
                        }
                    }
                    // API timeouts are set separately from the FILE timeouts above.
                    if(json_network.has("API")) {
                        var api = json_network.getJSONObject("API")
                        if(api.has("CONNECT")) {
                            BaseHttpService.setConnectionTimeout(api.getInt("CONNECT") * 1000L)
                        }
                        if(api.has("READ")) {
                            BaseHttpService.setSocketTimeout(api.getInt("READ") * 1000L)
                        }
                    }

                    // When both spellings are present, the first key checked here wins and the
                    // other is ignored.
                    if(json_network.has("ENCRYPTION_USE")) {
                        AppConfig.USE_ENCRYPTED_COMM = json_network.getBoolean("ENCRYPTION_USE")
                    } else if(json_network.has("ENCRYPTIION_USE")) {                          // misspelled key variant
                        AppConfig.USE_ENCRYPTED_COMM = json_network.getBoolean("ENCRYPTIION_USE")
                    }
                    if(json_network.has("ENCRYPTION_EXPIRED_TIME")) {
                        // The value is read as a long and stored without conversion.
                        AppConfig.TOKEN_EXPIRED_TIME = json_network.getLong("ENCRYPTION_EXPIRED_TIME")
                    } else if(json_network.has("ENCRYPTIION_EXPIRED_TIME")) {                 // misspelled key variant
                        AppConfig.TOKEN_EXPIRED_TIME = json_network.getLong("ENCRYPTIION_EXPIRED_TIME")
                    }
                    if(json_network.has("DETECT_STAUTS")) {
                        // The key must appear in the document spelled exactly as written here.
                        AppConfig.USE_NETWORK_STATUS_CHECKER = json_network.getBoolean("DETECT_STAUTS")
                    }
                }

                // get tester info
                if (AppConfig.APP_CONFIG_JSON!!.has("TESTER")) {
                    val tester = AppConfig.APP_CONFIG_JSON!!.getJSONObject("TESTER")
                    if (tester.has("DEVICE_ID")) {
                        // The device ID goes through the same steps the TESTER list must reflect:
                        // first optional encryption, then an optional "andbz_" prefix. With both
                        // flags on, a listed entry must read "andbz_" followed by the encrypted
                        // ID.
                        var androidID = Settings.Secure.getString(
                            context.getContentResolver(),
                            Settings.Secure.ANDROID_ID
                        )
                        if(BMCInit.encryptDeviceId) {
                            androidID = CryptoUtil.encrypt(androidID!!)
                        }
                        if(BMCInit.useAndbzDeviceId) {
                            androidID = "andbz_" + androidID
                        }

                        var tester = AppConfig.APP_CONFIG_JSON!!.getJSONObject("TESTER")
                        if (tester.has("DEVICE_ID")) {
                            var testerArray = tester.getJSONArray("DEVICE_ID")
                            val selectedCount = testerArray.length()
                            for (i in 0 until selectedCount) {
                                // The comparison uses equals, so only string elements identical to
                                // the transformed ID match. A match sets appTester to true, and no
                                // path here ever resets it to false.
                                if (testerArray.get(i) == androidID) {
                                    var storage = BMCManager.getStorage()
                                    storage!!.appTester = true
                                }
                            }
                        }
                    }
                }

                if(AppConfig.APP_CONFIG_JSON!!.has("PUSH")) {
                    var json_push = AppConfig.APP_CONFIG_JSON!!.getJSONObject("PUSH")
                    if(json_push.has("URL")) {
                        // The push URL is stored as given, without validation.
                        AppConfig.PUSH_URL = json_push.getString("URL")
                    }
                }

                if(AppConfig.APP_CONFIG_JSON!!.has("SPLASH")) {
                    var json_splash = AppConfig.APP_CONFIG_JSON!!.getJSONObject("SPLASH")
                    if(json_splash.has("TIMEOUT")) {
                        // The splash timeout is stored as an int without unit conversion.
                        AppConfig.SPLASH_TIMEOUT = json_splash.getInt("TIMEOUT")
                    }
                }

            } else {
                // Reached when neither the named section nor any build-mode section was found.
                return false
            }
        } catch (e: Exception) {
            // For example, a key that is present but holds the wrong type throws here, and the
            // method reports false.
            e.printStackTrace()
            return false
        }

        return true
    }

    /**
     * Returns the parsed JSON, or null on a missing file, a timeout, an unsuccessful HTTP
     * response, a parse error or an unrecognised mode.
     */
    fun fetchConfig(context: Context, url: String): JsonObject2? {

        AppLog.debug(TAG, "JSONUTIL: path = " + url)
        var json: JsonObject2? = null

        try {
            val appConfig = AppConfig.getInstance(context)!!

            val mode = appConfig.getContentsMode()!!
            // A non-numeric mode string throws NumberFormatException, which the general catch
            // turns into null. A number outside 1 to 5 matches no branch and also yields null.
            val config_mode = Integer.parseInt(mode)

            AppLog.error(TAG, "JSONUTIL: mode = " + config_mode)

            when (config_mode) {

                MODE_LOCAL -> {
                    val url_path = ImageLoader.resolveUrl(CONTENTS_MODE, url)
                    // File(URI) accepts only an absolute "file:" URI, so the resolved string must
                    // have that form or an IllegalArgumentException is caught below.
                    val file = File(URI.create(url_path))
                    val fis = FileInputStream(file)

                    val body = readStream(fis)
                    json = JsonObject2(body)

                    fis.close()
                }

                MODE_ASSETS -> {
                    val assetManager = context.assets
                    // The url argument is relative to the assets "contents" folder, so
                    // "config.json" opens "contents/config.json".
                    val ins = assetManager.open("contents/$url")
                    val body = readStream(ins)
                    json = JsonObject2(body)

                    ins.close()
                }

                MODE_HTTP -> {
                    var appConfig = AppConfig.getInstance(context)!!
                    // This branch ignores the url argument and requests the configuration from the
                    // server URL through getAppConfig.
                    val service = HttpRetrofitService.createInterface(appConfig.getServerUrl())
                    val call = service.getAppConfig()!!
                    val response = call.execute()
                    // A non-2xx response leaves json null. The body's toString() text is what gets
                    // parsed.
                    if (response.isSuccessful) {
                        json = JsonObject2(response.body().toString())
                    }
                }

                MODE_EXTERNAL -> {
                    // This branch works like the local one, but the path is resolved with
                    // MODE_EXTERNAL.
                    val url_path = ImageLoader.resolveUrl(MODE_EXTERNAL, url)
                    val file = File(URI.create(url_path))
                    val fis = FileInputStream(file)

                    val body = readStream(fis)
                    json = JsonObject2(body)

                    fis.close()
                }

                MODE_ABSOLUTE -> {
                    // The trailing slash is appended because Retrofit requires base URLs to end
                    // with "/".
                    val service = HttpRetrofitService.createInterface("${ImageLoader.getAbsoluteUrl()}/")

                    val call = service.getAppConfig()!!
                    val response = call.execute()
                    if (response.isSuccessful) {
                        json = JsonObject2(response.body().toString())
                        AppLog.info(TAG, "JSONUTIL: json = " + json)
                    }
                }
            }

        } catch (e: FileNotFoundException) {

            // This also catches missing asset files, because AssetManager.open reports them as
            // FileNotFoundException.
            AppLog.info(TAG, "FileNotFoundException : " + ImageHelper.resolvePath(url))

        } catch (e: SocketTimeoutException) {

            // Timeouts are expected from the two HTTP branches.
            AppLog.info(TAG, "Can't Connect : " + ImageHelper.resolvePath(url))

        } catch (e: Exception) {
            e.printStackTrace()
        }

        AppLog.error("Test", "json = $json")
        return json
    }

    /**
     * Reads the stream in 4096-byte chunks until read returns -1. It does not close the stream,
     * which stays with the caller. On an IOException it returns whatever was read before the
     * failure.
     */
    fun readStream(ins: InputStream): String {
        val sb = ByteArrayOutputStream()

        try {
            val buffer = ByteArray(4096)

            while (true) {
                val length = ins.read(buffer)
                if (length == -1) {
                    break
                }
                // skip chunks that hold only a single whitespace control character
                if(String(buffer, 0, length) == "\n" || String(buffer, 0, length) == "\t" || String(buffer, 0, length) == "\r")   continue

                sb.write(buffer, 0, length)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // ByteArrayOutputStream.toString() decodes the bytes with the platform default charset.
        return sb.toString()
    }
}
