/*
 * Sets up the application process once, in onCreate: it picks a build profile from the package
 * name, fills the framework's static configuration, clears the external and download folders left
 * from earlier runs, and creates the push notification channel. It then configures the Braze,
 * AppsFlyer, Amplitude, Quavifen, EumSdk, Kakao and Naver SDKs. Deep links from Braze pushes and
 * from AppsFlyer both end in startLauncherActivity, which brings up the launcher activity with the
 * JavaScript callback name "bkr.deepLink" and a JSON string of parameters as extras. Device ID
 * work runs on a separate thread, and its results reach Braze and AppsFlyer through the companion
 * helpers. The Amplitude client is kept in a companion field so other code can reach it through
 * getAmplitude.
 */
package com.galvetia.bizmob.burgerking

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.app.NotificationChannel
import androidx.multidex.MultiDex
import app.config.AppConfig
import app.file.FileUtil
import app.log.AppLog
import naver.NaverAuthHelper
import com.amplitude.common.Logger
import path.AppPathProvider
import app.resource2.ImageHelper
import app.resource2.ImageLoader
import app.resource2.ResourceIds
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkListener
import com.appsflyer.deeplink.DeepLinkResult
import com.braze.Braze
import com.braze.BrazeActivityLifecycleCallbackListener
import com.braze.IBrazeDeeplinkHandler
import com.braze.configuration.BrazeConfig
import com.braze.enums.Channel
import com.braze.support.BrazeLogger
import com.braze.ui.BrazeDeeplinkHandler
import com.braze.ui.actions.UriAction
import com.braze.ui.inappmessage.BrazeInAppMessageManager
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.kakao.sdk.common.KakaoSdk
import com.galvetia.bizmob.core.application.BMCInit
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.provider.BMCLocalFileProvider
import com.galvetia.bizmob.core.util.AppUtil
import com.galvetia.bizmob.core.util.ViewerConnection
import com.galvetia.bizmob.fcm.BMFirebaseMessagingService
import com.galvetia.bizmob.view.BaseWebFragment
import com.galvetia.bizmob.view.DummyActivity
import com.galvetia.bizmob.view.SplashFragment
import json.*
import json.JsonObject2
import java.io.File
import java.net.URLDecoder
import java.util.Locale

class Init : BMCInit() {
    /**
     * Set to the app's private data directory plus a trailing slash at the start of onCreate; the
     * file provider, the image loader and the download folder path all build on it.
     */
    private var URI_PREFIX: String = ""
    private var URI_LOCALFILE: String = ""


