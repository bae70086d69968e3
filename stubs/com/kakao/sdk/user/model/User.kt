// Stand-in for the Kakao SDK's user profile (not served).
package com.kakao.sdk.user.model

class Account(val email: String?)

class User(val id: Long?, val kakaoAccount: Account?, val properties: Map<String, String>?)
