/*
 * An Application subclass that prepares the framework when the process starts and keeps static
 * shared state in its companion: the app context, launcher and push classes, build mode, framework
 * version and a list of fragments. The companion also holds AES helpers for message bodies, RSA
 * decryption of a stored token with an AndroidKeyStore key, an expiry check on stored token times,
 * and a request for a new crypto key. onCreate must run first: it sets context, which the token
 * methods force-unwrap. isRefreshing is raised by requestCryptoKey and lowered only when
 * ShareKeyCallback runs.
 */
package com.galvetia.bizmob.core.application

import android.app.Application
import android.content.Context
import android.util.Base64
import app.config.AppConfig
import app.fragment.BmcFragment
import app.log.AppLog
import com.galvetia.bizmob.core.manager.BMCManager
import com.galvetia.bizmob.core.plugin.PluginExecutor
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import path.AppPathProvider
import json.*
import json.JsonObject

/**
 * Bizmob Native Framework 시작 시 초기화를 수행하는 Application
 */
open class BMCInit : Application() {

	companion object {
		@JvmField
		var context : Context? = null
		@JvmField
		var LAUNCHER_ACTIVITY : Class<*>? = null
		@JvmField
		var LAUNCHER_FRAGMENT : Class<*>? = null
        @JvmField
        var MAIN_FRAGMENT : Class<*>? = null
		@JvmField
		var PUSH_ACTIVITY : Class<*>? = null

        @JvmField
        internal var CONFIG_VERSION = 1
        @JvmField
        var BUILD_MODE = "dev"

        /**
         * initFramework restores this default whenever the version has been set to 0.
         */
        @JvmField
        var BIZMOB_FRAMEWORK_VERSION: Long = 400000000000L
        @JvmField
        var fragmentList : ArrayList<BmcFragment> = ArrayList()

        // 디바이스 고유값 matrix에서 내려받은 값을 사용할지, 안드브 JS 내려받은 값을 사용할지 여부
        @JvmField
        var useAndbzDeviceId : Boolean = true

        // andbz로 내려받은 디바이스 고유값 암호화 여부
        @JvmField
        var encryptDeviceId : Boolean = true

		/**
		 * Appends without checking for duplicates, so adding the same fragment twice lists it
		 * twice.
		 */
		internal fun addFragment(fragment: BmcFragment){
			fragmentList.add(fragment)
		}

		@Throws(
			InvalidAlgorithmParameterException::class,
			InvalidKeyException::class,
			NoSuchAlgorithmException::class,
			BadPaddingException::class,
			IllegalBlockSizeException::class,
			NoSuchPaddingException::class
		)
		/**
		 * The IV is the first 16 characters of cipherKey as UTF-8 bytes, while the AES key is the
		 * Base64 decoding of the whole cipherKey. For example, a 44-character Base64 key with one
		 * '=' decodes to 32 bytes and gives AES-256. A key shorter than 16 characters throws
		 * StringIndexOutOfBoundsException, and a decoded length other than 16, 24 or 32 bytes
		 * throws InvalidKeyException.
		 */
		fun decryptBody(cipherKey: String, body: String): String {
	        val iv = cipherKey.substring(0, 16)
	        val keybytes = Base64.decode(cipherKey.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
	        val keySpec = SecretKeySpec(keybytes, "AES")
	        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
	        cipher.init(Cipher.DECRYPT_MODE, keySpec, IvParameterSpec(iv.toByteArray(Charsets.UTF_8)))
	        // body must be unwrapped Base64 ciphertext; a wrong key or IV usually surfaces here as
	        // BadPaddingException.
	        val plainBytes = cipher.doFinal(Base64.decode(body.toByteArray(charset("UTF-8")), Base64.NO_WRAP))
	        return String(plainBytes, charset("UTF-8"))
	    }

		@Throws(
			InvalidAlgorithmParameterException::class,
			InvalidKeyException::class,
			NoSuchAlgorithmException::class,
			BadPaddingException::class,
			IllegalBlockSizeException::class,
			NoSuchPaddingException::class
		)
	    /**
	     * Mirrors decryptBody with the same key and IV derivation, so its output decrypts with
	     * decryptBody when given the same cipherKey.
	     */
	    fun encryptBody(cipherKey: String, body: String): String {
	        val iv = cipherKey.substring(0, 16)
	        val keybytes = Base64.decode(cipherKey.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
	        val keySpec = SecretKeySpec(keybytes, "AES")
	        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
	        cipher.init(Cipher.ENCRYPT_MODE, keySpec, IvParameterSpec(iv.toByteArray(Charsets.UTF_8)))
	        val encrypted = cipher.doFinal(body.toByteArray(charset("UTF-8")))
	        val encrypted64 = Base64.encode(encrypted, Base64.NO_WRAP)
	        return String(encrypted64, Charsets.UTF_8)
		}

		// AndroidKeyStore의 RSA 개인키로 저장된 토큰 복호화
		@Throws(
			IOException::class,
			InvalidKeyException::class,
			KeyStoreException::class,
			NoSuchAlgorithmException::class,
			UnrecoverableEntryException::class,
			CertificateException::class,
			BadPaddingException::class,
			IllegalBlockSizeException::class,
			NoSuchPaddingException::class
		)
		fun decryptStoredToken(): String {
	        var ks = KeyStore.getInstance("AndroidKeyStore")
	        // An AndroidKeyStore instance must be loaded with a null parameter before its entries
	        // can be read.
	        ks.load(null)
	        val accessToken64 = Base64.decode(context!!.getSharedPreferences("token", Context.MODE_PRIVATE).getString("aa562b", ""), Base64.NO_WRAP)
	        // If no "RSAKeyPair" entry exists, getEntry returns null and this cast throws rather
	        // than returning an empty string.
	        var myKey = ks.getEntry("RSAKeyPair", null) as KeyStore.PrivateKeyEntry
	        val rsaEntry = myKey.privateKey
	        val rsaCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
	        rsaCipher.init(Cipher.DECRYPT_MODE, rsaEntry)
	        val plainBytes = rsaCipher.doFinal(accessToken64)
	        return String(plainBytes, charset("UTF-8"))
	    }

		// 저장된 토큰 값 초기화
		fun clearTokens(){
            // Each key is overwritten with a blank string instead of being removed;
            // isAccessTokenExpired treats blanks as absent. Every apply writes asynchronously.
            val preferences = context!!.getSharedPreferences("token", Context.MODE_PRIVATE)
			preferences.edit().putString("cryAuthToken", "").apply()
			preferences.edit().putString("cryAuthTokenExpTime", "").apply()
			preferences.edit().putString("cryRefreshToken", "").apply()
			preferences.edit().putString("cryRefreshTokenExpTime", "").apply()
			preferences.edit().putString("accessToken", "").apply()
			preferences.edit().putString("accessTokenExpTime", "").apply()
			preferences.edit().putString("refreshToken", "").apply()
			preferences.edit().putString("refreshTokenExpTime", "").apply()
		}

	    /**
	     * Any exception is printed and swallowed, so app startup continues even if storage setup
	     * fails. getStorage is called before wipeStorage.
	     */
	    internal fun initFramework(){
	        try {
                BMCManager.getStorage()
	            BMCManager.wipeStorage()
	            AppLog.updateLogLevel(4)

	            // 버전 초기화 항목
	            if( BIZMOB_FRAMEWORK_VERSION == 0L ) BIZMOB_FRAMEWORK_VERSION = 400000000000L

	        }catch(e : Exception) {
	            e.printStackTrace()
	        }
	    }

        /**
         * When encrypted communication is off, a blank accessTokenExpTime means not expired.
         * Otherwise the plain expiry time wins and cryAuthTokenExpTime is the fallback. The result
         * turns true once current GMT time reaches expiry minus TOKEN_EXPIRED_TIME minutes. For
         * example, an expiry of 12:30:00 with a value of 5 returns true from 12:25:00 on the same
         * day.
         */
        fun isAccessTokenExpired(): Boolean {
            val appFramework = context!!.getSharedPreferences("token", Context.MODE_PRIVATE)

            if (!AppConfig.USE_ENCRYPTED_COMM) {
                val checkEmpty = appFramework.getString("accessTokenExpTime", "")
                if (checkEmpty.isNullOrBlank()) return false
            }

            val expTime = if (!appFramework.getString("accessTokenExpTime", "").isNullOrBlank()) {
                appFramework.getString("accessTokenExpTime", "")!!
            } else {
                appFramework.getString("cryAuthTokenExpTime", "")!!
            }

            if (!expTime.isNullOrBlank()) {
                // GMT 기준 현재 시각
                val currentDateGMT = ZonedDateTime.now(ZoneId.of("GMT")).toLocalDateTime()
                val dateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

                // Formatting and parsing back drops the fractional seconds, so the comparison
                // works in whole seconds.
                val formattedDate = currentDateGMT.format(dateFormatter)
                val date = LocalDateTime.parse(formattedDate, dateFormatter)

                // A stored time not in "yyyy-MM-dd HH:mm:ss" form throws DateTimeParseException,
                // which this method does not catch.
                val parsedExpDate = LocalDateTime.parse(expTime, dateFormatter)
                val beforeExpired = parsedExpDate.minusMinutes(AppConfig.TOKEN_EXPIRED_TIME)

                AppLog.debug("BMCInit", "currentDateGMT : $date / parsedExpDate : $parsedExpDate / beforeExpired : $beforeExpired")

                return date.isAfter(beforeExpired) || date.isEqual(beforeExpired)
            }

            return false
        }

        @JvmField
        var isRefreshing = false
        /**
         * isRefreshing stays true until the native call invokes ShareKeyCallback. This method does
         * not check the flag before sending.
         */
        fun requestCryptoKey() {
            isRefreshing = true

            val jsonObject = JsonObject()
            val param = JsonObject()

            param.put("trcode", "BM4002")
            jsonObject.put("param", param)

            BMCManager.executeNativeCall(
                "CRYPTO_KEY_SHARE",
                jsonObject,
                ShareKeyCallback()
            )
        }

        private class ShareKeyCallback : PluginExecutor {
            override fun execute(callbackId: String?, pluginName: String?, params: JsonObject?) {
                isRefreshing = false
            }
        }
	}

    /**
     * The stored preference takes priority over the argument. On the first call, saveLocale("ko")
     * stores "ko". A later saveLocale("en") sets LOCALE to "en" briefly and then back to "ko".
     * commit writes synchronously.
     */
    fun saveLocale(locale: String) {
        AppPathProvider.LOCALE  = locale

        val pref = getSharedPreferences("localePref", Context.MODE_PRIVATE)
        val setLocale = pref.getString("locale", "")
        if (setLocale != "") {
            AppPathProvider.LOCALE  = setLocale
        } else {
            pref.edit().apply {
                putString("locale", AppPathProvider.LOCALE)
                commit()
            }
        }
    }

    override fun onCreate() {

        // context is assigned before super.onCreate and initFramework, so code they trigger can
        // already use it.
        context = applicationContext
        if(BUILD_MODE == "release") {
            AppPathProvider.setReleaseMode(true)
        }

        super.onCreate()
        initFramework()
    }

}