    /**
     * Puts external_callback in the intent only when it is non-empty. external_data is put
     * whenever it is non-null, so an empty string still reaches the activity.
     */
    private fun startLauncherActivity(external_callback: String, external_data: String?) {
        val intent = Intent(this, BMCInit.LAUNCHER_ACTIVITY)
        // NEW_TASK is required because the activity is started from the application context rather
        // than from an activity. SINGLE_TOP hands the intent to a launcher instance that is
        // already on top instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        if(!TextUtils.isEmpty(external_callback)){
            intent.putExtra("external_callback", external_callback)
        }
        if(external_data != null){
            intent.putExtra("external_data", external_data)
        }
        startActivity(intent)
    }

    override fun attachBaseContext(base: Context){
        super.attachBaseContext(base)

        // multidex 사용시 multidex를 설정 해준다.
        // 설정을 해주지 않아도 되는 단말의 경우 무시해준다.
        MultiDex.install(this)
    }

    /**
     * The steps run in order: framework statics first, then super.onCreate(), then the
     * storage-dependent settings, cleanup, the push channel and finally the third-party SDKs.
     */
    override fun onCreate() {
        BIZMOB_FRAMEWORK_VERSION = 400_000_000_000L
        encryptDeviceId = true
        useAndbzDeviceId = true

        URI_PREFIX = applicationInfo.dataDir + "/"
        URI_LOCALFILE = packageName + ".provider"

        // Build mode is chosen by the last segment of the package name
        val packageNames = packageName.split("\\.".toRegex()).toTypedArray()
        // Only the last dot-separated segment of the package name counts. For example, "….tempqa"
        // gives "qa" (CONFIG_NAME "UAT"), "….stg" gives "dev" ("DEVELOPMENT"), and any unlisted
        // suffix gives "release" ("PRODUCTION"). A package name without dots is matched as a
        // whole.
        val active_profile = when (packageNames[packageNames.size - 1]) {
            "qa" -> "qa"
            "dev" -> "dev"
            "tempqa" -> "qa"
            "stg" -> "dev"
            "temp" -> "dev"
            else -> "release"
        }

        // Environment Configuration
        AppConfig.CONFIG_NAME = if (active_profile == "dev") {
            "DEVELOPMENT"
        } else if (active_profile == "release") {
            "PRODUCTION"
        } else {
            "UAT"
        }
        AppConfig.IS_AWS = true
        AppConfig.CHECK_ROOTED = true
        // 앱위변조 체크 (proguard 사용시 false)
        AppConfig.CHECK_APP_HASH = false
        AppConfig.STATUS_BAR_MODE = "EXTEND"
        // 상단바가 화이트 모드일 때 글자색을 검정으로 변경
        AppConfig.STATUS_BAR_LIGHT_MODE = true
        AppConfig.IS_B2C = true

        // Framework Configuration
        BUILD_MODE = active_profile
        CONFIG_VERSION = 204
        LAUNCHER_ACTIVITY = SlideFragmentActivity::class.java
        LAUNCHER_FRAGMENT = SplashFragment::class.java
        PUSH_ACTIVITY = DummyActivity::class.java
        MAIN_FRAGMENT = BaseWebFragment::class.java

        // File Provider
        BMCLocalFileProvider.setUriPrefix(URI_PREFIX)
        BMCLocalFileProvider.setLocalFileAuthority(URI_LOCALFILE)

        // Image Loader
        ImageLoader.ROOT_PATH = URI_PREFIX

        // BMCManager.getStorage() is read only after this call.
        super.onCreate()


        // Image Helper Settings
        val storage = BMCManager.getStorage()!!
        // Both !! assertions throw during startup if the storage or its stored image quality is
        // null. The quality string must also parse as an Int, or toInt() throws.
        val imageQuality = storage.getImageQuality()!!
        ImageHelper.applyMode(imageQuality.toInt())

        // Daemon Log
        AppLog.refreshLogLevel()
        AppLog.isWriteFile = false
        // The viewer log connection is attached in every profile except "release", so qa and dev
        // builds both get it.
        if (BUILD_MODE != "release") {
            AppLog.logUtil = ViewerConnection(applicationContext)
            AppLog.logUtil?.setResultListener(BViewerResultListener())
        }

        // Make download path
        AppPathProvider.makeDirectory(
            "${URI_PREFIX}download/"
        )

        // Get download path
        val downloadPath = "${URI_PREFIX}download/"

        // Get download path2
        val externalFilesDir = getExternalFilesDir(null)
        if(externalFilesDir!=null) {
            val downloadPath2 = externalFilesDir.absolutePath
            // Delete external files download folder [/storage/emulated/0/Android/data/package name]
            val packageFileDir = File(downloadPath2)
            // Deletes the app's external files directory, and with it whatever it holds, on every
            // start.
            if (packageFileDir.exists()) {
                FileUtil.deleteFile(packageFileDir)
            }
        }

        // Delete external cache folder
        val externalCacheDir = externalCacheDir
        // The external cache directory is removed on every start as well. A null directory,
        // meaning external storage is unavailable, is skipped.
        if (externalCacheDir != null && externalCacheDir.exists()) {
            FileUtil.deleteFile(externalCacheDir)
        }

        // Delete download folder
        val prevSaveDir = File(downloadPath)
        // Removes the download folder under the data directory, and is logged when it happens.
        if (prevSaveDir.exists()) {
            FileUtil.deleteFile(prevSaveDir)
            AppLog.debug("Init", "delete : ${URI_PREFIX}download/")
        }

        // Save device locale
        val device = Locale.getDefault()
        // Stores the default locale in its toString() form, for example "ko_KR".
        saveLocale(device.toString())

        // ---------------------------
        // --- Firebase Push Setup ---
        // ---------------------------
        // Create Notification Channel
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from Android 8.0 (API 26). Below that, no channel is
        // created and these settings are not applied.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val mChannel = NotificationChannel(
                BMFirebaseMessagingService.CHANNEL_ID,
                BMFirebaseMessagingService.CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            )
            mChannel.description = BMFirebaseMessagingService.CHANNEL_DESCRIPTION
            mChannel.setShowBadge(true)
            mChannel.enableLights(true)
            mChannel.enableVibration(true)
            mChannel.lightColor = BMFirebaseMessagingService.color
            mChannel.vibrationPattern = BMFirebaseMessagingService.VIBRATION_PATTERN
            mChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), null)
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
            // Recreating a channel whose ID already exists only updates its name and description.
            // Importance, sound, lights and vibration that the user changed are kept.
            notificationManager.createNotificationChannel(mChannel)
        }

        // The returned path is discarded. Android creates the app's external files directory on
        // this call, so the folder deleted above exists again.
        applicationContext.getExternalFilesDir(null)

        // The advertising ID lookup inside blocks, and the Play services call must not run on the
        // main thread, so it runs on its own thread.
        Thread { registerDeviceIds(this@Init) }.start()


        val brazeConfig = BrazeConfig.Builder()
            .setApiKey(getString(ResourceIds.getStringId(this, "BRAZE_API_KEY")))
            .setIsFirebaseCloudMessagingRegistrationEnabled(true)
            .setFirebaseCloudMessagingSenderIdKey("YOUR_FCM_SENDER_ID")
            .setHandlePushDeepLinksAutomatically(true)
            .setPushHtmlRenderingEnabled(true)
            .build()
        // Braze is configured here, before the device ID query, the lifecycle listener and the
        // deep link handler below use Braze.
        Braze.configure(this, brazeConfig)

        var dataMap = HashMap<String, String>()
        // The callback arrives later. It writes the Braze device ID into dataMap under
        // "brazeCustomerId" and passes the map to AppsFlyer.
        Braze.getInstance(this).getDeviceIdAsync { deviceId -> setDeviceIdForAnalytics(dataMap, deviceId) }

        val activityLifecycleCallbackListener = BrazeActivityLifecycleCallbackListener()
        registerActivityLifecycleCallbacks(activityLifecycleCallbackListener)
        // Together with InAppMessageListener, this makes every in-app message wait instead of
        // being shown at once.
        BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(InAppMessageListener())

        // Replaces Braze's default link handling. Three cases are handled: the "exampleapp" scheme
        // is passed to the web layer, http(s) links are opened by Braze itself, and anything else
        // just brings the app forward.
        val brazeDeeplinkHandler = object : IBrazeDeeplinkHandler {
            override fun createUriActionFromUri(uri: Uri, extras: Bundle?, openInWebView: Boolean, channel: Channel): UriAction {
                return UriAction(uri, extras, openInWebView, channel)
            }
            override fun createUriActionFromUrlString(url: String, extras: Bundle?, openInWebView: Boolean, channel: Channel): UriAction {
                val uri = Uri.parse(url)
                return UriAction(uri, extras, openInWebView, channel)
            }
            override fun gotoUri(context: Context, uriAction: UriAction) {
                try {
                    AppLog.debug("Init", "BrazeDeeplinkHandler gotoUri: "+uriAction.extras)
                    val strUri = uriAction.uri.toString()
                    val lowerStrUri = strUri.lowercase(Locale.ROOT)
                    if(lowerStrUri.startsWith("exampleapp://")){
                        // Deeplink
                        val params = JsonObject2()
                        if(lowerStrUri.split("?").size > 1){
                            val queryString = URLDecoder.decode(uriAction.uri.toString().split("?")[1], "UTF-8")
                            val items: List<String> = queryString.split("&")
                            for (item in items) {
                                val pair = item.split("=")
                                // Items without exactly one "=" are dropped. "flag" and "a=b=c"
                                // both add nothing.
                                if (pair.size == 2) {
                                    params.put(pair[0], pair[1])
                                }
                            }
                        }
                        // The newest entry in fragmentList is treated as the visible web fragment
                        // and gets the call right away. When the list is empty, this step is
                        // skipped.
                        val list = BMCInit.fragmentList
                        if (list.size > 0) {
                            val fragment = list[list.size - 1]
                            AppUtil.evaluateJavascript(
                                fragment.fWebView,
                                "javascript:bkr.deepLink($params);"
                            )
                        }
                        // The launcher is started even after the JavaScript call, carrying the
                        // same callback and data as extras. A freshly started app can then run the
                        // deep link once its web view is ready.
                        val intent = Intent(context, BMCInit.LAUNCHER_ACTIVITY)
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.putExtra("external_callback", "bkr.deepLink")
                        intent.putExtra("external_data", params.toString())
                        startActivity(intent)

                    }else if(lowerStrUri.startsWith("http://") || lowerStrUri.startsWith("https://")){
                        // Web links go back to Braze's own UriAction handling, which opens them
                        // according to openInWebView.
                        uriAction.execute(this@Init)
                    }else{
                        // Any other scheme only brings the launcher activity forward, with no
                        // callback extras.
                        val intent = Intent(context, BMCInit.LAUNCHER_ACTIVITY)
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }
                }catch (e: Exception){
                    e.printStackTrace()
                    // On any failure while parsing or dispatching, the app is still brought to the
                    // front, without deep link data.
                    val intent = Intent(context, BMCInit.LAUNCHER_ACTIVITY)
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }

            }
            // The same two flags are returned for every purpose Braze asks about.
            override fun getIntentFlags(intentFlagPurpose: IBrazeDeeplinkHandler.IntentFlagPurpose): Int {
                return Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            }
        }
        BrazeDeeplinkHandler.setBrazeDeeplinkHandler(brazeDeeplinkHandler)


        // The listener is subscribed before init and start below, so a link that is resolved at
        // launch has a receiver.
        AppsFlyerLib.getInstance().subscribeForDeepLink(object : DeepLinkListener{
            override fun onDeepLinking(deepLinkResult: DeepLinkResult) {
                when (deepLinkResult.status) {
                    // The JSON passed on holds "path", the deep link value, and "data", the
                    // DeepLink object itself. If building it throws, the launcher is not started
                    // at all.
                    DeepLinkResult.Status.FOUND -> {
                        try {
                            Log.e("OneLink", "Deep Link Found : " + deepLinkResult.deepLink)
                            val deepLink: DeepLink = deepLinkResult.deepLink
                            val params = JsonObject2()
                            params.put("path", deepLink.deepLinkValue)
                            params.put("data", deepLink)
                            Log.e("OneLink", "callback: bkr.deepLink, data: $params")
                            launchCallback(this@Init, "bkr.deepLink", params.toString())
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                    DeepLinkResult.Status.NOT_FOUND -> {
                        AppLog.info("OneLink", "Deep Link Not Found")
                        // On NOT_FOUND and on errors, the launcher still receives the
                        // "bkr.deepLink" callback, with an empty string as data.
                        launchCallback(this@Init, "bkr.deepLink", "")
                    }
                    else -> {
                        AppLog.debug("OneLink", "There was an error getting Deep Link data: " + deepLinkResult.error)
                        launchCallback(this@Init, "bkr.deepLink", "")
                    }
                }
            }
        })
        val appsFlyerKey = getString(ResourceIds.getStringId(this, "APPSFLYER_API_KEY"))
        AppsFlyerLib.getInstance().init(appsFlyerKey, null, this)
        AppsFlyerLib.getInstance().setDebugLog(true)
        AppsFlyerLib.getInstance().start(this)


        val apiKey = getString(ResourceIds.getStringId(this, "AMPLITUDE_API_KEY"))
        val config = com.amplitude.android.Configuration(
            apiKey,
            context = this,
            minIdLength = 2,
            defaultTracking = com.amplitude.android.DefaultTrackingOptions.ALL,
        )
        amplitude = com.amplitude.android.Amplitude(config);
        // The plugin's sample rate is 0.005, so about one session in two hundred is recorded.
        val samplingplugin = com.amplitude.android.plugins.SessionReplayPlugin(0.005)
        amplitude!!.add(samplingplugin)

        // Sends any events already queued by the default tracking without waiting for the next
        // batch.
        amplitude!!.flush();

        //Quavifen
        val quavifenServerUrl = getString(ResourceIds.getStringId(this, "quavifen_server_url"))
        val quavifenErrorUrl = getString(ResourceIds.getStringId(this, "quavifen_error_url"))
        com.nf4.Quavifen.initialize(
            quavifenServerUrl,
            quavifenErrorUrl,
            3000L,
            0,
            false,
            false,
            statusBarStyle = "auto"
        )

        //EumSdk
        val eum_client_id = getString(ResourceIds.getStringId(this, "eum_client_id"))
        val eum_server_url = getString(ResourceIds.getStringId(this, "eum_server_url"))
        val eum_setting_url = getString(ResourceIds.getStringId(this, "eum_setting_url"))

        com.galsanor.sdkeum.EumSdk.initialize(this, eum_client_id, eum_server_url, eum_setting_url, false, true)


        // Only "dev" builds get verbose SDK logging; "qa" and "release" log errors only. This
        // replaces the setDebugLog(true) made before AppsFlyer's start.
        if(BUILD_MODE == "dev") {
            BrazeLogger.logLevel = Log.VERBOSE
            AppsFlyerLib.getInstance().setDebugLog(true)
            amplitude?.logger?.logMode = Logger.LogMode.DEBUG
        }else{
            BrazeLogger.logLevel = Log.ERROR
            AppsFlyerLib.getInstance().setDebugLog(false)
            amplitude?.logger?.logMode = Logger.LogMode.ERROR
        }

        //카카오 로그인
        KakaoSdk.init(this, getString(ResourceIds.getStringId(this, "kakaoNativeAppkey")))

        //네이버 로그인
        NaverAuthHelper.initialize(
            this,
            getString(ResourceIds.getStringId(this, "naverClientId")),
            getString(ResourceIds.getStringId(this, "naverClientSecret")),
            getString(ResourceIds.getStringId(this, "app_name")))


    }

    /**
     * Process-wide state. amplitude stays null until onCreate assigns it, so getAmplitude returns
     * null before then.
     */
    companion object {
    // Amplitude
        private var amplitude: com.amplitude.android.Amplitude? = null

        fun getAmplitude(): com.amplitude.android.Amplitude? {
            return amplitude
        }

        /**
         * Runs off the main thread. Any exception from the Firebase or advertising ID calls is
         * printed and then swallowed, so app startup carries on without them.
         */
        private fun registerDeviceIds(init: Init) {
            try {
                // The token listener is registered before the advertising ID lookup. A failed
                // lookup therefore does not stop the token from reaching Braze.
                FirebaseMessaging.getInstance().token.addOnCompleteListener {
                    handleFcmToken(init, it)
                }
                // A null ID makes the !! below throw. That lands in the catch, and Braze then gets
                // no advertising ID.
                val adIdInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(init.applicationContext)
                // runs on a background thread; hands the advertising ID and its
                // limit-ad-tracking preference to Braze
                val advertisingId: String = adIdInfo.id!!
                val isLatEnabled: Boolean = adIdInfo.isLimitAdTrackingEnabled
                Braze.getInstance(init.applicationContext).setGoogleAdvertisingId(advertisingId, isLatEnabled)
            } catch (exception: java.lang.Exception) {
                exception.printStackTrace()
            }
        }
        private fun handleFcmToken(init: Init, task: Task<String>) {
            // A failed token task is logged, and Braze's registered push token is left as it was.
            if (!task.isSuccessful) {
                AppLog.error("Init", "Exception while registering FCM token with Braze. " + task.exception)
                return
            }

            val token = task.result
            val brazeInstance = Braze.getInstance(init.applicationContext)
            // Hands the current FCM token to Braze so it can send pushes to this device.
            brazeInstance.registeredPushToken = token
        }

        /**
         * Called from the Braze device ID callback, with the map created in onCreate.
         */
        fun setDeviceIdForAnalytics(dataMap: HashMap<String, String>, id: String) {
            putBrazeCustomerId(dataMap, id)
        }

        private fun putBrazeCustomerId(dataMap: HashMap<String, String>, deviceId: String) {
            dataMap["brazeCustomerId"] = deviceId
            // AppsFlyer gets the whole map, so every key already in dataMap is sent along with
            // brazeCustomerId.
            AppsFlyerLib.getInstance().setAdditionalData(dataMap as Map<String, Any>)
        }

        /**
         * Companion code has no instance of its own, so callers pass the Init instance to reach
         * the private startLauncherActivity.
         */
        fun launchCallback(init: Init, callback: String, data: String?) {
            init.startLauncherActivity(callback, data)
        }
    }
}
