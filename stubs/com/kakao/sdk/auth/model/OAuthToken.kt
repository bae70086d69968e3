// Stand-in for the Kakao SDK's token pair (not served).
package com.kakao.sdk.auth.model

/**
 * Unlike the Kakao SDK's token, this one carries no expiry times or scopes.
 */
class OAuthToken(val accessToken: String, val refreshToken: String)
