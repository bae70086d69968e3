// Stand-in for the Naver login SDK's callback (not served), with the member names its callers use.
package com.navercorp.nid.oauth

interface k_2 {
    fun onSuccess()
    /** The request failed: HTTP status and message. */
    fun a(code: Int, message: String)
    fun onError(code: Int, message: String)
}
