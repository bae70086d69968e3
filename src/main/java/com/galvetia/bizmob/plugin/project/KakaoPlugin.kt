/*
 * Connects plugin calls to the Kakao SDK's UserApiClient for login, logout and unlink, and reports
 * each outcome through the listener under the callback name taken from param. Login uses KakaoTalk
 * when isKakaoTalkLoginAvailable allows it, and falls back to account login when the KakaoTalk
 * attempt fails for any reason other than a user cancel. Once a token arrives, me fetches the
 * user, and the id, email, nickname and both tokens go under data. Failures go under error with a
 * code and message, and all handlers write into the same resultData object.
 */
package com.galvetia.bizmob.plugin.project

import android.app.Activity
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.ClientError
import com.kakao.sdk.common.model.ClientErrorCause
import com.kakao.sdk.user.UserApiClient
import com.kakao.sdk.user.model.User
import com.galvetia.bizmob.core.plugin.BMCPlugin
import app.log.AppLog
import json.*
import json.JsonObject2

class KakaoPlugin: BMCPlugin() {
	private val TAG = KakaoPlugin::class.java.simpleName

	private lateinit var mActivity: Activity
	private var param = JsonObject2()
	private var resultData = JsonObject2()

	override fun handleCall(data: JsonObject2?) {
		try {
			// A null activity throws here and is only printed below, so the caller gets no
			// callback.
			mActivity = activity!!

			param = data!!.getJsonObject("param")

			var type = ""

			if (param.has("callback")) {
				this.callback = param.getString("callback")
			}

			if (param.has("type")) {
				type = param.getString("type")
			}

			// An absent or unrecognised type falls through and sends no callback.
			when (type) {
				"login" -> loginWithKakao()
				"logout" -> logout()
				"unlink" -> unlink()
			}

		} catch (e: Exception) {
			e.printStackTrace()
		}
	}

	/**
	 * "code" is the name of the client error's reason, or else the error's class name.
	 */
	private fun errorCode(e: Throwable): String = (e as? ClientError)?.reason?.name ?: e.javaClass.simpleName

	/**
	 * On success, kakaoAccount and properties must be present, or the !! throws inside the SDK
	 * callback.
	 */
	private fun onAccountLoginUserInfo(
		plugin: KakaoPlugin,
		token: OAuthToken,
		user: User?,
		e: Throwable?
	) {
		// The error branch wins; if e and user are both null, resultData is sent with whatever it
		// already holds.
		if (e != null) {
			val errorData = JsonObject2()

			AppLog.error(plugin.TAG, "사용자 정보 요청 실패 $e")
			errorData.put("code", errorCode(e))
			errorData.put("message", e.message)

			plugin.resultData.putBoolean("result", false)
			plugin.resultData.put("error", errorData)
		} else if (user != null) {
			val data = JsonObject2()

			AppLog.info(plugin.TAG, "사용자 정보 요청 성공 $user")
			data.put("id", user.id)
			data.put("email", user.kakaoAccount!!.email)
			data.put("nickname", user.properties!!["nickname"])
			data.put("access_token", token.accessToken)
			data.put("refresh_token", token.refreshToken)

			plugin.resultData.putBoolean("result", true)
			plugin.resultData.put("data", data)
		}

		listener!!.execute("callback", callback, plugin.resultData)
	}

	/**
	 * Mirrors onAccountLoginUserInfo field for field, but is reached from the KakaoTalk path and
	 * relies on the same non-null kakaoAccount and properties.
	 */
	private fun onTalkLoginUserInfo(
		plugin: KakaoPlugin,
		token: OAuthToken,
		user: User?,
		e: Throwable?
	) {
		if (e != null) {
			val errorData = JsonObject2()

			AppLog.error(plugin.TAG, "사용자 정보 요청 실패 $e")
			errorData.put("code", errorCode(e))
			errorData.put("message", e.message)

			plugin.resultData.putBoolean("result", false)
			plugin.resultData.put("error", errorData)
		} else if (user != null) {
			val data = JsonObject2()

			AppLog.info(plugin.TAG, "사용자 정보 요청 성공 $user")
			data.put("id", user.id)
			data.put("email", user.kakaoAccount!!.email)
			data.put("nickname", user.properties!!["nickname"])
			data.put("access_token", token.accessToken)
			data.put("refresh_token", token.refreshToken)

			plugin.resultData.putBoolean("result", true)
			plugin.resultData.put("data", data)
		}

		listener!!.execute("callback", callback, plugin.resultData)
	}

