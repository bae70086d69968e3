// Stand-in for the Naver login SDK's API client (not served), with the member names its callers
// use: j asks for the profile, g deletes the token (unlink). See NidLocalLogin.
package com.navercorp.nid.oauth

import callback.ResultCallback
import com.navercorp.nid.NidLocalLogin
import com.navercorp.nid.profile.data.NidProfileMap

class f_2 {
    fun j(callback: ResultCallback) {
        val profile = NidLocalLogin.profile()
        if (profile == null) {
            NidLocalLogin.setError("invalid_token", "no valid token")
            callback.onFailure(401, "no valid token")
        } else {
            callback.onSuccess(NidProfileMap(profile))
        }
    }

    fun g(callback: k_2) = NidLocalLogin.unlink(callback)
}
