// Stand-in for the sign-in module (not part of this program): the service it registers with the
// SDK's ServiceManager. Nothing registers one here.
package com.taptap.sdk.login.api

import com.taptap.sdk.login.TapTapAccount

interface LoginService {
    val currentTapAccount: TapTapAccount?
}