	/**
	 * A ClientError with reason Cancelled ends with USER_CANCEL. Any other error passes
	 * accountCallback to loginWithKakaoAccount, so onAccountLoginResult sends the only callback
	 * for this login. A token leads to a me request, and when both e and token are null nothing is
	 * sent.
	 */
	private fun onTalkLoginResult(
		plugin: KakaoPlugin,
		accountCallback: (OAuthToken?, Throwable?) -> Unit,
		token: OAuthToken?,
		e: Throwable?
	) {
		if (e != null) {
			AppLog.error(plugin.TAG, "카카오톡으로 로그인 실패 $e")
			// 사용자가 카카오톡 설치 후 디바이스 권한 요청 화면에서 로그인을 취소한 경우,
			// 의도적인 로그인 취소로 보고 카카오계정으로 로그인 시도 없이 로그인 취소로 처리 (예: 뒤로 가기)
			if (e is ClientError && e.reason == ClientErrorCause.Cancelled) {
				val errorData = JsonObject2()
				errorData.put("code", "USER_CANCEL")
				errorData.put("message", e.message)
				plugin.resultData.putBoolean("result", false)
				plugin.resultData.put("error", errorData)

				listener!!.execute("callback", callback, plugin.resultData)
				return
			}

			// 그 외 오류인 경우, 카카오계정으로 로그인 시도
			UserApiClient.instance.loginWithKakaoAccount(plugin.mActivity, callback = accountCallback)
		} else if (token != null) {
			AppLog.info(plugin.TAG, "카카오톡으로 로그인 성공")
			// token is already checked non-null here and is captured for the user-info handler,
			// which attaches both tokens to the result.
			UserApiClient.instance.me { user, e2 ->
				onTalkLoginUserInfo(plugin, token, user, e2)
			}
		}
	}

	private fun logout() {
		// 로그인 여부에 상관없이 액세스 토큰은 삭제되므로, SDK에서도 액세스 토큰 삭제
		UserApiClient.instance.logout { e ->
			onLogoutResult(this, e)
		}
	}

	/**
	 * An error still reports result false, even though the log text says the SDK has removed the
	 * token.
	 */
	private fun onLogoutResult(plugin: KakaoPlugin, e: Throwable?) {
		if (e != null) {
			val errorData = JsonObject2()

			AppLog.error(plugin.TAG, "로그아웃 실패. SDK에서 토큰 삭제됨 $e")
			errorData.put("code", errorCode(e))
			errorData.put("message", e.message)

			plugin.resultData.putBoolean("result", false)
			plugin.resultData.put("error", errorData)
		} else {
			AppLog.info(plugin.TAG, "로그아웃 성공. SDK에서 토큰 삭제됨")
			plugin.resultData.putBoolean("result", true)
		}

		listener!!.execute("callback", callback, plugin.resultData)
	}

	private fun unlink() {
		// 연결 끊기로 토큰도 삭제되므로, SDK에서도 액세스 토큰 삭제
		UserApiClient.instance.unlink { e ->
			onUnlinkResult(this, e)
		}
	}

	/**
	 * Same shape as onLogoutResult: false plus an error object on failure, true alone on success.
	 */
	private fun onUnlinkResult(plugin: KakaoPlugin, e: Throwable?) {
		if (e != null) {
			val errorData = JsonObject2()

			AppLog.error(plugin.TAG, "연결 끊기 실패 $e")
			errorData.put("code", errorCode(e))
			errorData.put("message", e.message)

			plugin.resultData.putBoolean("result", false)
			plugin.resultData.put("error", errorData)
		} else {
			AppLog.info(plugin.TAG, "연결 끊기 성공. SDK에서 토큰 삭제 됨")
			plugin.resultData.putBoolean("result", true)
		}

		listener!!.execute("callback", callback, plugin.resultData)
	}

	private fun loginWithKakao() {
		// plugin is this instance, captured so the SDK lambdas write into this plugin's resultData
		// and TAG.
		val plugin = this

		// 카카오계정으로 로그인 공통 callback 구성
		// 카카오톡으로 로그인 실패 시 카카오계정으로 로그인 시도용
		val accountCallback: (OAuthToken?, Throwable?) -> Unit = { token, e ->
			onAccountLoginResult(plugin, token, e)
		}

		// 카카오톡이 설치되어 있으면 카카오톡으로 로그인, 아니면 카카오계정으로 로그인
		val mClient = UserApiClient.instance
		// With KakaoTalk available, accountCallback is only a fallback that onTalkLoginResult may
		// invoke.
		if (mClient.isKakaoTalkLoginAvailable(mActivity)) {
			mClient.loginWithKakaoTalk(mActivity, callback = { token, e ->
				onTalkLoginResult(plugin, accountCallback, token, e)
			})
		} else {
			// Without KakaoTalk, account login reports straight to onAccountLoginResult.
			mClient.loginWithKakaoAccount(mActivity, callback = accountCallback)
		}
	}

	private fun onAccountLoginResult(plugin: KakaoPlugin, token: OAuthToken?, e:Throwable?) {
		if (e != null) {
			val errorData = JsonObject2()

			AppLog.error(plugin.TAG, "카카오계정으로 로그인 실패 $e")
			// Besides a ClientError with reason Cancelled, an error whose message is exactly "User
			// denied access" also maps to USER_CANCEL; any other ClientError gets its reason name
			// from errorCode.
			if ((e is ClientError && e.reason == ClientErrorCause.Cancelled) || e.message == "User denied access") {
				errorData.put("code", "USER_CANCEL")
			} else {
				errorData.put("code", errorCode(e))
			}
			errorData.put("message", e.message)

			plugin.resultData.putBoolean("result", false)
			plugin.resultData.put("error", errorData)

			listener!!.execute("callback", callback, plugin.resultData)
		} else if (token != null) {
			AppLog.info(plugin.TAG, "카카오계정으로 로그인 성공")
			// The callback is sent only after me finishes, from onAccountLoginUserInfo, so a
			// successful login needs a second network step before the caller hears back.
			UserApiClient.instance.me { user, e1 -> onAccountLoginUserInfo(plugin, token, user, e1) }
		}
	}
}
