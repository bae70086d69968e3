// Stand-in for the Kakao SDK's client-side errors (not served).
package com.kakao.sdk.common.model

/**
 * The Kakao SDK has more causes than these three.
 */
enum class ClientErrorCause { Cancelled, IllegalState, TokenNotFound }

class ClientError(val reason: ClientErrorCause, message: String) : Exception(message)
